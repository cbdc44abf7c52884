/*
 * Tests the rescue screen. It shows where the zip goes, expands and collapses its list of options
 * with an arrow, and builds a flashable zip from the ticked files. A new zip moves the previous
 * one into an Older folder, and the zip binary is copied into /system/xbin. The auto-backup switch
 * is saved in RESCUE_PREFS.
 */
package com.zenrirel.pimpmyrom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsRescueTest extends PhoneTestBase {

    private static File rescueZip() {
        return new File(Environment.getExternalStorageDirectory(), "PimpMyRom/Rescue/Rescue.zip");
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        // Gives null for a missing entry, so the tests can assert both content and absence.
        return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void showsWhereThePackageGoes() {
        ToolsRescue screen = open(ToolsRescue.class);
        assertEquals(rescueZip().getPath(), ((TextView) screen.getView().findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void arrowRowExpandsAndCollapsesTheList() {
        ToolsRescue screen = open(ToolsRescue.class);
        View gps = screen.getView().findViewById(R.id.gps);
        ImageView arrow = screen.getView().findViewById(R.id.imageView1);
        assertFalse(gps.isShown());
        click(screen, R.id.actionsLayout);
        // The two seconds let the expand animation end before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(gps.isShown());
        // The arrow's drawable id shows the state: collapse while open, expand while closed.
        assertEquals(R.drawable.ic_action_collapse, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        click(screen, R.id.actionsLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(gps.isShown());
        assertEquals(R.drawable.ic_action_expand, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newPackageHoldsTheTemplateTheTickedFilesAndKeepsTheOldOne() throws Exception {
        ToolsRescue screen = open(ToolsRescue.class);
        click(screen, R.id.newPackage);
        // The second build finds the first zip in place and must move it into Older.
        click(screen, R.id.newPackage);
        try (ZipFile zip = new ZipFile(rescueZip())) {
            assertNotNull(zip.getEntry("META-INF/com/google/android/updater-script"));
            assertEquals(read("/system/etc/gps.conf"), entry(zip, "system/etc/gps.conf"));
            assertEquals(read("/system/etc/sysctl.conf"), entry(zip, "system/etc/sysctl.conf"));
            assertEquals(read("/system/build.prop"), entry(zip, "system/build.prop"));
            // With the entropy option ticked by default, rm.sh removes rngd and entro, one rm -f
            // per line.
            assertEquals("rm -f /system/xbin/rngd\nrm -f /system/xbin/entro\n", entry(zip, "rm.sh"));
        }
        // Exactly one older zip, after two builds.
        assertEquals(1, new File(rescueZip().getParentFile(), "Older").list().length);
        // The zip tool comes byte for byte from the app assets.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/zip").toPath()),
                Files.readAllBytes(new File("/system/xbin/zip").toPath()));
    }

    @Test
    public void untickedFilesAndRngdRemovalStayOut() throws Exception {
        ToolsRescue screen = open(ToolsRescue.class);
        click(screen, R.id.actionsLayout);
        click(screen, R.id.gps);
        // Clicking gps and entropy unticks them, while sysctl stays ticked.
        click(screen, R.id.entropy);
        List<Runnable> held = holdBackgroundWork();
        click(screen, R.id.newPackage);
        // The zip appears only after the held background work runs.
        assertFalse(rescueZip().exists());
        // No idle follows, because the zip is written by the background body itself.
        held.forEach(Runnable::run);
        try (ZipFile zip = new ZipFile(rescueZip())) {
            assertNull(zip.getEntry("system/etc/gps.conf"));
            assertNotNull(zip.getEntry("system/etc/sysctl.conf"));
            assertNull(zip.getEntry("rm.sh"));
        }
    }

    @Test
    public void autoBackupSwitchIsRemembered() {
        click(open(ToolsRescue.class), R.id.autoBackup);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("RESCUE_PREFS", 0).getBoolean("AUTO_BACKUP", false));
        // The switch shows on again in a freshly built screen, so its state is read from
        // RESCUE_PREFS.
        assertTrue(((CompoundButton) open(ToolsRescue.class).getView().findViewById(R.id.autoBackup)).isChecked());
    }
}
