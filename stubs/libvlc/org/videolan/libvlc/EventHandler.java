// Stand-in for the LibVLC Android API that VLCPlayer calls; it decodes nothing. See README.md.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each player state change to every added Handler: a Message whose data holds int "event".
 */
public class EventHandler {
    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerPaused = 261;
    public static final int MediaPlayerStopped = 262;

    private static final EventHandler INSTANCE = new EventHandler();
    private final List<Handler> mHandlers = new ArrayList<>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        mHandlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    synchronized void callback(int event) {
        for (Handler handler : mHandlers) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            Message message = Message.obtain();
            message.setData(data);
            handler.sendMessage(message);
        }
    }
}
