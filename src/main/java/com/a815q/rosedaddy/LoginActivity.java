/*
 * Shows the server login page in a WebView through loginLoadUrl and reacts to the codes that page
 * reports. A login success stores the id, name, phone and userKey read from the code string and
 * opens HomeActivity. A logout request or a missing session clears the stored login data and opens
 * LoginActivity again.
 */
package com.a815q.rosedaddy;

import android.os.Bundle;
import android.view.KeyEvent;

import com.a815q.rosedaddy.util.ErrorCodeEnum;

/**
 * Login Activity Control
 */

public class LoginActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setActivity(LoginActivity.this, this);

        webView = findViewById(R.id.webView);
        setWebView(webView);

        loginLoadUrl(webView, webUrl + "login.php");
    }

    @Override
    public boolean checkWebError(String errorCode) {
        // Only the success and logout/session branches return false. CODE_ERROR_NULL and every
        // unlisted code return true.
        switch (getErrorCode(errorCode)) {
            case CODE_LOGIN_SUCCESS:
                setDataLogin(getGetData(errorCode, "id", "id"), getGetData(errorCode, "name", "name"),
                        getGetData(errorCode, "phone", "phone"), getGetData(errorCode, "userKey", "userKey"));
                startActivityClass(HomeActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short);
                return false;
            case CODE_NEED_LOGOUT:
            case CODE_NO_SESSION:
                setDataLogout();
                startActivityClass(LoginActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short); // Just Refresh
                return false;
            case CODE_ERROR_NULL:
                return true;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key exits the app through exitApp instead of returning to an earlier screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
