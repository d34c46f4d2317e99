/*
 * Base for video players that draw into a SurfaceView inside a FrameLayout. The static init
 * factory picks a subclass by decoder name and reuses the previous player when its decoder already
 * matches. Each player keeps a target rectangle with an aspect mode, plus the decoded video size;
 * subclasses store the size and call updateVideoSize, and updateVideoAspect turns both into the
 * surface's margins and size. The rectangle can also be set from JSON through a shared Gson
 * instance.
 */
package com.welriza.plugin.players;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public abstract class AbstractPlayer {
    public static final String TAG = "TBPlayer/";
    private static final Gson GSON = new Gson();
    private final String mPlayerName;
    protected Activity mActivity;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected OnEventListener mOnEventListener;
    protected Position mPosition;
    protected int mVideoWidth;
    protected int mVideoHeight;

    public String getPlayerName() {
        return mPlayerName;
    }

    /**
     * These are the names that init recognizes.
     */
    public static String getDecodersJSON() {
        String[] list = {"hardware", "hardware_plus", "software"};
        return GSON.toJson(list);
    }

    public static AbstractPlayer init(Activity activity, String playerName, SurfaceView surfaceView, OnEventListener listener) {
        return init(activity, playerName, null, surfaceView, listener);
    }

    /**
     * playerName must not be null whenever a new player is needed. Names other than software and
     * hardware_plus build an HWPlayer, whose decoder is "hardware", so only that exact name lets
     * an HWPlayer be reused.
     */
    public static AbstractPlayer init(Activity activity, String playerName, AbstractPlayer last, SurfaceView surfaceView, OnEventListener listener) {
        AbstractPlayer result = last;
        if (result == null || !result.getDecoder().equals(playerName)) {
            if (playerName.equals("software")) {
                result = new VLCPlayer(activity, surfaceView, listener, false);
            } else if (playerName.equals("hardware_plus")) {
                result = new VLCPlayer(activity, surfaceView, listener, true);
            } else {
                result = new HWPlayer(activity, surfaceView, listener);
            }
        }
        return result;
    }

    /**
     * mActivity must be set before getDefaultPosition, which reads the display through it. The
     * player starts with the full display, fill mode and a video size of 0, meaning unknown.
     */
    protected AbstractPlayer(Activity activity, String playerName, SurfaceView surfaceView, OnEventListener listener) {
        mActivity = activity;
        mPlayerName = playerName;
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mOnEventListener = listener;
        mPosition = getDefaultPosition();
        mVideoWidth = mVideoHeight = 0;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void updateVideoAspect() {
        // The parameters are cast to FrameLayout's type, so the surface must sit in a FrameLayout.
        // With an unknown video size, the surface simply fills the rectangle.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        if ((mVideoHeight != 0) && (mVideoWidth != 0)) {
            // BEST_FIT example: a 1920x1080 rectangle and 640x480 video give ratios 0.5625 and
            // 0.75, so the else branch gives width 1080/0.75 = 1440 and left margin (1920-1440)/2
            // = 240. An aspect value other than the two constants leaves the parameters unchanged.
            switch (mPosition.aspect) {
                case VideoAspect.BEST_FIT:
                    float screenDisplayRatio = (float) mPosition.height / (float) mPosition.width;
                    float videoDisplayRatio = (float) mVideoHeight / (float) mVideoWidth;

                    // A rectangle taller than the video keeps the full width and centres
                    // vertically: a 1080x1920 rectangle with 1920x1080 video gives height 607 and
                    // top margin (1920-607)/2 = 656.
                    if (screenDisplayRatio > videoDisplayRatio) {
                        int height = (int) (mPosition.width * videoDisplayRatio);
                        params.topMargin = mPosition.top + (mPosition.height - height) / 2;
                        params.height = height;
                        params.width = mPosition.width;
                        params.leftMargin = mPosition.left;
                    } else {
                        int width = (int) (mPosition.height / videoDisplayRatio);
                        params.leftMargin = mPosition.left + (mPosition.width - width) / 2;
                        params.width = width;
                        params.height = mPosition.height;
                        params.topMargin = mPosition.top;
                    }
                    break;
                case VideoAspect.FILL:
                    params.leftMargin = mPosition.left;
                    params.width = mPosition.width;
                    params.height = mPosition.height;
                    params.topMargin = mPosition.top;
                    break;
            }
        } else {
            params.leftMargin = mPosition.left;
            params.width = mPosition.width;
            params.height = mPosition.height;
            params.topMargin = mPosition.top;
        }
        Log.d(TAG, String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)",
                params.leftMargin, params.topMargin, params.width, params.height, mVideoWidth, mVideoHeight));
        mSurfaceView.requestLayout();
        mSurfaceView.invalidate();
    }

    public void resize(int left, int top, int width, int height, int aspect) {
        mPosition.aspect = aspect;
        resize(left, top, width, height);
    }

    /**
     * Changes the current Position in place, then recomputes the layout.
     */
    public void resize(int left, int top, int width, int height) {
        mPosition.left = left;
        mPosition.top = top;
        mPosition.width = width;
        mPosition.height = height;
        updateVideoAspect();
    }

    /**
     * Malformed JSON is printed and ignored, and the current rectangle is kept.
     */
    public void setPosition(String json) {
        try {
            Position position = GSON.fromJson(json, Position.class);
            setPosition(position);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the given object itself rather than a copy, so later changes made through getPosition
     * or by the caller take effect at the next layout update.
     */
    public void setPosition(Position position) {
        mPosition = position;
        updateVideoAspect();
    }

    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }

    public Position getPosition() {
        return mPosition;
    }

    /**
     * The surface buffer is fixed to the video size only when both sides are positive. The layout
     * is recomputed in every case.
     */
    public void updateVideoSize() {
        if (mSurfaceView.getHolder() != null && mVideoWidth >0 && mVideoHeight >0)
            mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        updateVideoAspect();
    }

    /**
     * On KitKat and later, the real size includes the system bars; before that, the usable size is
     * used.
     */
    private Position getDefaultPosition() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(outSize);
        } else {
            display.getSize(outSize);
        }

        Position position = new Position();
        position.top = 0;
        position.left = 0;
        position.height = outSize.y;
        position.width = outSize.x;
        position.aspect = VideoAspect.FILL;

        return position;
    }

    abstract public void play(String url);

    abstract public void play();

    abstract public void pause();

    abstract public void release();

    abstract public boolean isPlaying();

    abstract public String getDecoder();

    abstract public long getCurrentPosition();

    abstract public long getDuration();

    /**
     * Seeks to a time in seconds, unlike the other setPosition overloads, which set the on-screen
     * rectangle.
     */
    abstract public void setPosition(double seconds);

    /**
     * On-screen rectangle in pixels plus an aspect mode from VideoAspect. It is also the JSON
     * shape read by setPosition and written by getPositionJSON.
     */
    public static class Position {
        public int top;
        public int left;
        public int width;
        public int height;
        public int aspect;
    }

    public static class VideoAspect {
        public static final int BEST_FIT = 0;
        public static final int FILL = 1;
    }
}
