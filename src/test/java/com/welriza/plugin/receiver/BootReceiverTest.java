/*
 * Covers the boot path: a BOOT_COMPLETED broadcast must make the receiver start StartService, and
 * the service must launch MainActivity only when the autostart preference is on. The helper sends
 * the broadcast, runs the main looper so the receiver handles it, and takes the recorded service
 * intent. It then drives StartService through create and one start command itself. Either way the
 * service must stop itself.
 */
package com.welriza.plugin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welriza.plugin.MainActivity;
import com.welriza.plugin.service.StartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** Sends BOOT_COMPLETED and runs the service that the receiver starts. */
    private static ServiceController<StartService> boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services instead of running them, so the test builds and
        // drives the service from the recorded intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(StartService.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1; the service passes that id to stopSelf.
        return Robolectric.buildService(StartService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void autostartOnLaunchesMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // "1" turns autostart on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("autostart", "1").commit();

        ServiceController<StartService> service = boot(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Required for an activity started from a service.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The service stops itself even after launching the activity.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void autostartOffDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();

        // No autostart value is stored here, so autostart counts as off.
        ServiceController<StartService> service = boot(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
