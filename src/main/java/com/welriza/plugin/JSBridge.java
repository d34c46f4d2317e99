/*
 * Gives the page control of playback, the video window, settings, file listing, log sending and
 * HTTP requests. Calls that touch the player, views or activity are posted with runOnUiThread.
 * Getters read the player or Preference directly on the calling thread and return at once. Player
 * events and request results come back through onEvent and onResponse and reach the page as
 * document triggers on the web view. The shared mPlayer is swapped only inside play, when
 * AbstractPlayer.init hands back a different instance for the stored decoder.
 */
package com.welriza.plugin;

import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.welriza.plugin.players.AbstractPlayer;
import com.welriza.plugin.players.OnEventListener;
import com.welriza.plugin.utils.AsyncClient;
import com.welriza.plugin.utils.Files;
import com.welriza.plugin.utils.Logcat;
import com.welriza.plugin.utils.Preference;

/**
 * The page's interface to the app. Page calls arrive on a WebView thread; work on views, players
 * and dialogs is moved to the UI thread.
 */
public class JSBridge implements OnEventListener, AsyncClient.OnResponse {
    private final MainActivity mActivity;
    private final ExWebView mWebView;
    private final SurfaceView mSurfaceView;
    /**
     * Current player, read by every player call; assigned only here and in play on the UI thread.
     */
    private AbstractPlayer mPlayer;
    /**
     * Volatile because the page writes it on a WebView thread while the activity reads it through
     * isCanFinish; MainActivityTest shows back only finishes the activity once this is true.
     */
    private volatile boolean mCanFinish = false;

    public JSBridge(MainActivity activity, ExWebView webView, SurfaceView surfaceView) {
        mActivity = activity;
        mWebView = webView;
        mSurfaceView = surfaceView;
        // Created from the stored decoder preference before any page call, so the first play, seek
        // or getter already has a player to act on.
        mPlayer = AbstractPlayer.init(activity, Preference.getDecoder(), surfaceView, this);
    }

    /** Called by MainActivity on the UI thread: keeps the screen on while true. */
    public void setScreenLock(boolean lock) {
        if (lock) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean isCanFinish() {
        return mCanFinish;
    }

    @JavascriptInterface
    public void setCanFinish(boolean canFinish) {
        mCanFinish = canFinish;
    }

    @JavascriptInterface
    public void ready() {
        // Hiding the loading view is view work, so it is posted; MainActivityTest checks the view
        // is gone only after the main looper runs.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.ready();
            }
        });
    }

    // Player

    @JavascriptInterface
    public void play(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A decoder chosen since the last play takes effect here.
                AbstractPlayer player = AbstractPlayer.init(mActivity, Preference.getDecoder(), mPlayer,
                        mSurfaceView, JSBridge.this);
                // A different instance means the decoder changed. The old player is released, and
                // its getPosition value is handed to the new one before it becomes mPlayer;
                // JSBridgeTest checks that a layout set by resize before the switch is still
                // reported afterwards.
                if (player != mPlayer) {
                    mPlayer.release();
                    player.setPosition(mPlayer.getPosition());
                    mPlayer = player;
                }
                // The URL always plays on whichever player is current after the possible swap.
                mPlayer.play(url);
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.play();
            }
        });
    }

    @JavascriptInterface
    public void pause() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Releases without replacing mPlayer; JSBridgeTest shows a later play on the same
                // bridge still delivers player events.
                mPlayer.release();
            }
        });
    }

    @JavascriptInterface
    public void seek(final double seconds) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.setPosition(seconds);
            }
        });
    }

    @JavascriptInterface
    public boolean isPlaying() {
        // The getters below run on the calling thread, unlike the posted commands. JSBridgeTest
        // reads whole seconds: a 60000 ms clip gives 60, and seek(12.5) reads back as 12.
        return mPlayer.isPlaying();
    }

    @JavascriptInterface
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @JavascriptInterface
    public long getDuration() {
        return mPlayer.getDuration();
    }

    @JavascriptInterface
    public String getDecoders() {
        // A JSON array of decoder names; JSBridgeTest expects
        // ["hardware","hardware_plus","software"].
        return AbstractPlayer.getDecodersJSON();
    }

    @Override
    public void onEvent(AbstractPlayer player, String event, Object... options) {
        // Two slots are prepended, so an error with options {1, 0} becomes {"player", "error", 1,
        // 0} and the page receives trigger("player", "error", 1, 0). The array is built before
        // posting because the web view is only touched on the UI thread.
        final Object[] params = new Object[options.length + 2];
        params[0] = "player";
        params[1] = event;
        System.arraycopy(options, 0, params, 2, options.length);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.jsDocumentTrigger(params);
            }
        });
    }

    // Video window

    @JavascriptInterface
    public void resize(final int left, final int top, final int width, final int height, final int aspect) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPlayer.resize(left, top, width, height, aspect);
            }
        });
    }

    @JavascriptInterface
    public String getPosition() {
        // JSON of the box last passed to resize, not the fitted size.
        return mPlayer.getPositionJSON();
    }

    // Settings

    @JavascriptInterface
    public String getSetting(String key, String def) {
        return Preference.getSetting(key, def);
    }

    @JavascriptInterface
    public void setSetting(String key, String value) {
        Preference.setSetting(key, value);
    }

    @JavascriptInterface
    public void setOrientation(final String value) {
        // Stored before it is applied, so the same orientation is also applied at the next launch.
        Preference.setSetting("orientation", value);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.setOrientation(value);
            }
        });
    }

    // Files

    @JavascriptInterface
    public String getRootList() {
        return Files.getRootList();
    }

    @JavascriptInterface
    public String getFilesList(String uri) {
        return Files.getFilesList(uri);
    }

    // Logs

    @JavascriptInterface
    public void sendLogs(final String params) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logcat.send(mActivity, params);
            }
        });
    }

    // Page requests

    @JavascriptInterface
    public void makeRequest(String url, String id) {
        // Returns at once. AsyncClient later calls onResponse with the same id, which lets the
        // page tell concurrent requests apart.
        AsyncClient.makeRequest(url, id, this);
    }

    @Override
    public void onResponse(final String id, final String response) {
        // Posted before touching the web view. JSBridgeTest shows that a failing request still
        // reaches the page, with an empty response.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.jsDocumentTrigger("response", id, response);
            }
        });
    }
}
