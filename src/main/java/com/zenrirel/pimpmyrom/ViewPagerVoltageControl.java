package com.zenrirel.pimpmyrom;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * What this screen shows is not part of this code: it opens under its own title.
 */
public class ViewPagerVoltageControl extends SherlockActivity {
}
