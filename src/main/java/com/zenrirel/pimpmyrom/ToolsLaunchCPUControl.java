/*
 * Shows two rows that open the CPU control and voltage control pager activities. Both listeners
 * work the same way: from API 16 on they launch with a thumbnail scale-up animation from the
 * tapped row, otherwise with a plain start. onCreateView inflates the layout, keeps the host
 * activity in fa and wires only CPU and Volt, so the listeners rely on it having run first.
 */
package com.zenrirel.pimpmyrom;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

public class ToolsLaunchCPUControl extends SherlockFragment {

	private SherlockFragmentActivity fa;
	private ScrollView ll;

    LinearLayout CPU = null;
    LinearLayout CPUSmall = null;

    LinearLayout Volt = null;
    LinearLayout VoltSmall = null;


	private OnClickListener CPUListener = new OnClickListener() {
		// The API 16 calls below are guarded by the runtime SDK check, so the lint warning is
		// suppressed.
		@SuppressLint("NewApi")
		public void onClick(View v) {
			Intent myIntent = new Intent(fa.getBaseContext(), ViewPagerCPUControl.class);
            Bundle b = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // A blank bitmap the size of the tapped row serves as the thumbnail that scales up
                // into the new activity.
                Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                ActivityOptions options =
                        ActivityOptions.makeThumbnailScaleUpAnimation(v, bitmap, 0, 0);
                b = options.toBundle();
            }
            // startActivity(Intent, Bundle) only exists from API 16
            if (b != null)
                fa.startActivity(myIntent, b);
            else
                fa.startActivity(myIntent);
		}

	};

	/**
	 * Same launch pattern as CPUListener, only with the voltage control activity as target.
	 */
	private OnClickListener VoltListener = new OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(View v) {
			Intent myIntent = new Intent(fa.getBaseContext(), ViewPagerVoltageControl.class);
            Bundle b = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                ActivityOptions options =
                        ActivityOptions.makeThumbnailScaleUpAnimation(v, bitmap, 0, 0);
                b = options.toBundle();
            }
            // startActivity(Intent, Bundle) only exists from API 16
            if (b != null)
                fa.startActivity(myIntent, b);
            else
                fa.startActivity(myIntent);
		}

	};

	/* Creates the fragments view */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Lets the fragment add the shared main menu through onCreateOptionsMenu.
		setHasOptionsMenu(true);
		fa = super.getSherlockActivity();
		ll = (ScrollView) inflater.inflate(R.layout.cpu_control_launch, container,
				false);

        CPU = (LinearLayout) ll.findViewById(R.id.cpuLayout);
        CPU.setOnClickListener(CPUListener);

        Volt = (LinearLayout) ll.findViewById(R.id.voltageLayout);
        Volt.setOnClickListener(VoltListener);

		return ll;
	}

	/* Initiate Menu */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main, menu);
	}
}
