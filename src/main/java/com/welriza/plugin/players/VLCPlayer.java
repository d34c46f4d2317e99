/*
 * Plays one URL through LibVLC on a SurfaceView and reports playback state to the listener as
 * short strings such as "playing", "paused" and "end_reached". play(url) releases any earlier
 * engine, builds and configures a new LibVLC instance, registers mEventHandler for engine events
 * and starts a one-item media list. release() removes that registration, stops the engine and sets
 * mLibVLC to null. The surface callbacks attach or detach the surface only while an engine exists.
 * setSurfaceSize stores the video size and posts to mVLCHandler, so updateVideoSize runs on the
 * handler's thread; isPlaying, position and duration give false or 0 once mLibVLC is null.
 */
package com.welriza.plugin.players;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.vlc.Util;

import static org.videolan.libvlc.EventHandler.MediaPlayerPaused;
import static org.videolan.libvlc.EventHandler.MediaPlayerPlaying;
import static org.videolan.libvlc.EventHandler.MediaPlayerStopped;

public class VLCPlayer extends AbstractPlayer implements IVideoPlayer {

    private static final String PLAYER_NAME = "android-vlc";
    private static final String TAG = "TBPlayer/" + PLAYER_NAME;
    /**
     * Message code that mVLCHandler uses to ask for the video size to be applied; it is the only
     * code VLCHandler acts on.
     */
    private static final int SURFACE_SIZE = 0;

    /**
     * Null until play(url) creates an engine and again after release(); every member that calls
     * into the engine checks it first, directly or through isPlaying().
     */
    private LibVLC mLibVLC = null;

    /**
     * Both handlers use the Looper of the thread that constructs this player, so their messages
     * are handled on that thread.
     */
    private final Handler mEventHandler = new EventHandler();
    private final Handler mVLCHandler = new VLCHandler();
    /**
     * Fixed at construction; play(url) reads it to configure each new engine, and getDecoder()
     * reads it too.
     */
    private final boolean mHardwareAcceleration;

