/*
 * Holds the constants shared by the app's activities. These are the debug and release server base
 * URLs, preference file names, the log tag, page identifiers, timing and retry limits,
 * activity-result request codes and the built-in version values.
 */
package com.a815q.rosedaddy;

import android.Manifest;

/**
 * Global Variables
 * Error Code ENUM -> ErrorCodeEnum
 */

public interface GlobalValue {

    // DEBUG
    String WEB_URL_DEBUG = "http://dev.service.example/account/";
    String MAIN_URL_DEBUG = "http://dev.service.example/account/";

    // RELEASE
    String WEB_URL_RELEASE = "https://www.service.example/account/";
    String MAIN_URL_RELEASE = "https://www.service.example/account/";

    String PACKAGE_NAME = "com.a815q.rosedaddy";
    String ERROR_URL = "error.php?error=";
    String TAG = "ROSEDADDY";
    String USER_PREFERENCE_NAME = "UserInfo";
    String DEVICE_PREFERENCE_NAME = "DeviceInfo";
    String DEVICE_NAME = "a:";
    String HOME_URL = "";
    String ACCOUNT_URL = "";
    String SETTING_URL = "";
    String ROSE_URL = "";

    // Page Variables
    int OTHER_PAGE = 0;
    int HOME_PAGE = 1;
    int ACCOUNT_PAGE = 2;
    int ROSE_PAGE = 3;
    int SETTING_PAGE = 4;
    int API_LOGIN_PAGE = 5;

    // Permission Variables
    String STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Other Variables
    int INTRO_DELAY_TIME = 1500;
    int BACK_KEY_DELAY_TIME = 2000;
    /**
     * Caps how many token fetches IntroActivity.getToken attempts before giving up.
     */
    int TOKEN_TRIES_MAX = 3;

    // ActivityResult
    int GOOGLE_STORE_ACTIVITY = 100;
    int PERMISSION_FILE_ACTIVITY = 400;

    // App Info
    int NOW_VERSION_CODE = 2;
    String NOW_VERSION_NAME = "1.0.1";
}
