/*
 * Launches MainActivity from the package's launch intent and checks start-up, the retry and error
 * pages, keys and gestures forwarded to the page, and window flags across the lifecycle. Both
 * WebViews are observed through the last URL each loaded. The static launch, lastUrl and bridge
 * helpers are shared with JSBridgeTest.
 */
package com.welriza.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * With default settings the page loads this URL; in debug mode the path becomes
     * debugmiddleware.
     */
    static final String START_URL = "http://middleware.example/middleware?os=android&operator=1";

    /** Launches MainActivity the way the launcher does, through the manifest's LAUNCHER entry. */
    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welriza.plugin");
        // Confirms the manifest's launcher entry names MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String lastUrl(MainActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void launchShowsLoadingPageStartsProxyAndLoadsMiddleware() throws Exception {
        MainActivity activity = launch().get();

        assertEquals("file:///android_asset/loading.html", lastUrl(activity, R.id.loading_view));
        // Opening the asset proves the page the loading view points at is packaged; the same check
        // follows each error page below.
        activity.getAssets().open("loading.html").close();
        assertEquals(START_URL, lastUrl(activity, R.id.middleware_view));
        WebView webView = activity.findViewById(R.id.middleware_view);
        assertTrue(shadowOf(webView).getJavascriptInterface("tbplayer") instanceof JSBridge);
        // Reads ProxyService's private static flag by reflection to confirm the launch started the
        // proxy.
        java.lang.reflect.Field running = ProxyService.class.getDeclaredField("isRunning");
        running.setAccessible(true);
        assertTrue((Boolean) running.get(null));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugModeLoadsDebugMiddlewareWithToast() {
        // commit is synchronous, so the flag is stored before the activity reads it at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("debug", "1").commit();
        MainActivity activity = launch().get();

        assertEquals("http://middleware.example/debugmiddleware?os=android&operator=1",
                lastUrl(activity, R.id.middleware_view));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Debug mode (build 1,"));
    }

    @Test
    public void loadErrorShowsConnectionFailedAndRetries() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.middleware_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", START_URL);
        assertEquals("file:///android_asset/connection_failed.html", lastUrl(activity, R.id.middleware_view));
        activity.getAssets().open("connection_failed.html").close();

        // The retry is delayed: 4900 ms after the error the error page is still shown, and at 5000
        // ms the start URL is reloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("file:///android_asset/connection_failed.html", lastUrl(activity, R.id.middleware_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(START_URL, lastUrl(activity, R.id.middleware_view));
    }

    @Test
    public void pageOffWhiteListShowsNetworkProblem() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.middleware_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A google.com page is accepted and leaves the start URL in place. A host outside the
        // accepted set gets the network problem page, even with "google" in its query.
        client.onPageStarted(webView, "http://accounts.google.com/login", null);
        assertEquals(START_URL, lastUrl(activity, R.id.middleware_view));
        client.onPageStarted(webView, "http://captive.portal.example/login?continue=google", null);
        assertEquals("file:///android_asset/network_problem.html", lastUrl(activity, R.id.middleware_view));
        activity.getAssets().open("network_problem.html").close();
    }

    @Test
    public void readyHidesLoadingView() {
        MainActivity activity = launch().get();
        JSBridge bridge = bridge(activity);
        View loading = activity.findViewById(R.id.loading_view);

        assertEquals(View.VISIBLE, loading.getVisibility());
        bridge.ready();
        // ready only posts its work, so the looper must run before the view is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
    }

    static JSBridge bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.middleware_view);
        // The instance registered on the middleware WebView as "tbplayer", which is the one the
        // page calls.
        return (JSBridge) shadowOf(webView).getJavascriptInterface("tbplayer");
    }

    @Test
    public void backSendsKeyUntilPageAllowsFinishing() {
        MainActivity activity = launch().get();

        // Until the page allows finishing, back is forwarded to the page as keyCode 8 and the
        // activity stays open.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertTrue(lastUrl(activity, R.id.middleware_view).contains("e.keyCode = 8;"));

        bridge(activity).setCanFinish(true);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Down and up are both dispatched, as in a real key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void settingsMenuSendsKey32() {
        MainActivity activity = launch().get();

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_settings));
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertTrue(lastUrl(activity, R.id.middleware_view).contains("e.keyCode = 32;"));
    }

    @Test
    public void flingSendsSwipe() {
        MainActivity activity = launch().get();
        ExWebView webView = activity.findViewById(R.id.middleware_view);
        long t = SystemClock.uptimeMillis();

        // A 300 px move left within 20 ms counts as a fling and reaches the page as a left swipe.
        webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals("javascript: (function() {$(document).trigger(\"swipe\", \"left\");})();",
                lastUrl(activity, R.id.middleware_view));
    }

    @Test
    public void screenKeptOnWhileStartedAndPlaybackStoppedOnPause() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JSBridgeTest.MEDIA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<MainActivity> controller = launch();
        JSBridge bridge = bridge(controller.get());
        int flags = controller.get().getWindow().getAttributes().flags;
        // While started and resumed, the window keeps the screen on.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.play(JSBridgeTest.MEDIA);
        JSBridgeTest.idle();
        assertTrue(bridge.isPlaying());

        // Pausing the activity stops playback, and stopping it clears the keep-screen-on flag.
        controller.pause();
        assertFalse(bridge.isPlaying());
        controller.stop();
        flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
