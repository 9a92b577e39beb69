/*
 * Shows one web page in a WebView, loading the URL passed in the launching intent's "url" extra.
 * It closes itself when the page navigates to an end page, when the back key is pressed, or when
 * the page reports a normal or password-change result. URLs marked with "web::" are opened in an
 * external viewer. Reported session and login error codes lead either to a fresh HomeActivity on
 * its API login page or to LoginActivity.
 */
package com.a815q.rosedaddy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.a815q.rosedaddy.util.ErrorCodeEnum;

/**
 * Detail Activity Control
 */

public class DetailActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        setActivity(DetailActivity.this, this);

        webView = findViewById(R.id.webView);
        setWebView(webView);

        // Get New Url
        String newUrl = getIntent().getStringExtra("url");
        Log.d(TAG, "New Url: " + newUrl);
        loadUrl(webView, newUrl);
    }

    @Override
    public boolean checkUrl(WebView view, String url) {
        // Both tests are substring matches anywhere in the URL, and "end.php" is tested first, so
        // a URL containing both markers closes the activity. The method returns false only when it
        // handled the URL itself.
        if (url.contains("end.php")) {
            finishActivity(R.anim.animation_stop_short, R.anim.animation_fade_out);
            return false;
        } else if (url.contains("web::")) {
            url = url.substring(5);
            startActivityIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.anim.animation_fade_in, R.anim.animation_stop_short);
            return false;
        }
        return true;
    }

    @Override
    public boolean checkWebError(String errorCode) {
        // CODE_ERROR_NULL is the only code that returns true. Every handled or unlisted code
        // returns false.
        switch (getErrorCode(errorCode)) {
            case CODE_ERROR_NULL:
                return true;
            case CODE_NORMAL:
                finishActivity(R.anim.animation_stop_short, R.anim.animation_fade_out);
                break;
            case CODE_PW_CHANGE_SUCCESS: // setData PW change
                setDataLogin(getGetData(errorCode, "id", "id"), getGetData(errorCode, "name", "name"),
                        getGetData(errorCode, "phone", "phone"), getGetData(errorCode, "userKey", "userKey"));
                finishActivity(R.anim.animation_stop_short, R.anim.animation_fade_out);
                break;
            case CODE_NO_SESSION: // Session error, go home
                Intent intentHome = new Intent(mContext, HomeActivity.class);
                intentHome.putExtra("activityInt", HomeActivity.API_LOGIN_PAGE); // just for once again api login
                startActivityIntent(intentHome, R.anim.animation_fade_in, R.anim.animation_stop_short);
                break;
            // There is no break here. Both codes show the login-error toast and then fall through
            // into the CODE_LOGOUT branch, which clears the login data and opens LoginActivity.
            case CODE_NEED_LOGIN:   // GoTo Login Activity
            case CODE_TOKEN_FAIL:   // GoTo Login Activity
                showToastMessage(R.string.msg_login_error);
            case CODE_LOGOUT:   // GoTo Login Activity
                setDataLogout();
                startActivityClass(LoginActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short);
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity(R.anim.animation_stop_short, R.anim.animation_fade_out);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
