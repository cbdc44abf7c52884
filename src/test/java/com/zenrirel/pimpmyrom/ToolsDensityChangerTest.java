/*
 * Tests the density screen and its two dialogs. The stock dialog saves a chosen standard density
 * and can write it. The new-density dialog takes a dpi from a seek bar and can write it, warning
 * first when that dpi is far from the saved stock one. The tests also cover the soft reboot, the
 * clearing of market data and the opening of a market app. Results are checked in build.prop, in
 * the shown texts and in the su log. The screen's dialog and dialog2 fields are read directly to
 * reach views inside the dialogs.
 */
package com.zenrirel.pimpmyrom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolsDensityChangerTest extends PhoneTestBase {

    private static String density() throws Exception {
        // This takes the text after the first "ro.sf.lcd_density=" up to the next newline, e.g.
        // "240"; without that key the index [1] throws.
        return read("/system/build.prop").split("ro.sf.lcd_density=")[1].split("\n")[0];
    }


    private static String shownDensity(ToolsDensityChanger screen) {
        return ((TextView) screen.getView().findViewById(R.id.currentDensity)).getText().toString();
    }

    /** Picks a stock density in its dialog, as the user does before Apply. */
    private static void pickStock(ToolsDensityChanger screen, int radio) {
        click(screen, R.id.layoutStock);
        // The radio is clicked inside the dialog, which stays open so the caller can press Apply.
        screen.dialog.findViewById(radio).performClick();
    }

    /** Opens the new density dialog, moves its bar to dpi and taps Apply. */
    private static void applyNew(ToolsDensityChanger screen, int dpi) {
        click(screen, R.id.layoutLCD);
        ((SeekBar) screen.dialog2.findViewById(R.id.DensitySeek)).setProgress(dpi);
        screen.dialog2.findViewById(R.id.button1).performClick();
        idle();
    }

    @Test
    public void currentDensityIsShownAsTextAndBar() {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        // The label puts two spaces on each side of the colon.
        assertEquals("Current Density  :  240", shownDensity(screen));
        assertEquals(240, ((ProgressBar) screen.getView().findViewById(R.id.progressBar1)).getProgress());
    }

    @Test
    public void unreadableDensityIsShownAsNotFoundAndNotWrittenOver() throws Exception {
        // A value that is not a number must show as not found instead of breaking the screen.
        Files.write(new File("/system/build.prop").toPath(),
                read("/system/build.prop").replace("ro.sf.lcd_density=240", "ro.sf.lcd_density=abc").getBytes(StandardCharsets.UTF_8));
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        assertEquals("Current DPI Not Found !", shownDensity(screen));
        click(screen, R.id.layoutLCD);
        assertEquals("Current DPI Not Found !", ((TextView) screen.dialog2.findViewById(R.id.voltageMeter)).getText().toString());
        applyNew(screen, 300);
        assertTrue(windowShows(screen, "Please Select a New Density First!"));
        // Apply is refused here, even though the bar was moved to 300.
        assertEquals("abc", density());
    }

    @Test
    public void stockDensityIsKeptAndWrittenOnApply() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        pickStock(screen, R.id.radioTvdpi);
        // The stock choice is saved at once, before Apply, as 213 for tvdpi.
        assertEquals(213, RuntimeEnvironment.getApplication()
                .getSharedPreferences("SharedPrefsDensityChanger", 0).getInt("stock_density", 0));
        screen.dialog.findViewById(R.id.button1).performClick();
        assertEquals("213", density());
        assertEquals("Current Density  :  213", shownDensity(screen));
        assertFalse(screen.dialog.isShowing());
    }

    @Test
    public void applyWithNoStockDensityPickedShowsTheAlert() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutStock);
        // Apply with no radio picked must alert and must not touch build.prop.
        screen.dialog.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(windowShows(screen, "Please Select Your Stock Density!"));
        assertEquals("240", density());
    }

    @Test
    public void newDensityFromTheBarIsWritten() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutLCD);
        assertEquals("dpi : 240", ((TextView) screen.dialog2.findViewById(R.id.voltageMeter)).getText().toString());
        applyNew(screen, 300);
        assertEquals("300", density());
        assertEquals("Current Density  :  300", shownDensity(screen));
        // With no stock density saved, no warning is shown and the new value is written directly.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void applyWithoutMovingTheBarShowsTheAlert() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutLCD);
        // The bar still shows 240 but has not been moved, and that counts as no choice.
        screen.dialog2.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(windowShows(screen, "Please Select a New Density First!"));
        assertEquals("240", density());
    }

    @Test
    public void newDensityFarFromStockWarnsAndIsWrittenOnlyOnYes() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        pickStock(screen, R.id.radio0);
        applyNew(screen, 300);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // No must close the warning and leave build.prop as it was.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("240", density());
        // The dialog is opened again, so a fresh warning is expected, and this time Yes writes
        // 300.
        applyNew(screen, 300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("300", density());
    }

    @Test
    public void newDensityNearStockIsWrittenWithoutWarning() throws Exception {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        // radio1 lies close enough to 300 that no warning comes up, unlike radio0 above.
        pickStock(screen, R.id.radio1);
        applyNew(screen, 300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("300", density());
    }

    @Test
    public void softRebootKillsSystemServerAsRoot() throws Exception {
        click(open(ToolsDensityChanger.class), R.id.layoutReboot);
        // The su log records what the shell was given, so the kill command must appear there as
        // its own line.
        assertTrue(suLog().contains("busybox killall system_server\n"));
    }

    @Test
    public void clearMarketDataKeepsOnlyLibAndSaysSo() {
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutMarket);
        // Every entry in the vending data folder except lib must be removed.
        assertEquals(Arrays.asList("lib"), Arrays.asList(new File("/data/data/com.android.vending").list()));
        assertTrue(shownTexts(screen.getView()).contains("Market data cleared"));
    }

    @Test
    public void clearMarketDataSaysNothingWhenItFails() throws Exception {
        // With the folder gone, the clear fails and the success text must not appear.
        new ProcessBuilder("rm", "-rf", "/data/data/com.android.vending").start().waitFor();
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutMarket);
        assertFalse(shownTexts(screen.getView()).contains("Market data cleared"));
    }

    @Test
    public void openMarketStartsTheMarketApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName market = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_MARKET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity needs the MAIN action and the APP_MARKET and DEFAULT categories to resolve
        // the intent the screen starts.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutAccept);
        assertTrue(shadowOf(screen.getActivity()).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_MARKET));
    }

    @Test
    public void openMarketWithoutAMarketAppStartsNothing() {
        // With this set, a start that no activity resolves throws, so the screen must handle that
        // and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ToolsDensityChanger screen = open(ToolsDensityChanger.class);
        click(screen, R.id.layoutAccept);
        assertNull(shadowOf(screen.getActivity()).getNextStartedActivity());
    }
}
