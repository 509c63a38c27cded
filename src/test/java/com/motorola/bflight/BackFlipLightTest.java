/*
 * Runs the BackFlipLight activity through its lifecycle in Robolectric and checks what it does to
 * the flashlight brightness file, the wake lock, its two dialogs and the monitor service. Before
 * each test the @Before hook writes "0" to the file. The helpers start the activity from its
 * launch intent, change the hardware keypad setting, click licence buttons and read the first-use
 * preference. startReady follows the usual order: start, hide the keypad, then agree. led and
 * setLed are static so LightMonitorServiceTest reads and writes the same path with the same "0"
 * and "100" strings.
 */
package com.motorola.bflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ImageButton;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** Runs the activity's jobs in Robolectric; needs the LED stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BackFlipLightTest {
    /**
     * The tests treat this file's text as the light state and compare exact strings: "100" means
     * lit and "0" means off.
     */
    static final Path LED = Paths.get("/sys/class/leds/flashlight/brightness");
    /**
     * Both ids must match the ids the activity gives its dialogs, because getDialogById finds a
     * dialog only by its id.
     */
    private static final int DLG_LICENSE = 0;
    private static final int DLG_KEYPAD = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole file with no trimming, so any trailing newline the app writes would make the
     * "0" and "100" equality checks fail.
     */
    static String led() throws Exception {
        return new String(Files.readAllBytes(LED), StandardCharsets.US_ASCII);
    }

    /**
     * Files.write truncates before writing, so writing "0" over "100" leaves exactly "0" and not
     * "000".
     */
    static void setLed(String value) throws Exception {
        Files.write(LED, value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Resetting before every test stops a light left lit by an earlier test from changing what
     * later tests see.
     */
    @Before
    public void ledOff() throws Exception {
        setLed("0");
    }

    /** Starts the activity the way the launcher does. */
    private ActivityController<BackFlipLight> start() {
        // Going through the package's launcher intent makes the test fail with this message if the
        // manifest has no launcher activity; setup() then runs create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        return Robolectric.buildActivity(BackFlipLight.class, launch).setup();
    }

    private static void keypad(ActivityController<BackFlipLight> controller, int hidden) {
        // Copies the current configuration so that hardKeyboardHidden is the only value that
        // changes when it is delivered.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.hardKeyboardHidden = hidden;
        controller.configurationChange(config);
    }

    private static Dialog dialog(BackFlipLight activity, int id) {
        // Returns null when no dialog with that id exists or it has been removed, and the keypad
        // tests depend on that null.
        return shadowOf(activity).getDialogById(id);
    }

    private static void answerLicence(BackFlipLight activity, int button) {
        ((AlertDialog) dialog(activity, DLG_LICENSE)).getButton(button).performClick();
        // Runs the work the click handler posted, such as dismissing, finishing or saving
        // preferences, before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static void agree(BackFlipLight activity) {
        answerLicence(activity, AlertDialog.BUTTON_POSITIVE);
    }

    private boolean firstUse() {
        // The default of true means a missing value counts as first use, so agreeing has to store
        // false under "IsDebut".
        return app.getSharedPreferences("BFLightPrefs", Context.MODE_PRIVATE).getBoolean("IsDebut", true);
    }

    /** Starts, closes the keypad and agrees to the licence, as a user does. */
    private ActivityController<BackFlipLight> startReady() {
        ActivityController<BackFlipLight> controller = start();
        // The keypad is hidden before agreeing so that no keypad warning appears once the licence
        // closes.
        keypad(controller, Configuration.HARDKEYBOARDHIDDEN_YES);
        agree(controller.get());
        return controller;
    }

    private static void press(BackFlipLight activity) {
        activity.findViewById(R.id.android_button).performClick();
    }

    private static void assertShows(BackFlipLight activity, int drawable, int hint) {
        ImageButton button = activity.findViewById(R.id.android_button);
        // getCreatedFromResId shows which drawable resource the button was given, for example
        // R.drawable.on after the light is switched on.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(hint), ((TextView) activity.findViewById(R.id.light_set_hint)).getText().toString());
    }

    private static boolean lockHeld() {
        // Checks only the newest wake lock, so these tests assume the activity created the most
        // recent one.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void startOpensMainScreenUnderLicence() {
        BackFlipLight activity = start().get();
        assertShows(activity, R.drawable.off, R.string.set_light_on);
        AlertDialog licence = (AlertDialog) dialog(activity, DLG_LICENSE);
        assertTrue(licence.isShowing());
        assertEquals(activity.getString(R.string.EndUserLicenseTitle), shadowOf(licence).getTitle().toString());
        assertEquals(activity.getString(R.string.EndUserLicenseBody),
                ((TextView) licence.findViewById(R.id.eula_content)).getText().toString());
        assertEquals(activity.getString(R.string.EndUserLicense_iAgree),
                licence.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.EndUserLicense_iDontAgree),
                licence.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void agreeingIsStoredAndNotAskedAgain() {
        startReady();
        assertFalse(firstUse());
        // A second launch in the same test shares the stored preference, so no licence dialog is
        // created.
        assertNull(dialog(start().get(), DLG_LICENSE));
    }

    @Test
    public void refusingOrBackingOutOfLicenceCloses() {
        BackFlipLight refused = start().get();
        answerLicence(refused, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        BackFlipLight backed = start().get();
        // Backing out of the licence acts like refusing: the activity finishes and the first-use
        // flag stays true.
        dialog(backed, DLG_LICENSE).onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(backed.isFinishing());
        assertTrue(firstUse());
    }

    @Test
    public void keypadGuardAfterAgreeingAndOnChange() throws Exception {
        ActivityController<BackFlipLight> controller = start();
        BackFlipLight activity = controller.get();
        agree(activity);
        // The unchanged configuration counts as keypad open, so the keypad dialog shows as soon as
        // the licence is accepted.
        assertTrue(dialog(activity, DLG_KEYPAD).isShowing());

        keypad(controller, Configuration.HARDKEYBOARDHIDDEN_YES);
        // Hiding the keypad removes the dialog entirely, not just hides it, which is why null is
        // expected here.
        assertNull(dialog(activity, DLG_KEYPAD));
        assertFalse(activity.isFinishing());

        press(activity);
        assertEquals("100", led());
        // Opening the keypad while the light is lit writes "0" and releases the lock before the
        // warning appears.
        keypad(controller, Configuration.HARDKEYBOARDHIDDEN_NO);
        assertEquals("0", led());
        assertFalse(lockHeld());
        Dialog warning = dialog(activity, DLG_KEYPAD);
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.close_keypad_warning),
                ((TextView) warning.findViewById(R.id.warning_text)).getText().toString());

        warning.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keypadOpenAtResumeTurnsLightOff() throws Exception {
        // The first launch only stores agreement; the second launch, with the file set to "100"
        // and the keypad open, has to write "0" when it resumes.
        agree(start().get());
        setLed("100");
        BackFlipLight activity = start().get();
        assertEquals("0", led());
        assertTrue(dialog(activity, DLG_KEYPAD).isShowing());
    }

    @Test
    public void buttonSwitchesLight() throws Exception {
        BackFlipLight activity = startReady().get();
        press(activity);
        assertEquals("100", led());
        assertShows(activity, R.drawable.on, R.string.set_light_off);
        assertTrue(lockHeld());

        press(activity);
        assertEquals("0", led());
        assertShows(activity, R.drawable.off, R.string.set_light_on);
        assertFalse(lockHeld());
    }

    @Test
    public void resumeShowsDriverState() throws Exception {
        ActivityController<BackFlipLight> controller = startReady();
        controller.pause().stop();
        // The file changes while the activity is stopped, so on resume the activity must read the
        // light state from the driver file, not from its own memory.
        setLed("100");
        controller.restart().start().resume();
        assertShows(controller.get(), R.drawable.on, R.string.set_light_off);
        assertTrue(lockHeld());
    }

    @Test
    public void screenOffTurnsLightOff() throws Exception {
        BackFlipLight activity = startReady().get();
        press(activity);
        // The broadcast reaches the receiver only after the looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("0", led());
        assertFalse(lockHeld());
    }

    @Test
    public void leavingLitHandsOverToMonitorAndReturningStopsIt() {
        ActivityController<BackFlipLight> controller = startReady();
        press(controller.get());
        // Empties the record of stopped services so that the check after resuming sees only the
        // stop caused by returning.
        while (shadowOf(app).getNextStoppedService() != null) { }
        controller.pause().stop();
        ComponentName monitor = new ComponentName(app, LightMonitorService.class);
        // Leaving with the light on starts the monitor service and releases the activity's own
        // lock, so the service takes over keeping the light on.
        assertEquals(monitor, shadowOf(app).getNextStartedService().getComponent());
        assertFalse(lockHeld());

        controller.restart().start().resume();
        assertEquals(monitor, shadowOf(app).getNextStoppedService().getComponent());
    }
}
