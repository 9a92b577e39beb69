/*
 * Robolectric tests that run the activities against a MockWebServer. Before each test, the HTTP
 * proxy properties point the app's requests at that server, and AsyncTask work runs inline. intro
 * builds IntroActivity, answers its permission prompt and drains the main looper. navigate feeds a
 * URL straight to the WebView's client, and postData reads bodies recorded by ShadowPostWebView.
 * Assertions check started intents, toasts, dialogs, preferences and whether the process was
 * killed.
 */
package com.a815q.rosedaddy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.a815q.rosedaddy.dialog.UpdateVersionDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static android.content.Context.MODE_PRIVATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest implements GlobalValue {
    /**
     * A success reply carrying version 1.0.1; with it, intro goes on to the next screen in these
     * tests.
     */
    private static final String VERSION_101 = "{\"error\":0,\"version\":\"1.0.1\"}";
    /**
     * The tests expect the debug URLs, so error URLs are built on WEB_URL_DEBUG, with the code and
     * any extra query parameters appended.
     */
    private static final String ERROR = WEB_URL_DEBUG + ERROR_URL;

    @Rule
    public MockWebServer server = new MockWebServer();

    @Before
    public void pointAppAtServer() {
        // Plain HTTP requests now go through the mock server, which answers them from its queue.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Running background work inline means the server reply is handled before the looper is
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private IntroActivity intro(String answer, int grantResult) {
        // A denied prompt sends no request, so a queued answer would stay in the queue and be
        // served to the next intro call in the same test.
        if (grantResult == PERMISSION_GRANTED) {
            server.enqueue(new MockResponse().setBody(answer));
        }
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        // No prompt was requested when the stored "permission" flag already exists, and then no
        // result is delivered.
        if (shadowOf(intro).getLastRequestedPermission() != null) {
            intro.onRequestPermissionsResult(1, new String[]{STORAGE_PERMISSION}, new int[]{grantResult});
        }
        // idle runs only messages that are already due; the delayed move to the next screen needs
        // idleFor(INTRO_DELAY_TIME).
        shadowOf(getMainLooper()).idle();
        return intro;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private String navigate(WebView view, String url) {
        // The client's return value is ignored; the last loaded URL stays unchanged when the
        // client loads nothing.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        return loaded(view);
    }

    private Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String screen(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    private void assertToast(int resId) {
        assertEquals(getApplication().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences user() {
        return getApplication().getSharedPreferences(USER_PREFERENCE_NAME, MODE_PRIVATE);
    }

    private String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private boolean back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Returns true only once the back press has reached killApp.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private String postData(WebView view) {
        // The cast works only if ShadowPostWebView is the shadow Robolectric uses for WebView.
        return ((ShadowPostWebView) Shadow.extract(view)).getLastPostData();
    }

    @Test
    public void startChecksVersionAndOpensLogin() throws Exception {
        IntroActivity intro = intro(VERSION_101, PERMISSION_GRANTED);

        assertEquals(intro.getColor(R.color.intro_status_bar_color), intro.getWindow().getStatusBarColor());
        // The version request posts the package name as a form field.
        assertEquals("name=" + PACKAGE_NAME, server.takeRequest().getBody().readUtf8());
        assertEquals("en", intro.getDevicePreferences("userLang", ""));
        assertTrue(intro.getDevicePreferences("userToken", "").length() > 1);
        // Robolectric records the permission prompt as a started activity with this action, ahead
        // of the delayed screen change.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(intro).getAction());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(INTRO_DELAY_TIME));
        assertEquals(LoginActivity.class.getName(), screen(intro));
    }

    @Test
    public void loggedInUserGetsHomeWithoutSecondPrompt() {
        user().edit().putInt("loginState", 1).commit();
        // The stored permission flag makes intro skip the prompt, and loginState 1 leads to
        // HomeActivity instead of LoginActivity.
        getApplication().getSharedPreferences(DEVICE_PREFERENCE_NAME, MODE_PRIVATE).edit().putInt("permission", 1).commit();
        IntroActivity intro = intro(VERSION_101, PERMISSION_GRANTED);

        assertNull(shadowOf(intro).getLastRequestedPermission());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(INTRO_DELAY_TIME));
        assertEquals(HomeActivity.class.getName(), screen(intro));
    }

    @Test
    public void introClosesOnDeniedPermissionOrServerError() throws Exception {
        assertTrue(intro("", PERMISSION_DENIED).isFinishing());
        assertToast(R.string.msg_permission_required);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Both an error code and an unparsable body end intro with the server error toast.
        for (String answer : new String[]{"{\"error\":7}", "no json"}) {
            assertTrue(intro(answer, PERMISSION_GRANTED).isFinishing());
            assertToast(R.string.msg_server_error);
        }

        // Swaps the static FirebaseInstanceId instance for a fake whose first nine token requests
        // fail; intro is expected to give up with the server error.
        Field instance = FirebaseInstanceId.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new FirebaseInstanceId() {
            private int calls = 0;

            @Override
            public Task<InstanceIdResult> getInstanceId() {
                return ++calls < 10 ? Tasks.forException(new IOException("offline")) : Tasks.forResult(() -> "token");
            }
        });
        IntroActivity offline = intro(VERSION_101, PERMISSION_GRANTED);
        // Resets the static field so the fake does not leak into later calls.
        instance.set(null, null);
        assertTrue(offline.isFinishing());
        assertToast(R.string.msg_server_error);
    }

    @Test
    public void onlyANewerVersionAsksForUpdate() {
        for (String version : new String[]{"1.0.0", "1.1", "1.0.2"}) {
            // Without this reset, the previous iteration's dialog could satisfy the check.
            ShadowDialog.reset();
            intro("{\"error\":0,\"version\":\"" + version + "\"}", PERMISSION_GRANTED);
            // The version is the failure message. 1.0.0 must not show the dialog, while 1.1 and
            // 1.0.2 must.
            assertEquals(version, !version.equals("1.0.0"), ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        }
    }

    @Test
    public void updateDialogOpensStoreOrClosesApp() {
        IntroActivity intro = intro("{\"error\":0,\"version\":\"2.0.0\"}", PERMISSION_GRANTED);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        Intent store = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME, store.getDataString());
        // A canceled store visit starts IntroActivity again, so the version check reruns.
        shadowOf(intro).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals(IntroActivity.class.getName(), screen(intro));

        intro = intro("{\"error\":0,\"version\":\"2.0.0\"}", PERMISSION_GRANTED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNegative).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void loginPageSavesUserOrReloads() {
        LoginActivity login = open(LoginActivity.class, null);
        assertEquals(WEB_URL_DEBUG + "login.php", loaded(login.webView));
        // Fresh preferences post only the DEVICE_NAME part of the token and an empty lang.
        assertEquals("token=a%3A&lang=", postData(login.webView));

        // Code 1 with user fields saves them, sets loginState 1 and opens HomeActivity.
        navigate(login.webView, ERROR + "1&id=kim&name=Kim&phone=010&userKey=key1");
        assertEquals("key1", user().getString("userKey", null));
        assertEquals(1, user().getInt("loginState", 0));
        assertEquals(HomeActivity.class.getName(), screen(login));

        // Code 5 clears the user file and reopens LoginActivity.
        navigate(login.webView, ERROR + "5");
        assertNull(user().getString("userKey", null));
        assertEquals(LoginActivity.class.getName(), screen(login));
    }

    @Test
    public void secondBackPressWithinDelayExits() {
        LoginActivity login = open(LoginActivity.class, null);
        // First press warns. After BACK_KEY_DELAY_TIME + 1 ms the window has passed, so the next
        // press warns again. A third press BACK_KEY_DELAY_TIME - 1 ms later falls inside the
        // window and kills the process.
        assertFalse(back(login));
        assertToast(R.string.msg_back_exit);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BACK_KEY_DELAY_TIME + 1));
        assertFalse(back(login));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(BACK_KEY_DELAY_TIME - 1));
        assertTrue(back(login));
    }

    @Test
    public void footerTabsLoadTheirPages() {
        HomeActivity home = open(HomeActivity.class, null);
        assertEquals(WEB_URL_DEBUG + "main.php", loaded(home.webView));

        home.findViewById(R.id.footerRose).performClick();
        assertEquals(WEB_URL_DEBUG + "rose.php", loaded(home.webView));
        // Clicking a tab also moves the selection, so the home tab is no longer selected.
        assertTrue(home.findViewById(R.id.footerRose).isSelected());
        assertFalse(home.findViewById(R.id.footerHome).isSelected());

        // The activityInt extra picks the api_login page, which is posted with the empty userKey
        // as well.
        home = open(HomeActivity.class, new Intent().putExtra("activityInt", API_LOGIN_PAGE));
        assertEquals(WEB_URL_DEBUG + "api_login.php", loaded(home.webView));
        assertEquals("userKey=&token=a%3A&lang=", postData(home.webView));
    }

    @Test
    public void homeLinksAndSessionErrors() {
        HomeActivity home = open(HomeActivity.class, null);
        String unknownCode = ERROR + "9";
        // Code 9 has no constant, so the URL loads like a normal page.
        assertEquals(unknownCode, navigate(home.webView, unknownCode));

        // The "web::" prefix hands the rest of the URL to an external view intent.
        navigate(home.webView, "web::https://example.org/");
        assertEquals("https://example.org/", next(home).getDataString());

        navigate(home.webView, "new::" + WEB_URL_DEBUG + "notice.php");
        assertEquals(WEB_URL_DEBUG + "notice.php", next(home).getStringExtra("url"));

        // A missing session sends the user to the API_LOGIN_PAGE screen.
        navigate(home.webView, ERROR + "6");
        assertEquals(API_LOGIN_PAGE, next(home).getIntExtra("activityInt", 0));

        user().edit().putInt("loginState", 1).commit();
        // Code 4 shows the login error, resets loginState to 0 and returns to LoginActivity.
        navigate(home.webView, ERROR + "4");
        assertToast(R.string.msg_login_error);
        assertEquals(0, user().getInt("loginState", 0));
        assertEquals(LoginActivity.class.getName(), screen(home));

        // The reset makes the null check below prove that code 3 shows no toast.
        ShadowToast.reset();
        navigate(home.webView, ERROR + "3");
        assertNull(ShadowToast.getLatestToast());
        assertEquals(LoginActivity.class.getName(), screen(home));
    }

    @Test
    public void homeBackKeyDependsOnPage() {
        HomeActivity home = open(HomeActivity.class, null);
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        back(home);
        assertToast(R.string.msg_back_exit);

        // On the settings tab, back returns to main.php instead of warning.
        home.findViewById(R.id.footerSetting).performClick();
        back(home);
        assertEquals(WEB_URL_DEBUG + "main.php", loaded(home.webView));

        home = open(HomeActivity.class, new Intent().putExtra("activityInt", API_LOGIN_PAGE));
        // Two history entries put the current index above zero, so back goes back in history.
        shadowOf(home.webView).pushEntryToHistory(WEB_URL_DEBUG + "api_login.php");
        shadowOf(home.webView).pushEntryToHistory(WEB_URL_DEBUG + "event.php");
        back(home);
        assertEquals(1, shadowOf(home.webView).getGoBackInvocations());
    }

    /**
     * Queues the server's answer, follows a share page link, then idles so the reply is handled.
     */
    private void share(HomeActivity home, String page, String answer) {
        server.enqueue(new MockResponse().setBody(answer));
        navigate(home.webView, WEB_URL_DEBUG + page);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void kakaoShareSendsFeedFromServer() throws Exception {
        // Written before open because setActivity reads userKey only at creation.
        user().edit().putString("userKey", "key1").commit();
        HomeActivity home = open(HomeActivity.class, null);
        String feed = "{\"error\":0,\"title\":\"Rose\",\"desc\":\"Come\",\"imageURL\":\"img\",\"link\":\"join\"}";
        share(home, "api_kakao.php", "{\"error\":4}");
        assertToast(R.string.msg_server_error);
        share(home, "api_kakao_debug.php", feed);
        // With no app registered for the share intent, the error is shown as a toast.
        assertEquals("error: KakaoTalk is not installed", ShadowToast.getTextOfLatestToast());

        ResolveInfo kakaoTalk = new ResolveInfo();
        kakaoTalk.activityInfo = new ActivityInfo();
        kakaoTalk.activityInfo.packageName = "com.kakao.talk";
        kakaoTalk.activityInfo.name = "com.kakao.talk.Share";
        // Registers a handler for the JSON send intent so the share can resolve.
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setPackage("com.kakao.talk").setType("application/json"), kakaoTalk);
        share(home, "api_kakao.php", feed);

        // takeRequest returns the oldest unread request, which is the first share's post.
        assertEquals("userKey=key1", server.takeRequest().getBody().readUtf8());
        String message = next(home).getStringExtra(Intent.EXTRA_TEXT);
        // The server fields are renamed in the shared message: desc, imageURL and link become
        // description, image_url and web_url.
        for (String part : new String[]{"\"title\":\"Rose\"", "\"description\":\"Come\"", "\"image_url\":\"img\"", "\"web_url\":\"join\""}) {
            assertTrue(message, message.contains(part));
        }
    }

    @Test
    public void popupWindowSavesChangedPasswordAndCloses() {
        HomeActivity home = open(HomeActivity.class, null);
        // Builds the window-creation message by hand, as WebView would, so the popup can be
        // reached through the transport.
        Message message = Message.obtain(new Handler(getMainLooper()));
        WebView.WebViewTransport transport = home.webView.new WebViewTransport();
        message.obj = transport;
        shadowOf(home.webView).getWebChromeClient().onCreateWindow(home.webView, false, true, message);
        assertTrue(home.webDialog.isShowing());

        // Code 2 from the popup saves the new userKey and closes the dialog.
        navigate(transport.getWebView(), ERROR + "2&id=kim&name=Kim&phone=010&userKey=key2");
        assertEquals("key2", user().getString("userKey", null));
        assertFalse(home.webDialog.isShowing());
    }

    @Test
    public void detailPageShowsUrlAndGoesHomeOnNoSession() {
        user().edit().putInt("loginState", 1).commit();
        DetailActivity detail = open(DetailActivity.class, new Intent().putExtra("url", WEB_URL_DEBUG + "notice.php"));
        assertEquals(WEB_URL_DEBUG + "notice.php", loaded(detail.webView));
        assertFalse(detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));

        navigate(detail.webView, ERROR + "6");
        assertEquals(API_LOGIN_PAGE, next(detail).getIntExtra("activityInt", 0));
        // Exactly one activity was started, and loginState was left unchanged.
        assertNull(next(detail));
        assertEquals(1, user().getInt("loginState", 0));

        navigate(detail.webView, WEB_URL_DEBUG + "end.php");
        assertTrue(detail.isFinishing());
    }
}
