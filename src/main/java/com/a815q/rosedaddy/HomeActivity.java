/*
 * Hosts the main web interface. A WebView shows one of four footer pages or an API login page, and
 * activityInt records which one is current. onCreate reads the starting page, onResume loads it,
 * and the footer handlers and back key switch pages through checkAndLoadPage, which recomputes
 * activityInt from the URL before loading. A page can trigger a KakaoLink share by navigating to a
 * kakao endpoint; KakaoLinkTask then fetches the share content from the server. Error codes from
 * the main WebView and from the popup dialog are handled by separate methods.
 */
package com.a815q.rosedaddy;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.a815q.rosedaddy.util.ErrorCodeEnum;
import com.a815q.rosedaddy.util.NetworkManager;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.SocialObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Activity Control
 */

public class HomeActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        setActivity(HomeActivity.this, this);

        initFooterLayout();

        webView = findViewById(R.id.webView);
        setWebView(webView);

        // Get Load Page
        try {
            // getExtras() returns null when the intent carries no extras, and the resulting
            // exception falls back to HOME_PAGE. A missing key also yields HOME_PAGE through the
            // default argument.
            activityInt = getIntent().getExtras().getInt("activityInt", HOME_PAGE);
        } catch (Exception e) {
            activityInt = HOME_PAGE;
        }
    }

    /**
     * First Loading - Loading Home Page or Other(Account, Rose, Setting) Page
     */

    @Override
    protected void onResume() {
        super.onResume();
        // The page reloads every time the activity returns to the foreground, not only after
        // creation. Any value not listed here, such as OTHER_PAGE, loads nothing.
        switch (activityInt) {
            case HOME_PAGE:
                checkAndLoadPage(webUrl + "main.php");
                break;
            case ACCOUNT_PAGE:
                checkAndLoadPage(webUrl + "qr_account.php");
                break;
            case ROSE_PAGE:
                checkAndLoadPage(webUrl + "rose.php");
                break;
            case SETTING_PAGE:
                checkAndLoadPage(webUrl + "setting.php");
                break;
            case API_LOGIN_PAGE:
                checkAndLoadPage(webUrl + "api_login.php");
                break;
        }
    }

    private void checkAndLoadPage(String pageUrl) {
        // Find Page
        if (pageUrl.contains("main.php")) {
            activityInt = HOME_PAGE;
        } else if (pageUrl.contains("qr_account.php")) {
            activityInt = ACCOUNT_PAGE;
        } else if (pageUrl.contains("rose.php")) {
            activityInt = ROSE_PAGE;
        } else if (pageUrl.contains("setting.php")) {
            activityInt = SETTING_PAGE;
        } else if (pageUrl.contains("api_login.php")) {
            activityInt = API_LOGIN_PAGE;
        } else {
            activityInt = OTHER_PAGE;
        }
        setFooterLayout();

        // The API login page is the only page loaded through apiLoginLoadUrl. Every other page
        // uses loadUrl.
        if (activityInt == API_LOGIN_PAGE) {
            apiLoginLoadUrl(webView, pageUrl);
        } else {
            loadUrl(webView, pageUrl);
        }
    }

    /**
     * MAIN FOOTER CONTROL
     */

    public void HomeClicked(View view) {
        // Each footer handler reloads only when a different page is current, so tapping the active
        // tab does nothing.
        if (activityInt != HOME_PAGE) {
            checkAndLoadPage(webUrl + "main.php");
        }
    }

    public void AccountClicked(View view) {
        if (activityInt != ACCOUNT_PAGE) {
            checkAndLoadPage(webUrl + "qr_account.php");
        }
    }

    public void RoseClicked(View view) {
        if (activityInt != ROSE_PAGE) {
            checkAndLoadPage(webUrl + "rose.php");
        }
    }

    public void SettingClicked(View view) {
        if (activityInt != SETTING_PAGE) {
            checkAndLoadPage(webUrl + "setting.php");
        }
    }

    /**
     * Kakao Link Send Message
     * @param title - Feed Title
     * @param description - Feed Description
     * @param imageUrl - Image Url
     * @param link - Click Link
     */

    public void sendKakaoLinkMsg(String title, String description, String imageUrl, String link) {

        // 카카오 친구 타일 전달
        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(title,
                        imageUrl,
                        LinkObject.newBuilder().setWebUrl(link)
                                .setMobileWebUrl(link)
                                .build())
                        .setDescrption(description)
                        .build())
                .setSocial(SocialObject.newBuilder().setLikeCount(10).setCommentCount(20).setSharedCount(30).setViewCount(40).build())
                .addButton(new ButtonObject("가입하기", LinkObject.newBuilder().setWebUrl(link)
                        .setMobileWebUrl(link)
                        .build()))
                .build();


        // These two values are sent as literal placeholder text with the share request. Nothing in
        // this method fills them in.
        Map<String, String> serverCallbackArgs = new HashMap<String, String>();
        serverCallbackArgs.put("user_id", "${current_user_id}");
        serverCallbackArgs.put("product_id", "${shared_product_id}");

        // onSuccess is empty, so a successful share triggers no follow-up in the app. A failure is
        // always logged.
        KakaoLinkService.getInstance().sendDefault(this, params, serverCallbackArgs, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Log.d(TAG, errorResult.toString());
                // isWebDebug is true only when the share was triggered through
                // api_kakao_debug.php, so only that route shows the error as a toast.
                if (isWebDebug) {
                    showToastMessage("error: " + errorResult.toString());
                }
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
            }
        });
    }

    /**
     * WebView public Function
     */

    @Override
    public boolean checkUrl(WebView view, String url) {
        // "api_kakao_debug.php" does not contain "api_kakao.php", because the text after
        // "api_kakao" differs. The two tests therefore never both match.
        if (url.contains("web::")) {
            url = url.substring(5);
            startActivityIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.anim.animation_fade_in, R.anim.animation_stop_short);
            return false;
        } else if (url.contains("api_kakao.php")) {
            // isWebDebug is a shared field that the share failure callback reads later, so it is
            // set before the task starts.
            isWebDebug = false;
            // A new task instance is created on each request because an AsyncTask can be executed
            // only once.
            new KakaoLinkTask().execute();
            return false;
        } else if (url.contains("api_kakao_debug.php")) {
            isWebDebug = true;
            new KakaoLinkTask().execute();
            return false;
        }
        return true;
    }

    @Override
    public boolean checkWebError(String errorCode) {
        // Unlike the popup handler, this one has no CODE_NORMAL or password-change branch. Those
        // codes do nothing and return false.
        switch (getErrorCode(errorCode)) {
            case CODE_ERROR_NULL:
                return true;
            case CODE_NO_SESSION: // Session error, go home
                Intent intentHome = new Intent(mContext, HomeActivity.class);
                intentHome.putExtra("activityInt", HomeActivity.API_LOGIN_PAGE); // just for once again api login
                startActivityIntent(intentHome, R.anim.animation_fade_in, R.anim.animation_stop_short);
                break;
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
    public boolean checkPopupUrl(WebView view, String url) {
        // This is the popup counterpart of checkUrl: here "end.php" dismisses webDialog instead of
        // leaving the activity.
        if (url.contains("end.php")) {
            webDialog.dismiss();
            return false;
        } else if (url.contains("web::")) {
            url = url.substring(5);
            startActivityIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.anim.animation_fade_in, R.anim.animation_stop_short);
            return false;
        }
        return true;
    }

    @Override
    public boolean checkPopupWebError(String errorCode) {
        // In the popup, CODE_NORMAL simply closes the dialog. A password change first stores the
        // four login values and then closes it. The login-error codes fall through to the logout
        // branch without a break.
        switch (getErrorCode(errorCode)) {
            case CODE_ERROR_NULL:
                return true;
            case CODE_NORMAL:
                webDialog.dismiss();
                break;
            case CODE_NO_SESSION:
                // Session error, go home
                Intent intentHome = new Intent(mContext, HomeActivity.class);
                intentHome.putExtra("activityInt", HomeActivity.API_LOGIN_PAGE); // just for once again api login
                startActivityIntent(intentHome, R.anim.animation_fade_in, R.anim.animation_stop_short);
                break;
            case CODE_NEED_LOGIN:   // GoTo Login Activity
            case CODE_TOKEN_FAIL:   // GoTo Login Activity
                showToastMessage(R.string.msg_login_error);
            case CODE_LOGOUT:   // GoTo Login Activity
                setDataLogout();
                startActivityClass(LoginActivity.class, R.anim.animation_fade_in, R.anim.animation_stop_short);
                break;
            case CODE_PW_CHANGE_SUCCESS: // setData PW change
                setDataLogin(getGetData(errorCode, "id", "id"), getGetData(errorCode, "name", "name"),
                        getGetData(errorCode, "phone", "phone"), getGetData(errorCode, "userKey", "userKey"));
                webDialog.dismiss();
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // From the home page, back exits the app. From account, rose or setting, it returns to
            // the home page. Any other page, including OTHER_PAGE and API_LOGIN_PAGE, steps back
            // through the WebView's own history.
            switch (activityInt) {
                case HOME_PAGE:
                    exitApp();
                    break;
                case ACCOUNT_PAGE:
                case ROSE_PAGE:
                case SETTING_PAGE:
                    checkAndLoadPage(webUrl + "main.php");
                    break;
                default:
                    goBack(webView, webView.copyBackForwardList());
                    break;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * AsyncTask Background with Server
     */

    // Kakao Link Task
    private class KakaoLinkTask extends AsyncTask<Void, Void, String> {
        /**
         * Runs on a background thread. It posts the stored userKey as a form field to the
         * api_kakao.php endpoint under mainUrl, using the shared client from NetworkManager.
         */
        @Override
        protected String doInBackground(Void... voids) {
            OkHttpClient client = NetworkManager.getInstance(mContext).getClient();
            try {
                URL url = new URL(mainUrl + "api_kakao.php");
                FormBody formBody = new FormBody.Builder()
                        .add("userKey", userKey)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                Log.d(TAG, "user key sent");
                // The whole response body is read as text. Any URL or I/O failure is caught, and
                // the method returns an empty string instead.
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
                // An empty or non-JSON reply makes the JSONObject constructor throw JSONException,
                // which ends in the server-error toast.
                JSONObject object = new JSONObject(s);
                int errorCode = object.getInt("error");

                // Only CODE_NORMAL reads the four share fields. If any of them is missing, a
                // JSONException is thrown and the same server-error toast appears.
                switch (ErrorCodeEnum.int2Enum(errorCode)) {
                    case CODE_NORMAL:
                        String title = object.getString("title");
                        String desc = object.getString("desc");
                        String imageURL = object.getString("imageURL");
                        String link = object.getString("link");
                        sendKakaoLinkMsg(title, desc, imageURL, link);
                        break;
                    default:
                        showToastMessage(R.string.msg_server_error);
                        break;
                }

            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                showToastMessage(R.string.msg_server_error);
            }
        }
    }
}
