/*
 * Shows one button that opens SwipeListViewExampleActivity. From API 16 on the launch uses a
 * thumbnail scale-up animation from the button, otherwise a plain start. onCreateView inflates the
 * layout, keeps the host activity in fa and wires the button, so the listener relies on it having
 * run first.
 */
package com.zenrirel.pimpmyrom;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

public class ToolsLaunchLockApps extends SherlockFragment {

	private SherlockFragmentActivity fa;
	private RelativeLayout ll;


	//Lock System Apps Intent Launcher
    Button Lock = null;
    private OnClickListener LockListener = new OnClickListener() {

        public void onClick(View v) {
            Intent myIntent = new Intent(fa.getBaseContext(), SwipeListViewExampleActivity.class);
            // The runtime SDK check keeps ActivityOptions and startActivity(Intent, Bundle), both
            // API 16, from running on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A blank bitmap the size of the button serves as the thumbnail that scales up
                // into the new activity.
                Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                ActivityOptions options =
                        ActivityOptions.makeThumbnailScaleUpAnimation(v, bitmap, 0, 0);
                Bundle b = options.toBundle();
                fa.startActivity(myIntent, b);
            } else {
                fa.startActivity(myIntent);
            }
        }

    };

	/* Creates the fragments view */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		fa = super.getSherlockActivity();
		ll = (RelativeLayout) inflater.inflate(R.layout.tools_launch_lock_apps, container,
				false);

        //Get intent launchers
        Lock = (Button)ll.findViewById(R.id.button1);
        // The button is found by the generic id button1 in this fragment's own layout.
        Lock.setOnClickListener(LockListener);

		return ll;
	}

	/* Initiate Menu */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main, menu);
	}
}
