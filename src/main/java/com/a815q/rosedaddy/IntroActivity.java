/*
 * Runs the startup sequence. It records the device language, asks once for storage permission, and
 * compares the server's published version with the installed one. It then obtains a Firebase
 * instance token and, after a fixed delay, opens HomeActivity or LoginActivity depending on the
 * stored login state. Each step starts the next: the permission outcome starts VersionCheckTask,
 * its reply shows UpdateVersionDialog or calls getToken, and a usable token leads to checkLogin. A
 * server failure or exhausting the token attempts finishes the activity with a message; a refused
 * permission shows a message and kills the app.
 */
package com.a815q.rosedaddy;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.a815q.rosedaddy.dialog.UpdateVersionDialog;
import com.a815q.rosedaddy.util.ErrorCodeEnum;
import com.a815q.rosedaddy.util.NetworkManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intro Activity Control
 */

public class IntroActivity extends BasicActivity {
    /**
     * Assigned only in updateVersion. The two dialog listeners dismiss it, so they rely on
     * updateVersion having run first.
     */
    private UpdateVersionDialog updateVersionDialog;
    /**
     * Counts getToken calls across retries and is compared with TOKEN_TRIES_MAX.
     */
    private int tokenTries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        setActivity(IntroActivity.this, this);
        setStatusBarColor(mActivity, R.color.intro_status_bar_color);

        // Holds the language code of the default locale, for example "en", and saves it in the
        // device preferences.
        userLang = Locale.getDefault().getLanguage();
        setDevicePreferences("userLang", userLang);

        Log.d("HASH", "hash::" + getKeyHash(mContext));

