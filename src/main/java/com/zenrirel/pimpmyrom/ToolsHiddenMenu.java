/*
 * Shows one button that opens the HiddenMenu activity. onCreateView inflates the layout, keeps the
 * host activity in fa and wires the button, so the listener relies on that having run first.
 */
package com.zenrirel.pimpmyrom;

import android.content.Intent;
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

public class ToolsHiddenMenu extends SherlockFragment {

	private SherlockFragmentActivity fa;
	private RelativeLayout ll;


	//Hidden Menu Intent Launcher
    Button Hidden = null;
    private OnClickListener HiddenListener = new OnClickListener() {

        public void onClick(View v) {
        	// Built from the activity's base context but started through the fragment's own
        	// startActivity.
        	Intent myIntent = new Intent(fa.getBaseContext(), HiddenMenu.class);
	        startActivity(myIntent);
        }

    };

	/* Creates the fragments view */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Lets the fragment add the shared main menu through onCreateOptionsMenu.
		setHasOptionsMenu(true);
		fa = super.getSherlockActivity();
		ll = (RelativeLayout) inflater.inflate(R.layout.tools_hiddenmenu, container,
				false);

        //Get intent launchers
        Hidden = (Button)ll.findViewById(R.id.HiddenMenuButton);
        Hidden.setOnClickListener(HiddenListener);

		return ll;
	}

	/* Initiate Menu */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main, menu);
	}
}
