// Stand-in for the LibVLC Android API that VLCPlayer calls; it decodes nothing. See README.md.
package org.videolan.libvlc;

import android.view.Surface;

/**
 * Keeps the media list, the playing state and the time, and reports state changes through
 * EventHandler. The decoder options are accepted and have nothing to act on.
 */
public class LibVLC {
    private static LibVLC sInstance;

    private MediaList mMediaList;
    private boolean mPlaying = false;
    private long mTime = 0;

    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (sInstance == null) {
            sInstance = new LibVLC();
        }
        return sInstance;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
    }

    public void detachSurface() {
    }

    public void setHardwareAcceleration(int hardwareAcceleration) {
    }

    public void setSubtitlesEncoding(String subtitlesEncoding) {
    }

    public void setTimeStretching(boolean timeStretching) {
    }

    public void setFrameSkip(boolean frameSkip) {
    }

    public void setChroma(String chroma) {
    }

    public void setVerboseMode(boolean verboseMode) {
    }

    public void setDeblocking(int deblocking) {
    }

    public void setNetworkCaching(int networkCaching) {
    }

    public void setAout(int aout) {
    }

    public void setMediaList(MediaList mediaList) {
        mMediaList = mediaList;
    }

    public MediaList getMediaList() {
        return mMediaList;
    }

    public void playIndex(int position) {
        mTime = 0;
        play();
    }

    public void play() {
        if (mMediaList != null && !mMediaList.mItems.isEmpty()) {
            mPlaying = true;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
        }
    }

    public void pause() {
        if (mPlaying) {
            mPlaying = false;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
        }
    }

    public void stop() {
        mPlaying = false;
        mTime = 0;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getTime() {
        return mTime;
    }

    /** The stand-in reads no media, so the length is unknown: 0. */
    public long getLength() {
        return 0;
    }

    public void setTime(long time) {
        mTime = time;
    }
}