        checkPermission();
    }

    /**
     * Permission Check
     */

    private void checkPermission() {
        // The flag is stored before the request, so the prompt appears only on the first launch.
        // Later launches go straight to the version check, whatever the earlier answer was.
        if (getDevicePreferences("permission", 0) == 0) {
            setDevicePreferences("permission", 1); // just for one times
            ActivityCompat.requestPermissions(this, new String[]{STORAGE_PERMISSION}, 1);
        } else {
            new VersionCheckTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllAccept = true;

        // Any denied entry for the storage permission clears isAllAccept. If the arrays are empty,
        // as happens when the request is interrupted, isAllAccept stays true and the version check
        // runs.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].contains(STORAGE_PERMISSION)) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isAllAccept = false;
                }
            }
        }

        if (isAllAccept) {
            new VersionCheckTask().execute();
        } else {
            showToastMessage(R.string.msg_permission_required);
            killApp();
        }
    }


    /**
     * Function
     */

    private boolean isNeedUpdate(String nowVersion) {
        // Starts from NOW_VERSION_NAME and uses the installed versionName when the package lookup
        // succeeds. A server version of one character or fewer, such as "" or "2", means no
        // update.
        String deviceVersion = NOW_VERSION_NAME;

        if (nowVersion.length() > 1) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                deviceVersion = packageInfo.versionName;
                setDevicePreferences("version", deviceVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The dotted parts are compared numerically from left to right. Device "1.0.1" against
            // server "1.0.2" returns true at the third part, while "1.1.0" against "1.0.9" returns
            // false at the second part. Equal versions fall through to false, and differing part
            // counts, such as "1.0" against "1.0.1", always return true.
            String[] dividedDeviceVersion = deviceVersion.split("\\.");
            String[] dividedNowVersion = nowVersion.split("\\.");

            if (dividedDeviceVersion.length == dividedNowVersion.length) {
                for (int j = 0; j < dividedDeviceVersion.length; j++) {
                    if (Integer.valueOf(dividedDeviceVersion[j]) < Integer.valueOf(dividedNowVersion[j])) {
                        return true;
                    } else if(Integer.valueOf(dividedDeviceVersion[j]) > Integer.valueOf(dividedNowVersion[j])){
                        return false;
                    }
                }
            } else {

                return true;
            }
        }
        return false;
    }

    private void updateVersion() {
        updateVersionDialog = new UpdateVersionDialog(mContext, updateVersionNegativeClickListener, updateVersionPositiveClickListener);
        updateVersionDialog.show();
    }

    public View.OnClickListener updateVersionNegativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateVersionDialog.dismiss();
            // finishAffinity closes this activity together with the activities below it in the
            // same task.
            ActivityCompat.finishAffinity(mActivity);
        }
    };

    public View.OnClickListener updateVersionPositiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateVersionDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME));
            // startActivityForResult is used so that coming back from the store reaches
            // onActivityResult with GOOGLE_STORE_ACTIVITY.
            startActivityForResult(intent, GOOGLE_STORE_ACTIVITY);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_STORE_ACTIVITY) {
            // Starts IntroActivity again, whose onCreate repeats the whole startup sequence,
            // including the version check.
            startActivityClass(IntroActivity.class);
        }
    }

    /**
     * Version Check with Server
     */

    private class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Posts PACKAGE_NAME as "name" to the api_version.php endpoint. On any failure it
            // returns "", which makes the JSON parse in onPostExecute fail and ends in
            // serverErrorFinish.
            OkHttpClient client = NetworkManager.getInstance(mContext).getClient();
            try {
                URL url = new URL(mainUrl + "api_version.php");
                FormBody formBody = new FormBody.Builder()
                        .add("name", PACKAGE_NAME)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d(TAG, "Task : " + s);

            try {
                JSONObject object = new JSONObject(s);
                int errorCode = object.getInt("error");

                // Any reply code other than CODE_NORMAL ends the activity through
                // serverErrorFinish.
                switch (ErrorCodeEnum.int2Enum(errorCode)) {
                    case CODE_NORMAL:
                        String nowVersion = object.getString("version");
                        if (isNeedUpdate(nowVersion)) {
                            updateVersion();
                        } else {
                            getToken();
                        }
                        break;
                    default:
                        serverErrorFinish();
                        break;
                }

            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                serverErrorFinish();
            }
        }
    }


    /**
     * Get Token And Check Login
     */

    private void getToken() {
        // The post-increment lets calls run while tokenTries is 0, 1 and 2. With TOKEN_TRIES_MAX
        // at 3, the fourth call finishes the activity, so at most three fetches are made.
        if (tokenTries++ >= TOKEN_TRIES_MAX) {
            serverErrorFinish();
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed task, or a null result caught as NullPointerException, calls getToken
                // again. That retry uses up one of the attempts.
                if (!task.isSuccessful()) {
                    getToken();
                } else {
                    try {
                        userToken = task.getResult().getToken();

                        // A token one character long or shorter is neither stored nor passed on to
                        // checkLogin, and no retry follows.
                        if (userToken.length() > 1) {
                            setDevicePreferences("userToken", userToken);
                            Log.d(TAG, "token received");

                            checkLogin();
                        }
                    } catch (NullPointerException e) {
                        getToken();
                    }

                }
            }
        });
    }

    private void checkLogin() {
        // A loginState greater than 0 leads to HomeActivity, anything else to LoginActivity.
        // Either way, the start is delayed by INTRO_DELAY_TIME milliseconds, which is 1500.
        if (getUserPreferences("loginState", 0) > 0) {
            introHomeHandler.sendEmptyMessageDelayed(0, INTRO_DELAY_TIME);
        } else {
            introLoginHandler.sendEmptyMessageDelayed(0, INTRO_DELAY_TIME);
        }
    }

    // Delayed long for Start other Activity

    Handler introLoginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startActivityClass(LoginActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short);
        }
    };

    Handler introHomeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startActivityClass(HomeActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short);
        }
    };

    /**
     * Other
     */

    private void serverErrorFinish() {
        // Shows the server-error toast and finishes only this activity.
        showToastMessage(R.string.msg_server_error);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and ignored while the intro runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
