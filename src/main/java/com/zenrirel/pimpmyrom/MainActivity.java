/*
 * Puts six screens on action-bar tabs, one screen per tab, each tab labelled from a string
 * resource and bound to a fragment class. Each tab owns its own ScreenListener. On the first pick
 * of a tab, the listener builds the screen's fragment and adds it into the window content, tagged
 * with the class name. Later picks find that fragment again by tag and reattach it. Leaving a tab
 * detaches the fragment, which drops its views but keeps the instance. Only one screen is attached
 * at a time.
 */
package com.zenrirel.pimpmyrom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The launcher: shows one screen at a time, picked from the action bar's tabs.
 */
public class MainActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab order is the order of these calls, and tests that select tabs by index walk them in
        // this order.
        addTab(bar, R.string.title_activity_beats, ModsBeats.class);
        addTab(bar, R.string.title_activity_density, ToolsDensityChanger.class);
        addTab(bar, R.string.title_activity_hidden_menu, ToolsHiddenMenu.class);
        addTab(bar, R.string.title_activity_cpu_control, ToolsLaunchCPUControl.class);
        addTab(bar, R.string.title_activity_lock_apps, ToolsLaunchLockApps.class);
        addTab(bar, R.string.title_activity_rescue, ToolsRescue.class);
    }

    private void addTab(ActionBar bar, int title, Class<? extends Fragment> screen) {
        // The tab text and listener must be set before addTab, because the listener is what puts a
        // screen on view.
        bar.addTab(bar.newTab().setText(title).setTabListener(new ScreenListener(screen)));
    }

    /** Adds its screen the first time its tab is picked, then attaches and detaches it. */
    private class ScreenListener implements ActionBar.TabListener {
        private final Class<? extends Fragment> screen;
        private Fragment fragment;

        ScreenListener(Class<? extends Fragment> screen) {
            this.screen = screen;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The lookup uses the tag before anything is built, so a fragment the FragmentManager
            // already holds under this tag is reattached rather than added a second time.
            fragment = getSupportFragmentManager().findFragmentByTag(screen.getName());
            if (fragment == null) {
                fragment = Fragment.instantiate(MainActivity.this, screen.getName());
                // The transaction comes from the action bar and is not committed here; the class
                // name used as tag is what the lookup above searches for.
                ft.add(android.R.id.content, fragment, screen.getName());
            } else {
                ft.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                // The null check covers an unselect that comes before this tab was ever selected.
                ft.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
