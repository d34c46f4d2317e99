/*
 * Plays a URL with Android's MediaPlayer and reports its callbacks to the OnEventListener as named
 * events. Each play(url) releases the previous player, builds a new one, wires the listeners,
 * binds the surface and prepares asynchronously; playback starts in onPrepared. The isBuffering
 * flag, set from prepareAsync until onPrepared, keeps play(), getCurrentPosition and getDuration
 * from touching a player that is not ready. Completion and errors release the player before the
 * listener hears of them.
 */
package com.welriza.plugin.players;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HWPlayer extends AbstractPlayer {

    private static final String TAG = "TBPlayer/android-hw";
    private static final String PLAYER_NAME = "android-hw";

    private MediaPlayer mMediaPlayer = null;
    private boolean isBuffering = false;

    public HWPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener) {
        super(activity, PLAYER_NAME, surfaceView, listener);
        // These surface callbacks only log. The surface itself is bound to each new MediaPlayer in
        // play(url).
        if (mSurfaceView.getHolder() != null) {
            mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceCreated");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.d(TAG, "surfaceChanged");
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d(TAG, "surfaceDestroyed");
                }
            });
        }
    }

    @Override
    public void play(String mediaUrl) {
        Log.d(TAG, "Play " + mediaUrl);
        try {
            // Releasing first keeps at most one MediaPlayer alive per HWPlayer.
            release();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            // ************
            //  Listeners
            // ************
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Only buffering start, buffering end and first-frame rendering become events.
                    // Other info codes are ignored, and returning false reports the info as
                    // unhandled.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_start");
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            mOnEventListener.onEvent(HWPlayer.this, "buffering_end");
                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            mOnEventListener.onEvent(HWPlayer.this, "rendering_start");
                            break;
                    }
                    return false;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released before "complete" is sent, so isPlaying() is false
                    // and play() does nothing while the listener runs.
                    release();
                    mOnEventListener.onEvent(HWPlayer.this, "complete");
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts as soon as preparation ends, so play(url) needs no separate
                    // play() call. Clearing isBuffering here unblocks resume and the time queries.
                    mMediaPlayer.start();
                    isBuffering = false;
                    mOnEventListener.onEvent(HWPlayer.this, "prepared");
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    release();
                    // The event carries MediaPlayer's what and extra codes as two options.
                    mOnEventListener.onEvent(HWPlayer.this, "error", what, extra);
                    return false;
                }
            });
            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // percent is MediaPlayer's buffered share of the stream, from 0 to 100.
                    mOnEventListener.onEvent(HWPlayer.this, "buffering_update", percent);
                }
            });
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mOnEventListener.onEvent(HWPlayer.this, "seek_complete");
                }
            });
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Storing the size before updateVideoSize lets the surface buffer and the
                    // best-fit layout use the new dimensions. The event carries width first, then
                    // height.
                    mVideoHeight = height;
                    mVideoWidth = width;
                    mOnEventListener.onEvent(HWPlayer.this, "video_size_changed", width, height);
                    updateVideoSize();
                }
            });
            // ***********
            if (mMediaPlayer != null)
                mMediaPlayer.setDisplay(mSurfaceHolder);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mediaUrl);

            isBuffering = true;
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure, such as setDataSource rejecting the URL, is turned into the same
            // error event shape that onError sends, with MEDIA_ERROR_UNKNOWN and extra 0.
            e.printStackTrace();
            release();
            mOnEventListener.onEvent(this, "error", MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void release() {
        Log.v(TAG, "Release");
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void play() {
        // Resumes only a prepared, paused player. Calls made while preparing, while playing or
        // after release are ignored and send no event.
        if (mMediaPlayer != null && !isPlaying() && !isBuffering) {
            mMediaPlayer.start();
            mOnEventListener.onEvent(this, "resume");
        }
    }

    @Override
    public void pause() {
        // Does nothing, and sends no event, unless the player is playing.
        if (isPlaying()) {
            mMediaPlayer.pause();
            mOnEventListener.onEvent(this, "pause");
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public String getDecoder() {
        return "hardware";
    }

    @Override
    public long getCurrentPosition() {
        // Milliseconds are truncated to whole seconds, so 12999 ms gives 12. The result is 0 when
        // there is no player or while preparing.
        return mMediaPlayer != null && !isBuffering ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    @Override
    public long getDuration() {
        // MediaPlayer reports -1 when the duration is unknown, as for live streams, and -1 / 1000
        // is 0 in integer division, so those streams also read as 0.
        return mMediaPlayer != null && !isBuffering ? mMediaPlayer.getDuration() / 1000 : 0;
    }

    @Override
    public void setPosition(double seconds) {
        if (mMediaPlayer != null) {
            try {
                Log.d(TAG, "Seek to " + seconds);
                // A value of 12.5 seconds becomes seekTo(12500). The listener receives
                // "seek_complete" when the seek ends.
                mMediaPlayer.seekTo((int) (seconds * 1000));
            } catch (IllegalStateException e) {
                // seeking in an invalid player state is ignored
            }
        }
    }
}
