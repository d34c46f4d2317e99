/*
 * Drives JSBridge as the page would, calling its methods on the test thread and then running the
 * main looper with idle() so the posted UI work has happened before each assertion. Playback runs
 * on ShadowMediaPlayer with media info or exceptions registered per URL. Page notifications are
 * checked through the last URL loaded into the middleware WebView, which carries the jQuery
 * trigger. Work that finishes on background threads is awaited by polling with waitFor. Activity
 * launch, bridge lookup and lastUrl come from MainActivityTest.
 */
package com.welriza.plugin;

import static com.welriza.plugin.MainActivityTest.bridge;
import static com.welriza.plugin.MainActivityTest.launch;
import static com.welriza.plugin.MainActivityTest.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.welriza.plugin.players.AbstractPlayer;
import com.welriza.plugin.players.VLCPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
    /**
     * Tests that play MEDIA register 60000 ms of media info for it; BROKEN is registered to throw
     * an IOException.
     */
    static final String MEDIA = "http://media.example/live.ts";
    static final String BROKEN = "http://media.example/gone.ts";

    static void idle() {
        // Needed after each bridge command, because the bridge only posts its work with
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times, 50 ms apart (about 20 s), idling the main looper each round so
        // results posted from background threads are delivered. The final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AbstractPlayer player(JSBridge bridge) throws Exception {
        // Reads the private field to see which player instance and decoder the bridge currently
        // holds.
        java.lang.reflect.Field field = JSBridge.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (AbstractPlayer) field.get(bridge);
    }

    private static String event(String... args) {
        // event("player", "pause") yields javascript: (function() {$(document).trigger("player",
        // "pause");})(); with every argument quoted. Numeric arguments appear unquoted, so the
        // error assertion spells its string out.
        return "javascript: (function() {$(document).trigger(\"" + String.join("\", \"", args) + "\");})();";
    }

    @Test
    public void pagePlaysPausesSeeksAndStopsWithEvents() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = launch().get();
        JSBridge bridge = bridge(activity);

        bridge.play(MEDIA);
        idle();
        assertTrue(bridge.isPlaying());
        assertEquals(60, bridge.getDuration());
        assertEquals(event("player", "prepared"), lastUrl(activity, R.id.middleware_view));

        bridge.seek(12.5);
        idle();
        // 12.5 s reads back as 12, a whole second.
        assertEquals(12, bridge.getCurrentPosition());
        assertEquals(event("player", "seek_complete"), lastUrl(activity, R.id.middleware_view));

        bridge.pause();
        idle();
        assertFalse(bridge.isPlaying());
        assertEquals(event("player", "pause"), lastUrl(activity, R.id.middleware_view));
        assertEquals(12, bridge.getCurrentPosition());
        assertEquals(60, bridge.getDuration());
        bridge.resume();
        idle();
        assertTrue(bridge.isPlaying());
        assertEquals(event("player", "resume"), lastUrl(activity, R.id.middleware_view));

        bridge.stop();
        idle();
        assertFalse(bridge.isPlaying());

        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
        bridge.play(BROKEN);
        idle();
        // The load exception reaches the page as an error event with the numbers 1 and 0 unquoted.
        assertEquals("javascript: (function() {$(document).trigger(\"player\", \"error\", 1, 0);})();",
                lastUrl(activity, R.id.middleware_view));
    }

    @Test
    public void chosenDecoderReplacesAndReleasesLastPlayer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity activity = launch().get();
        JSBridge bridge = bridge(activity);
        assertEquals("[\"hardware\",\"hardware_plus\",\"software\"]", bridge.getDecoders());
        // Set before the first play; the replacement player must still report this box.
        bridge.resize(10, 20, 640, 360, 1);
        bridge.play(MEDIA);
        idle();
        AbstractPlayer hardware = player(bridge);
        assertTrue(hardware.isPlaying());

        // The setting alone changes nothing; the next play creates the software player and
        // releases the hardware one.
        bridge.setSetting("decoder", "software");
        bridge.play(MEDIA);
        idle();
        AbstractPlayer software = player(bridge);
        assertNotSame(hardware, software);
        assertEquals("software", software.getDecoder());
        assertFalse(hardware.isPlaying());
        assertTrue(bridge.isPlaying());
        assertEquals(event("player", "playing"), lastUrl(activity, R.id.middleware_view));
        assertEquals("{\"top\":20,\"left\":10,\"width\":640,\"height\":360,\"aspect\":1}", bridge.getPosition());
        // Both posts run in order on one idle, so the position is read after the seek and the
        // pause.
        bridge.seek(30);
        bridge.pause();
        idle();
        assertEquals(30, bridge.getCurrentPosition());

        bridge.setSetting("decoder", "hardware_plus");
        bridge.play(MEDIA);
        idle();
        assertEquals("hardware_plus", player(bridge).getDecoder());
        assertTrue(bridge.isPlaying());
    }

    @Test
    public void resizeFitsOrFillsTheVideoWindow() throws Exception {
        MainActivity activity = launch().get();
        JSBridge bridge = bridge(activity);
        bridge.setSetting("decoder", "software");
        bridge.play(MEDIA);
        idle();
        // What LibVLC reports once it has decoded a 16:9 frame.
        ((VLCPlayer) player(bridge)).setSurfaceSize(1920, 1080, 1920, 1080, 1, 1);
        idle();
        SurfaceView video = activity.findViewById(R.id.video_view);

        // Aspect 0 fits the 16:9 frame in the box: width 1000, height 1000*1080/1920 = 562 (562.5
        // truncated), centred with top margin 50 + (1000-562)/2 = 269.
        bridge.resize(100, 50, 1000, 1000, 0);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(100, params.leftMargin);
        assertEquals(50 + (1000 - 562) / 2, params.topMargin);
        assertEquals(1000, params.width);
        assertEquals(562, params.height);
        // Reports the requested box, not the fitted size.
        assertEquals("{\"top\":50,\"left\":100,\"width\":1000,\"height\":1000,\"aspect\":0}", bridge.getPosition());

        // Aspect 1 fills the box: the view gets the full 1000 height at top 50.
        bridge.resize(100, 50, 1000, 1000, 1);
        idle();
        params = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(50, params.topMargin);
        assertEquals(1000, params.height);
    }

    @Test
    public void settingsAreStoredAndOrientationAppliedNowAndAtNextLaunch() {
        MainActivity activity = launch().get();
        JSBridge bridge = bridge(activity);
        // The default comes back for a key that was never stored.
        assertEquals("none", bridge.getSetting("autostart", "none"));

        bridge.setSetting("autostart", "1");
        assertEquals("1", bridge.getSetting("autostart", "0"));
        // Preference.getAutostart reads the same store and treats "1" as on.
        assertTrue(com.welriza.plugin.utils.Preference.getAutostart(activity));

        bridge.setOrientation("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A fresh launch picks up the stored orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launch().get().getRequestedOrientation());
    }

    @Test
    public void fileBrowserListsStoragesAndFolders() throws Exception {
        // Storage must report mounted for the root list to include it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Movies").mkdirs();
        Files.write(new File(root, "Movies/clip.ts").toPath(), new byte[]{1, 2, 3});
        new File(root, "Movies/Series").mkdir();
        JSBridge bridge = bridge(launch().get());

        String rootUri = Uri.fromFile(root).toString();
        assertTrue(bridge.getRootList().startsWith("[{\"name\":\"Internal SD card\",\"uri\":\"" + rootUri + "\",\"size\":0,\"folder\":true,\"type\":\"sdcard\"}"));
        String list = bridge.getFilesList(rootUri + "/Movies");
        assertTrue(list, list.contains("{\"name\":\"clip.ts\",\"uri\":\"" + rootUri + "/Movies/clip.ts\",\"size\":3,\"folder\":false,\"type\":\"file\"}"));
        assertTrue(list, list.contains("{\"name\":\"Series\",\"uri\":\"" + rootUri + "/Movies/Series\",\"size\":0,\"folder\":true,\"type\":\"folder\"}"));
        // Listing a file rather than a folder yields an empty array.
        assertEquals("[]", bridge.getFilesList(rootUri + "/Movies/clip.ts"));
    }

    @Test
    public void sendLogsWritesReportAndOpensMailChooser() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity).sendLogs("account=42");

        // The chooser appears only after the report has been written, so the test polls instead of
        // idling once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Addition params: account=42"));
        File report = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(report.toPath()));
        // Transcript format from Utils.executeShell: a "$ command" line followed by its output.
        assertTrue(text, text.startsWith("$ cat /proc/version\nLinux version"));
        assertTrue(text.contains("$ logcat -v time -d\n"));
    }

    @Test
    public void sendLogsShowsToastWhenNoReportCanBeWritten() throws Exception {
        File notAFolder = File.createTempFile("storage", ".file");
        // With a regular file as the external storage directory, the report can't be created, so a
        // toast must appear and no activity may start.
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
        MainActivity activity = launch().get();
        bridge(activity).sendLogs("");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cannot send logs", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestResultReachesPageTaggedWithId() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/channels", exchange -> {
            byte[] body = "[\"news\"]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = launch().get();
            JSBridge bridge = bridge(activity);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            bridge.makeRequest(base + "/channels", "r1");
            // The body is quoted inside the trigger, so its own quotes are escaped.
            String ok = "javascript: (function() {$(document).trigger(\"response\", \"r1\", \"[\\\"news\\\"]\");})();";
            waitFor(() -> ok.equals(lastUrl(activity, R.id.middleware_view)));

            bridge.makeRequest(base + "/broken", "r2");
            // The failed request reaches the page tagged r2 with an empty response.
            waitFor(() -> event("response", "r2", "").equals(lastUrl(activity, R.id.middleware_view)));
        } finally {
            server.stop(0);
        }
    }
}
