/*
 * Base activity with the helpers its subclasses share. setActivity must run first: it caches the
 * context, picks the debug or release URLs from the app's debuggable flag, and reads the user key,
 * device token and language from preferences. setWebView installs clients that pass every link
 * through overridable check hooks, open new windows in a dialog, and send "new::" links to
 * DetailActivity. loginLoadUrl and apiLoginLoadUrl post the cached credentials as a form body. The
 * rest wraps two preference files, screen changes with animations, the two-press exit and the
 * footer tabs; initFooterLayout must run before setFooterLayout.
 */
package com.a815q.rosedaddy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.a815q.rosedaddy.util.ErrorCodeEnum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Basic Activity - common functions of every Activity
 */

public class BasicActivity extends Activity implements GlobalValue {
    protected Context mContext;
    protected Activity mActivity;
    protected WebView webView;
    protected Dialog webDialog;
    protected int activityInt;
    protected String webUrl;
    protected String mainUrl;
    protected String userKey;
    protected String userToken;
    protected String userLang;
    protected boolean isWebDebug;

    /**
     * Starts one delay below zero, so the first back press always only warns: uptimeMillis is
     * positive, and now > -D + D = 0.
     */
    private long backKeyPressedTime = -BACK_KEY_DELAY_TIME;
    private View[] footerTabs;

    public void setActivity(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;

        // With FLAG_DEBUGGABLE set the debug URLs are used; getErrorCode also reads webUrl, so it
        // needs this call first.
        boolean isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        webUrl = isDebug ? WEB_URL_DEBUG : WEB_URL_RELEASE;
        mainUrl = isDebug ? MAIN_URL_DEBUG : MAIN_URL_RELEASE;

        // Read only once here. Later preference writes reach these fields only through
        // setDataLogin, setDataLogout or another setActivity call.
        userKey = getSharedPreferences(USER_PREFERENCE_NAME, MODE_PRIVATE).getString("userKey", "");
        userToken = getDevicePreferences("userToken", "");
        userLang = getDevicePreferences("userLang", "");
    }

    /**
     * WebView
     */

    public void setWebView(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.getSettings().setSupportMultipleWindows(true);

        // shouldOverrideUrlLoading always returns true, which stops the WebView's own load, so a
        // page is shown only when this code calls loadUrl.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A false hook result drops the URL entirely: nothing is loaded and nothing is
                // opened.
                if (!checkWebError(url)) {
                    return true;
                }
                if (url.contains("new::")) {
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    intent.putExtra("url", url.substring(5));
                    startActivityIntent(intent, R.anim.animation_fade_in, R.anim.animation_stop_short);
                } else if (checkUrl(view, url)) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup gets its own WebView but reuses this chrome client, so windows it
                // opens or closes come back through these same two methods.
                WebView popupView = new WebView(mContext);
                popupView.getSettings().setJavaScriptEnabled(true);
                popupView.setWebChromeClient(this);
                popupView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (checkPopupWebError(url) && checkPopupUrl(view, url)) {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });

