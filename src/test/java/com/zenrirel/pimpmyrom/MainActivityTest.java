/*
 * Checks that every tab screen shows and that each entry starts the expected activity for a
 * result, and that the activity gets the expected title once built from that intent.
 */
package com.zenrirel.pimpmyrom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PhoneTestBase {

    @Test
    public void eachScreenCanBePickedFromTheActionBar() {
        for (Class<? extends Fragment> screen : Arrays.asList(ModsBeats.class, ToolsDensityChanger.class,
                ToolsHiddenMenu.class, ToolsLaunchCPUControl.class, ToolsLaunchLockApps.class, ToolsRescue.class)) {
            // open switches tabs until the screen appears, so this fails on a screen that is on no
            // tab or has no view shown.
            assertTrue(open(screen).getView().isShown());
        }
    }

    /** Clicks the entry, then opens the activity that it started; its title must be the given one. */
    private static IntentForResult launch(Fragment screen, int entry, Class<? extends Activity> opens, String title) {
        click(screen, entry);
        // Only starts made for a result are queued here; a plain startActivity would leave this
        // null and make the next line throw.
        IntentForResult started = shadowOf(screen.getActivity()).getNextStartedActivityForResult();
        assertEquals(opens.getName(), started.intent.getComponent().getClassName());
        // The activity is built from the very intent that was started, so its title is checked as
        // the user would see it.
        assertEquals(title, Robolectric.buildActivity(opens, started.intent).setup().get().getTitle());
        return started;
    }

    @Test
    public void hiddenMenuButtonOpensHiddenMenu() {
        launch(open(ToolsHiddenMenu.class), R.id.HiddenMenuButton, HiddenMenu.class, "Hidden Menu");
    }

    @Test
    public void cpuEntryOpensCpuControlWithScaleUpAnimation() {
        IntentForResult started = launch(open(ToolsLaunchCPUControl.class), R.id.cpuLayout,
                ViewPagerCPUControl.class, "CPU Control");
        // Non-null options means the start passed an options Bundle, which is where the scale-up
        // animation travels.
        assertNotNull(started.options);
    }

    @Test
    public void voltageEntryOpensVoltageControl() {
        launch(open(ToolsLaunchCPUControl.class), R.id.voltageLayout, ViewPagerVoltageControl.class, "Voltage Control");
    }

    @Test
    public void lockAppsButtonOpensTheAppList() {
        launch(open(ToolsLaunchLockApps.class), R.id.button1, SwipeListViewExampleActivity.class, "Lock System Apps");
    }
}
