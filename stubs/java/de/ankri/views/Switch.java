/*
 * Stand-in for the de.ankri switch backport, which no registry serves: the platform's
 * android.widget.Switch under that name, with the constructor that layouts inflate.
 */
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
