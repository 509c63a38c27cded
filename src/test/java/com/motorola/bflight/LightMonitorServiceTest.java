/*
 * Starts LightMonitorService with the same intent BackFlipLight sends and checks each way the
 * service switches the light off and stops itself. The @Before hook writes "100", so every service
 * starts with the light on. led and setLed come from BackFlipLightTest and use the same file. Each
 * trigger (screen off, camera button, keypad opening and the timer task) is expected to write "0"
 * and call stopSelf.
 */
package com.motorola.bflight;

import static com.motorola.bflight.BackFlipLightTest.led;
import static com.motorola.bflight.BackFlipLightTest.setLed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Runs the monitor service's jobs in Robolectric; needs the LED stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LightMonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LightMonitorService> controller;

    @Before
    public void lightLeftOn() throws Exception {
        setLed("100");
    }

    /** Starts the service with the intent that BackFlipLight hands over. */
    private LightMonitorService start() {
        // Runs create and then startCommand with flags 0 and start id 1, and keeps the controller
        // in a field so a test can destroy the service later.
        controller = Robolectric.buildService(LightMonitorService.class, new Intent(app, LightMonitorService.class))
                .create().startCommand(0, 1);
        return controller.get();
    }

    private static void assertTurnedOffAndStopped(LightMonitorService service) throws Exception {
        assertEquals("0", led());
        // isStoppedBySelf only records that stopSelf was called, so the service is not destroyed
        // until a test destroys it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void monitorHoldsLockAndNotificationUntilScreenOff() throws Exception {
        LightMonitorService service = start();
        // Assumes the service created the newest wake lock when it started.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.stat_light_on, notification.icon);
        assertEquals(app.getString(R.string.notif_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.notif_message), shadowOf(notification).getContentText().toString());
        // Sending the notification's content intent has to open the activity, so tapping the
        // notification brings the user back.
        notification.contentIntent.send();
        assertEquals(new ComponentName(app, BackFlipLight.class), shadowOf(app).getNextStartedActivity().getComponent());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTurnedOffAndStopped(service);

        // The notification is removed and the lock released only on destroy, which is why those
        // checks come after this call.
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(0));
        assertFalse(lock.isHeld());
    }

    @Test
    public void cameraButtonKeypadOpeningAndTimerTurnLightOff() throws Exception {
        LightMonitorService camera = start();
        app.sendBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
        ShadowLooper.idleMainLooper();
        assertTurnedOffAndStopped(camera);

        setLed("100");
        LightMonitorService keypad = start();
        // Changes the configuration object in place; hiding the keypad leaves the light lit, and
        // only opening it makes the service stop.
        Configuration config = keypad.getResources().getConfiguration();
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        keypad.onConfigurationChanged(config);
        assertEquals("100", led());
        assertFalse(shadowOf(keypad).isStoppedBySelf());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        keypad.onConfigurationChanged(config);
        assertTurnedOffAndStopped(keypad);

        setLed("100");
        LightMonitorService timer = start();
        // Runs the inner timer task directly, so the test checks the timeout path without waiting
        // for a real timer.
        timer.new LightTimerTask().run();
        assertTurnedOffAndStopped(timer);
    }
}