                // Only the latest dialog is kept, and onCloseWindow dismisses that one.
                webDialog = new Dialog(mContext);
                webDialog.setContentView(popupView);
                webDialog.show();

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupView);
                // Sending the message with popupView set on the transport lets WebView load the
                // new window into it; returning true reports the window as created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (webDialog != null) {
                    webDialog.dismiss();
                }
            }
        });
    }

    public void loadUrl(WebView view, String url) {
        view.loadUrl(url);
    }

    public void loginLoadUrl(WebView view, String url) {
        // With token "xyz" and lang "en", the body is token=DEVICE_NAME followed by xyz,
        // percent-encoded, then &lang=en. With empty preferences, only DEVICE_NAME remains in the
        // token.
        view.postUrl(url, getPostData("token", DEVICE_NAME + userToken, "lang", userLang));
    }

    public void apiLoginLoadUrl(WebView view, String url) {
        view.postUrl(url, getPostData("userKey", userKey, "token", DEVICE_NAME + userToken, "lang", userLang));
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException at
     * the last key. Uri.Builder percent-encodes each pair and joins the pairs with &.
     */
    private byte[] getPostData(String... keyValues) {
        Uri.Builder builder = new Uri.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.appendQueryParameter(keyValues[i], keyValues[i + 1]);
        }
        return builder.build().getEncodedQuery().getBytes();
    }

    /**
     * Subclass hooks; in this class each returns true, which lets every URL and every popup URL
     * through.
     */
    public boolean checkUrl(WebView view, String url) {
        return true;
    }

    public boolean checkWebError(String errorCode) {
        return true;
    }

    public boolean checkPopupUrl(WebView view, String url) {
        return true;
    }

    public boolean checkPopupWebError(String errorCode) {
        return true;
    }

    public ErrorCodeEnum getErrorCode(String url) {
        // Only URLs starting with webUrl + ERROR_URL carry a code. A missing or non-numeric error
        // parameter throws NumberFormatException, which is logged and gives CODE_ERROR_NULL; an
        // unknown number gives the same through int2Enum.
        if (url.startsWith(webUrl + ERROR_URL)) {
            try {
                return ErrorCodeEnum.int2Enum(Integer.parseInt(getGetData(url, "error", "")));
            } catch (NumberFormatException e) {
                Log.d(TAG, e.toString());
            }
        }
        return ErrorCodeEnum.CODE_ERROR_NULL;
    }

    public String getGetData(String url, String key, String defaultValue) {
        // getQueryParameter decodes the value and returns null for an absent key, which is
        // replaced by defaultValue.
        String value = Uri.parse(url).getQueryParameter(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Preferences
     */

    public void setDataLogin(String id, String name, String phone, String userKey) {
        // The cached field is updated too, so later apiLoginLoadUrl posts send the new key without
        // rereading preferences.
        this.userKey = userKey;
        // apply writes to disk in the background, but reads through getSharedPreferences see the
        // new values at once.
        getSharedPreferences(USER_PREFERENCE_NAME, MODE_PRIVATE).edit()
                .putString("id", id)
                .putString("name", name)
                .putString("phone", phone)
                .putString("userKey", userKey)
                .putInt("loginState", 1)
                .apply();
    }

    public void setDataLogout() {
        userKey = "";
        // clear removes every key in the user file, loginState included, so
        // getUserPreferences("loginState", 0) falls back to 0.
        getSharedPreferences(USER_PREFERENCE_NAME, MODE_PRIVATE).edit().clear().apply();
    }

    public void setDevicePreferences(String key, String value) {
        getSharedPreferences(DEVICE_PREFERENCE_NAME, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public void setDevicePreferences(String key, int value) {
        getSharedPreferences(DEVICE_PREFERENCE_NAME, MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public String getDevicePreferences(String key, String defaultValue) {
        return getSharedPreferences(DEVICE_PREFERENCE_NAME, MODE_PRIVATE).getString(key, defaultValue);
    }

    public int getDevicePreferences(String key, int defaultValue) {
        return getSharedPreferences(DEVICE_PREFERENCE_NAME, MODE_PRIVATE).getInt(key, defaultValue);
    }

    public int getUserPreferences(String key, int defaultValue) {
        return getSharedPreferences(USER_PREFERENCE_NAME, MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Activity Control
     */

    public void startActivityClass(Class<?> cls) {
        startActivity(new Intent(mContext, cls));
        // The current activity finishes after the next one starts, so it leaves the back stack.
        finish();
    }

    public void startActivityClass(Class<?> cls, int enterAnim, int exitAnim) {
        startActivityClass(cls);
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void startActivityIntent(Intent intent, int enterAnim, int exitAnim) {
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void finishActivity(int enterAnim, int exitAnim) {
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void showToastMessage(int resId) {
        showToastMessage(getString(resId));
    }

    public void showToastMessage(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    // Back key twice within BACK_KEY_DELAY_TIME
    public void exitApp() {
        long now = SystemClock.uptimeMillis();
        // Strictly greater: if the last warning was at t, a press at or before t +
        // BACK_KEY_DELAY_TIME kills the app. A later press warns again and starts a new window.
        if (now > backKeyPressedTime + BACK_KEY_DELAY_TIME) {
            backKeyPressedTime = now;
            showToastMessage(R.string.msg_back_exit);
        } else {
            killApp();
        }
    }

    public void killApp() {
        // Finishes the task's activities first, then ends the process.
        ActivityCompat.finishAffinity(mActivity);
        Process.killProcess(Process.myPid());
    }

    public void goBack(WebView view, WebBackForwardList history) {
        // Index 0 is the first page, so a back press there goes to the two-press exit.
        if (history.getCurrentIndex() > 0) {
            view.goBack();
        } else {
            exitApp();
        }
    }

    public void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Hashes the first signing certificate with SHA and Base64-encodes it without line
            // breaks. Returns null when there is no signature or when the lookup or digest fails.
            if (info.signatures != null && info.signatures.length > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(info.signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.d(TAG, e.toString());
        }
        return null;
    }

    /**
     * Footer - the tab of activityInt is the active one
     */

    public void initFooterLayout() {
        // The array order (home, account, rose, setting) is what setFooterLayout matches against
        // HOME_PAGE + index.
        footerTabs = new View[]{findViewById(R.id.footerHome), findViewById(R.id.footerAccount),
                findViewById(R.id.footerRose), findViewById(R.id.footerSetting)};
    }

    public void setFooterLayout() {
        for (int i = 0; i < footerTabs.length; i++) {
            // The selected tab is the one whose index equals activityInt - HOME_PAGE, e.g.
            // HOME_PAGE + 2 selects footerRose; other values select none.
            footerTabs[i].setSelected(activityInt == HOME_PAGE + i);
        }
    }
}
