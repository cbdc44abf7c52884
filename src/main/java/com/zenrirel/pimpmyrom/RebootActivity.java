/*
 * Runs the reboot command as root and waits for the shell to end, then finishes, so no layout is
 * ever set or shown.
 */
package com.zenrirel.pimpmyrom;

import android.app.Activity;
import android.os.Bundle;

import com.zenrirel.pimpmyrom.util.CMDProcessor;

/**
 * Opened from the "Reboot Required" notification: reboots the phone as root.
 */
public class RebootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CMDProcessor().su.runWaitFor("reboot");
        finish();
    }
}