    public VLCPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, boolean isHardwareAccelerated) {
        super(activity, PLAYER_NAME, surfaceView, listener);

        mHardwareAcceleration = isHardwareAccelerated;

        // The callback is registered once here, before any engine exists, so each callback must
        // cope with mLibVLC being null, and before play(url) it only logs.
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                    Log.d(TAG, String.format("surfaceChanged (format %s, %d, %d)", pixelFormat(format), w, h));

                    // Runs on every format or size change, so the surface is attached again each
                    // time it changes while an engine exists.
                    if (mLibVLC != null)
                        mLibVLC.attachSurface(holder.getSurface(), VLCPlayer.this);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                    if (mLibVLC != null)
                        mLibVLC.detachSurface();
                }
            });
        }
    }

    /**
     * Turns a surface format code into a readable name for the log; any code not in the switch is
     * shown as UNKNOWN followed by its number in parentheses.
     */
    private String pixelFormat(int format) {
        String mode;

        switch (format) {
            case PixelFormat.RGBA_8888:
                mode = "RGBA_8888";
                break;
            case PixelFormat.RGBX_8888:
                mode = "RGBX_8888";
                break;
            case PixelFormat.RGB_888:
                mode = "RGB_888";
                break;
            case PixelFormat.RGB_565:
                mode = "RGB_565";
                break;
            case ImageFormat.YV12:
                mode = "YV12";
                break;
            default:
                mode = String.format("UNKNOWN (%d)", format);
                break;
        }

        return mode;
    }

    /**
     * LibVLC calls this with the decoded video geometry; only width and height are kept, and the
     * visible size and sample aspect ratio arguments are ignored.
     */
    @Override
    public void setSurfaceSize(int width,
                               int height,
                               int visible_width,
                               int visible_height,
                               int sar_num,
                               int sar_den) {

        mVideoWidth = width;
        mVideoHeight = height;

        // The size is applied through mVLCHandler rather than inline, so updateVideoSize runs on
        // the handler's thread instead of the caller's thread.
        Message msg = mVLCHandler.obtainMessage(SURFACE_SIZE);
        mVLCHandler.sendMessage(msg);
    }

    @Override
    public void play(String url) {
        try {
            // Each call starts from a fresh engine, so an existing one is first unregistered and
            // stopped.
            if (mLibVLC != null)
                release();

            // If this throws, the catch below leaves mLibVLC null, since any previous instance was
            // already released, and tells the listener.
            mLibVLC = Util.getLibVlcInstance();
            // 1 enables hardware acceleration, 0 disables it
            mLibVLC.setHardwareAcceleration(mHardwareAcceleration ? 1 : 0);
            mLibVLC.setSubtitlesEncoding("");
            mLibVLC.setTimeStretching(false);
            mLibVLC.setFrameSkip(true);
            mLibVLC.setChroma("");
            mLibVLC.setVerboseMode(false);
            mLibVLC.setDeblocking(-1);
            mLibVLC.setNetworkCaching(100);
            mLibVLC.setAout(2);

            // release() always runs before this point when an engine exists, so mEventHandler is
            // registered at most once at a time and events are not delivered twice.
            org.videolan.libvlc.EventHandler.getInstance().addHandler(mEventHandler);

            // Asks for a 32-bit RGBX surface and keeps the screen awake while the surface is
            // shown.
            mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
            mSurfaceHolder.setKeepScreenOn(true);

            // The new list holds only this URL, so index 0 is always the stream that was asked
            // for.
            mLibVLC.setMediaList(new MediaList(mLibVLC));
            mLibVLC.getMediaList().add(new Media(mLibVLC, url));
            mLibVLC.playIndex(0);
        } catch (LibVlcException e) {
            e.printStackTrace();
            // An engine that cannot be created is reported with the same "encountered_error"
            // string that engine errors use, so the listener handles both the same way.
            mOnEventListener.onEvent(this, "encountered_error");
        }
    }

    /**
     * The handler is removed before pause and stop, so events from this engine no longer reach
     * mEventHandler; a second call does nothing because mLibVLC is then null.
     */
    @Override
    public void release() {
        Log.v(TAG, "Release");
        if (mLibVLC != null) {
            Log.v(TAG, "removeHandler");
            org.videolan.libvlc.EventHandler.getInstance().removeHandler(mEventHandler);
            Log.v(TAG, "pause");
            mLibVLC.pause();
            Log.v(TAG, "stop");
            mLibVLC.stop();
            mLibVLC = null;
        }
    }

    /**
     * Resumes the current engine; does nothing before play(url) or after release().
     */
    @Override
    public void play() {
        if (mLibVLC != null)
            mLibVLC.play();
    }

    /**
     * Checking through isPlaying() covers both a null engine and an engine that is not playing.
     */
    @Override
    public void pause() {
        if (isPlaying())
            mLibVLC.pause();
    }

    @Override
    public boolean isPlaying() {
        return mLibVLC != null ? mLibVLC.isPlaying() : false;
    }

    /**
     * Reports the mode chosen at construction, and does not ask LibVLC.
     */
    @Override
    public String getDecoder() {
        return mHardwareAcceleration ? "hardware_plus" : "software" ;
    }

    @Override
    public long getCurrentPosition() {
        // LibVLC time is in milliseconds; this returns whole seconds, for example 90500 ms gives
        // 90. It returns 0 once released.
        return mLibVLC != null ? mLibVLC.getTime() / 1000 : 0;
    }

    @Override
    public long getDuration() {
        // Same scaling and rule as the position: 0 once released.
        return mLibVLC != null ? mLibVLC.getLength() / 1000 : 0;
    }

    @Override
    public void setPosition(double seconds) {
        if (mLibVLC != null) {
            // LibVLC time is in milliseconds, so 12.5 seconds becomes setTime(12500).
            mLibVLC.setTime((long) (1000 * seconds));
        }
    }

    /**
     * Calls updateVideoSize for SURFACE_SIZE messages posted by setSurfaceSize and ignores every
     * other code.
     */
    private class VLCHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SURFACE_SIZE:
                    updateVideoSize();
                    break;
            }
        }
    }

    /**
     * Each engine event arrives as an int in the message Bundle under the key "event"; listed
     * codes map to listener strings, and any other code is only logged as a warning.
     */
    private class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.getData().getInt("event");
            switch (event) {
                // Do nothing
                case 274:
                    break;

                // Applies the video size as playback starts, before the listener is told.
                case MediaPlayerPlaying:
                    updateVideoSize();
                    mOnEventListener.onEvent(VLCPlayer.this, "playing");
                    break;

                case MediaPlayerPaused:
                    mOnEventListener.onEvent(VLCPlayer.this, "paused");
                    break;

                case MediaPlayerStopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    mOnEventListener.onEvent(VLCPlayer.this, "stopped");
                    break;

                case 265:
                    Log.i(TAG, "MediaPlayerEndReached");
                    mOnEventListener.onEvent(VLCPlayer.this, "end_reached");
                    break;

                case 266:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    mOnEventListener.onEvent(VLCPlayer.this, "encountered_error");
                    break;

                // Position changed
                case 268:
                    mOnEventListener.onEvent(VLCPlayer.this, "position_changed");
                    break;

                // The code is logged in hex, so event 300 logs "Unknown event (0x12c)".
                default:
                    Log.w(TAG, String.format("Unknown event (0x%x)", event));
            }
        }
    }
}
