/*
 * Hosts the middleware web page that drives the player. It shows a local loading page, starts the
 * native proxy, builds the start URL from preferences and launch extras, then loads that URL into
 * a WebView that exposes a JSBridge to page scripts. During the first load the WebView client
 * keeps the browser on allowed hosts, and on a connection error it shows a local failure page and
 * retries on a timer; the first error-free finish ends both behaviours. Lifecycle callbacks
 * forward start, pause and stop to the bridge, and the back and settings keys reach the page as
 * key presses.
 */
package com.welriza.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welriza.plugin.utils.Preference;
import com.welriza.plugin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity {

    private static final String TAG = "TBPlayer/MainActivity";
    protected ExWebView mWebView = null;
    protected SurfaceView mSurfaceView = null;
    protected JSBridge mJSBridge = null;
    protected Resources mResources = null;
    protected WebView mLoadingView = null;
    //We need this flag for detect connection error when first load page
    private boolean mErrorLoaded = false;
    /**
     * Reloads the start URL. It is posted on mReconnectHandler after a first-load error and
     * removed in onDestroy.
     */
    private Runnable mReconnect;
    /**
     * Created along with the activity on the main thread, so the retry runs on the UI thread,
     * where the WebView may be touched.
     */
    private final Handler mReconnectHandler = new Handler();
    /**
     * True from just before the first load until a non-asset page finishes without an error. While
     * it is true, URLs are checked against the allowed hosts and errors trigger the retry page.
     */
    private boolean mFirstLoadPage = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setOrientation(Preference.getOrientation());

        mLoadingView = (WebView) findViewById(R.id.loading_view);
        // Stays visible until ready() or a WebView error hides it.
        ExWebView.loadAssets(mLoadingView, "loading.html");

        Log.d(TAG, "!!!! Start loading proxy");
        // Runs before the middleware page loads. Repeated calls in the same process start the
        // proxy only once.
        ProxyService.start();
        Log.d(TAG, "!!!! Finish loading proxy");

        mResources = getResources();
        mWebView = (ExWebView) findViewById(R.id.middleware_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d(TAG, String.format("WebView use %s accelerated", mWebView.isHardwareAccelerated() ? "hardware" : "software"));
        }
        mSurfaceView = (SurfaceView) findViewById(R.id.video_view);

        String server = "tv-portal.example";
        int operator_id = Preference.getOperatorID();
        boolean debug = Preference.getDebugMode();
        int versionCode = Utils.getVersionCode();

        String user_agent = mWebView.getSettings().getUserAgentString();
        // Keeps the WebView's own user agent and appends a player suffix to it.
        mWebView.getSettings().setUserAgentString(user_agent + " tbplayer/android");
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Launch extras override the stored values. Only the operator is written back to
        // preferences, so it also applies to later launches, while the server and debug mode last
        // only for this launch.
        if (getIntent() != null) {
            if (getIntent().hasExtra("operator")) {
                operator_id = getIntent().getIntExtra("operator", operator_id);
                Preference.setOperatorID(operator_id);
            }
            if (getIntent().hasExtra("option_server")) {
                server = getIntent().getStringExtra("option_server");
            }
            if (getIntent().hasExtra("option_debug")) {
                debug = getIntent().getBooleanExtra("option_debug", debug);
            }
        }
        if (!"custom.com".equals("middleware.example")) {
            server = "middleware.example";
            operator_id = 1;
        }

        final String url;
        if (operator_id == 0) {
            String template = debug
                    ? "http://%s/debugmiddleware?os=android"
                    : "http://%s/middleware?os=android";
            url = String.format(template, server);
        } else {
            String template = debug
                    ? "http://%s/debugmiddleware?os=android&operator=%s"
                    : "http://%s/middleware?os=android&operator=%s";
            url = String.format(template, server, operator_id);
        }
        if (debug) {
            Toast.makeText(this, String.format("Debug mode (build %d, server %s, operator %d)", versionCode, server, operator_id), Toast.LENGTH_LONG).show();
        }
        // Allowed hosts are the constant list plus the chosen server, so the middleware's own host
        // always passes the check.
        final ArrayList<String> whiteList = new ArrayList<String>(Arrays.asList(Constants.WHITE_LIST_URL));
        whiteList.add(server);
        final String startUrl = url;
        mWebView.enableTransparent(true);
        mReconnect = new Runnable() {
            @Override
            public void run() {
                loadStartPage(startUrl);
            }
        };
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location access to every origin that asks, without prompting the user.
                // The final false tells WebView not to remember the grant, so this callback runs
                // again on later requests.
                callback.invoke(origin, true, false);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "WebView onPageStarted " + url);
                // Local asset pages, such as the failure pages, are exempt, and the check applies
                // only while the first page is loading.
                if (!url.startsWith("file:///android_asset/") && mFirstLoadPage) {
                    checkWhiteListUrl(url, whiteList);
                }
                // Transparency is switched on only for pages whose URL starts with the start URL,
                // and off for every other page, including the asset pages.
                ExWebView.enableTransparent(view, url.startsWith(startUrl));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "WebView onPageFinished " + url);

                // A finish that follows an error leaves mFirstLoadPage set, so the next retry is
                // still checked. A clean finish ends the first-load phase and checks the final URL
                // once more.
                if (!url.startsWith("file:///android_asset/") && mFirstLoadPage) {
                    if (mErrorLoaded) {
                        mErrorLoaded = true;
                    } else {
                        mFirstLoadPage = false;
                        checkWhiteListUrl(url, whiteList);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, String.format("WebView onReceivedError (%s, %d, %s, %s)", startUrl, errorCode, description, failingUrl));
                // An error also removes the loading page so that the page underneath becomes
                // visible.
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                    mLoadingView = null;
                }
                // Errors after the first page has loaded are only logged. During the first load
                // the request is abandoned, the failure page is shown and mReconnect is posted;
                // mReconnect clears mErrorLoaded and reloads, and this repeats until a load
                // finishes cleanly.
                if (mFirstLoadPage) {
                    mErrorLoaded = true;
                    view.stopLoading();
                    ExWebView.loadAssets(view, "connection_failed.html");
                    mReconnectHandler.postDelayed(mReconnect, Constants.RECONNECT_INTERVAL);
                }
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus(163);

        // The bridge is registered before the first load because an injected interface takes
        // effect on the next page load, so scripts on the start page can reach it as
        // window.tbplayer.
        mJSBridge = new JSBridge(this, mWebView, mSurfaceView);
        mWebView.addJavascriptInterface(mJSBridge, "tbplayer");
        // Set just before loading so the WebView callbacks treat this load as the first one.
        mFirstLoadPage = true;
        loadStartPage(startUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Screen lock is set here and cleared in onStop, pairing each visible period.
        mJSBridge.setScreenLock(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Playback is stopped on pause and again on stop, so both paths leave the bridge stopped.
        mJSBridge.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        mJSBridge.stop();
        mJSBridge.setScreenLock(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Drops a pending retry so it cannot load into the WebView after the activity is gone.
        mReconnectHandler.removeCallbacks(mReconnect);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged " + newConfig.toString());

        // Redraws the WebView 300 ms after the configuration change.
        mWebView.postInvalidate(300);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // When the bridge reports that the page allows it, back finishes the activity as usual.
        // Otherwise the back key is delivered to the page as a keydown and the WebView is redrawn.
        if (mJSBridge.isCanFinish()) {
            super.onBackPressed();
        } else {
            mWebView.jsDocumentKeyDown(Constants.KEYCODE_BACK);
            mWebView.postInvalidate();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // The settings item is forwarded to the page as the tools key; other items fall
                // back to the default handling.
                mWebView.jsDocumentKeyDown(Constants.KEYCODE_TOOLS);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Lets the load continue when the host matches. Otherwise it stops the load and shows a local
     * network-problem page instead.
     */
    private void checkWhiteListUrl(String url, ArrayList<String> whiteList) {
        Log.d(TAG, "Check url in white list " + url);
        // Only the host counts, matched by whole labels: "google" passes www.google.com, but not a
        // foreign page that names it in its path or query.
        String host = "." + Uri.parse(url).getHost() + ".";
        for (String pattern : whiteList) {
            // Pattern google.com is tested as ".google.com.", which is found in
            // ".mail.google.com." but not in ".notgoogle.com.".
            if (host.contains("." + pattern + ".")) {
                return;
            }
        }
        Log.d(TAG, "WebView redirect detected!");
        mWebView.stopLoading();
        mWebView.loadAssets("network_problem.html");
    }

    private void loadStartPage(String startUrl) {
        // Clears the error flag before each attempt so the next onPageFinished can tell whether
        // this attempt failed.
        mErrorLoaded = false;
        mWebView.loadUrl(startUrl);
    }

    /**
     * Null, empty or unrecognized values leave rotation to the sensor. Landscape and portrait
     * still follow the sensor, but only within that orientation.
     */
    public void setOrientation(String value) {
        if (value == null || value.isEmpty()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (value.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (value.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Hides the loading page once. Nulling the field makes later calls, and the hiding step in the
     * error handler, do nothing.
     */
    public void ready() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
            mLoadingView = null;
        }
    }
}
