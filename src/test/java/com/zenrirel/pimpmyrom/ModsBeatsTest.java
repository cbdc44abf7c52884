/*
 * Drives the Beats screen against the files laid out before each test. The tests cover the saved
 * version choice, the download into external storage, install and uninstall under /system, and the
 * switch that edits build.prop. Each step that needs a reboot must post the "Reboot Required"
 * notification, and tapping that notification leads to RebootActivity. Download and uninstall
 * finish on threads of their own, so those tests wait with idleUntil. Install and the switch run
 * through AsyncTasks, which finish inside click.
 */
package com.zenrirel.pimpmyrom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModsBeatsTest extends PhoneTestBase {

    /**
     * Each of these lines must appear followed by a newline once Beats is switched on.
     */
    private static final String[] AUDIO_LINES = {"### Pimp my Beats© : Audio Properties",
            "htc.audio.swalt.enable=1", "af.resample=52000", "mpq.audio.decode=true"};

    private static File beatsZip() {
        return new File(Environment.getExternalStorageDirectory(), "PimpMyRom/PimpMyBeats/PimpMyBeats.zip");
    }

    /** Puts the package of that version where the download leaves it. */
    private static void downloaded(String version) throws Exception {
        beatsZip().getParentFile().mkdirs();
        // The source files are the ones the download server serves from stubs/www, so installs can
        // run without a download step.
        Files.copy(new File("stubs/www/downloads/PimpMyBeats-" + version + ".zip").toPath(), beatsZip().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static Notification rebootNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The lookup uses the fixed id under which the screen posts its reboot notification; it
        // returns null until that notification exists.
        return shadowOf(manager).getNotification(1337);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pickedVersionIsKeptAndRestored() {
        ModsBeats screen = open(ModsBeats.class);
        // With nothing saved yet, the gb version is the one checked.
        assertEquals(R.id.gb, ((RadioGroup) screen.getView().findViewById(R.id.versionGroup)).getCheckedRadioButtonId());
        click(screen, R.id.ics);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefsBeats", 0).getBoolean("IS_ICS", false));
        // open builds a new MainActivity, so the checked ics button here can only come from
        // SharedPrefsBeats.
        ModsBeats reopened = open(ModsBeats.class);
        assertEquals(R.id.ics, ((RadioGroup) reopened.getView().findViewById(R.id.versionGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void downloadFetchesThePackageOfThePickedVersion() throws Exception {
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.ics);
        click(screen, R.id.downloadButton);
        // The dialog is taken right after the click while the download still runs; its hiding
        // marks the end of the download.
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/downloads/PimpMyBeats-ics.zip").toPath()),
                Files.readAllBytes(beatsZip().toPath()));
    }

    @Test
    public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
        // An empty file at the PimpMyRom path blocks creating the PimpMyBeats folder under it, so
        // the download must fail.
        Files.write(new File(Environment.getExternalStorageDirectory(), "PimpMyRom").toPath(), new byte[0]);
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.downloadButton);
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> windowShows(screen, "Something went wrong. Please try again!"));
        // The progress dialog has to be closed on failure too, not only on success.
        assertFalse(progress.isShowing());
    }

    @Test
    public void installCopiesThePackageIntoSystemAndTurnsBeatsOn() throws Exception {
        downloaded("froyo");
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.installButton);
        // No waiting is needed: AsyncTasks run inside click and their results are delivered when
        // click idles the main looper.
        assertTrue(read("/system/bin/beatsbass").contains("froyo"));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("/system/bin/beatsbass").toPath())));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("/system/app/PimpMyBeats.apk").toPath())));
        // Install removes DSPManager.apk; uninstall must bring it back, as the uninstall test
        // checks.
        assertFalse(new File("/system/app/DSPManager.apk").exists());
        assertTrue(((CompoundButton) screen.getView().findViewById(R.id.toggle)).isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Reboot Required", title(rebootNotification()));
    }

    @Test
    public void installAfterAnotherVersionInstallsTheNewOne() throws Exception {
        downloaded("froyo");
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.installButton);
        downloaded("ics");
        // The second install must replace the froyo files with the ics ones instead of stopping
        // because beatsbass is already present.
        click(screen, R.id.installButton);
        assertTrue(read("/system/bin/beatsbass").contains("ics"));
    }

    @Test
    public void uninstallRemovesThePackageFromSystem() throws Exception {
        new File("/system/bin").mkdirs();
        // The single byte only makes the files exist.
        Files.write(new File("/system/bin/beatsbass").toPath(), new byte[] {1});
        Files.write(new File("/system/app/PimpMyBeats.apk").toPath(), new byte[] {1});
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.uninstallButton);
        // The notification is posted last, so once it appears the files must already be gone.
        idleUntil(() -> rebootNotification() != null);
        assertFalse(new File("/system/bin/beatsbass").exists());
        assertFalse(new File("/system/app/PimpMyBeats.apk").exists());
        assertTrue(new File("/system/app/DSPManager.apk").exists());
    }

    @Test
    public void firstSwitchChangeAfterOpeningWritesTheAudioLines() throws Exception {
        String stock = read("/system/build.prop");
        ModsBeats screen = open(ModsBeats.class);
        List<Runnable> held = holdBackgroundWork();
        click(screen, R.id.toggle);
        // build.prop is unchanged while the work is held back, which proves the write happens off
        // the UI thread.
        assertEquals(stock, read("/system/build.prop"));
        held.forEach(Runnable::run);
        // idle delivers the held tasks' results, which save BEATS_IS_ON and post the notification.
        idle();
        String buildProp = read("/system/build.prop");
        for (String line : AUDIO_LINES) {
            assertTrue(line, buildProp.contains(line + "\n"));
        }
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SharedPrefsBeats", 0).getBoolean("BEATS_IS_ON", false));
        assertEquals("Reboot Required", title(rebootNotification()));
    }

    @Test
    public void switchingOnThenOffLeavesBuildPropAsItWas() throws Exception {
        String stock = read("/system/build.prop");
        ModsBeats screen = open(ModsBeats.class);
        click(screen, R.id.toggle);
        click(screen, R.id.toggle);
        // Turning on and then off must leave build.prop byte for byte as it was; only the first
        // change after opening writes the audio lines.
        assertEquals(stock, read("/system/build.prop"));
    }

    @Test
    public void tappingTheNotificationRebootsThePhone() throws Exception {
        click(open(ModsBeats.class), R.id.toggle);
        rebootNotification().contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RebootActivity.class.getName(), tapped.getComponent().getClassName());
        Activity reboot = Robolectric.buildActivity(RebootActivity.class, tapped).create().get();
        // runWaitFor("reboot") writes "reboot\nexit\n" to su, so the log must end with exactly
        // that.
        assertTrue(suLog().endsWith("reboot\nexit\n"));
        assertTrue(reboot.isFinishing());
    }
}
