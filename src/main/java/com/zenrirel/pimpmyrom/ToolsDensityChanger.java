/*
 * Lets a rooted device's user change the screen density stored as ro.sf.lcd_density in
 * /system/build.prop, soft-restart the Android framework, delete the com.android.vending package's
 * data and open the app market. onCreateView wires each layout row to a listener and builds two
 * dialogs: one to revert to a stock density and one to pick a custom density on a seek bar. The
 * radio group records the stock choice in STOCK and in SharedPreferences, and the seek bar records
 * the custom choice in DPI. Each write remounts /system read-write, rewrites the line with sed
 * through su, remounts read-only, then refreshes the shown density. Every listener uses fields set
 * in onCreateView, so that method must run first.
 */
package com.zenrirel.pimpmyrom;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenrirel.pimpmyrom.helper.Helper;
import com.zenrirel.pimpmyrom.util.CMDProcessor;
import com.zenrirel.pimpmyrom.util.Helpers;
import com.devspark.appmsg.AppMsg;

/**
 * <b>ToolsDensityChanger</b>
 * <p/>
 * Fragment facilitating the use of different tools : Density Changing, Clearing Market Data, Reboot.
 */

public class ToolsDensityChanger extends SherlockFragment {

    /**
     * Host activity captured in onCreateView; used as the context for dialogs, AppMsg alerts,
     * preferences and starting the market activity.
     */
    private SherlockFragmentActivity fa;
    /**
     * Root view inflated in onCreateView; getCurrentDensity looks up its progress bar and text in
     * it, so it must be set before that call.
     */
    private ScrollView ll;


    public static final String PREFS_NAME = "SharedPrefsDensityChanger";

    /**
     * Stock density picked in the revert dialog; stays 0 until a radio button is checked, and
     * ApplyListener treats any value other than 160, 213, 240 or 320 as no selection.
     */
    public int STOCK = 0;


    /**
     * Preference key for the chosen stock density; ApplyNewListener reads it back as the reference
     * for its large-change warning, where the default 0 means none was chosen and disables the
     * warning.
     */
    public static final String PREF_STOCK = "stock_density";


    private SharedPreferences DensityPrefs;

    /**
     * Built in onCreateView: dialog is the stock-revert chooser, dialog2 the custom density
     * chooser; both are reused on every open rather than rebuilt.
     */
    Dialog dialog;
    Dialog dialog2;
    ProgressBar dpiBar;


    LinearLayout mStockDensity;

    LinearLayout mReboot;

    LinearLayout mClearMarketData;
    TextView mClearMarketDataValue;

    LinearLayout mOpenMarket;

    LinearLayout mCustomDensity;


    /**
     * Opens the prepared stock dialog, whose radio group and Apply button were already wired in
     * onCreateView.
     */
    private OnClickListener StockListener = new OnClickListener() {

        public void onClick(View v) {

            dialog.show();

        }

    };

    /* Listen to RadioGroup for Stock DPI */
    final RadioGroup.OnCheckedChangeListener StockDensityChecker = new RadioGroup.OnCheckedChangeListener() {

        // Each branch sets both the field and the stored preference; the preference survives the
        // fragment being recreated but the field does not, and ApplyListener reads only the field.
        // For example checking radio1 sets STOCK to 240 and stores 240. An id matching no branch
        // leaves both unchanged.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // find which radio button is selected
            if (checkedId == R.id.radio0) {
                STOCK = 160; // set STOCK to DPI 160
                // commit writes synchronously, so the value is on disk before the handler returns.
                SharedPreferences.Editor e = DensityPrefs.edit();
                e.putInt(PREF_STOCK, 160);
                e.commit();
            } else if (checkedId == R.id.radioTvdpi) {
                STOCK = 213; // set STOCK to DPI 213
                SharedPreferences.Editor e = DensityPrefs.edit();
                e.putInt(PREF_STOCK, 213);
                e.commit();
            } else if (checkedId == R.id.radio1) {
                STOCK = 240; // set STOCK to DPI 240
                SharedPreferences.Editor e = DensityPrefs.edit();
                e.putInt(PREF_STOCK, 240);
                e.commit();
            } else if (checkedId == R.id.radio2) {
                STOCK = 320; // set STOCK to DPI 320
                SharedPreferences.Editor e = DensityPrefs.edit();
                e.putInt(PREF_STOCK, 320);
                e.commit();
            }
        }

    };

    /* Set Density Back to Stock */
    private OnClickListener ApplyListener = new OnClickListener() {

        // The four branches run the same command with STOCK; sed replaces the whole
        // ro.sf.lcd_density line in place, so STOCK 240 yields ro.sf.lcd_density=240, and a file
        // without that line is left unchanged. The dialog is closed and the status refreshed on
        // every path, including when only the alert is shown.
        public void onClick(View v) {
            if (STOCK == 160) {
                // /system must be remounted read-write before sed can edit build.prop, and it is
                // put back to read-only right after.
                Helpers.getMount("rw");
                (new CMDProcessor()).su.runWaitFor("busybox sed -i 's|ro.sf.lcd_density=.*|ro.sf.lcd_density=" + STOCK + "|' /system/build.prop");
                Helpers.getMount("ro");
            } else if (STOCK == 213) {
                Helpers.getMount("rw");
                (new CMDProcessor()).su.runWaitFor("busybox sed -i 's|ro.sf.lcd_density=.*|ro.sf.lcd_density=" + STOCK + "|' /system/build.prop");
                Helpers.getMount("ro");
            } else if (STOCK == 240) {
                Helpers.getMount("rw");
                (new CMDProcessor()).su.runWaitFor("busybox sed -i 's|ro.sf.lcd_density=.*|ro.sf.lcd_density=" + STOCK + "|' /system/build.prop");
                Helpers.getMount("ro");
            } else if (STOCK == 320) {
                Helpers.getMount("rw");
                (new CMDProcessor()).su.runWaitFor("busybox sed -i 's|ro.sf.lcd_density=.*|ro.sf.lcd_density=" + STOCK + "|' /system/build.prop");
                Helpers.getMount("ro");
            } else
                AppMsg.makeText(fa, "Please Select Your Stock Density!",
                        AppMsg.STYLE_ALERT).show();

            //Close dialog
            dialog.cancel();


            //Update status
            getCurrentDensity();
        }

    };

    /**
     * Last value shown by the custom seek bar, raised to at least 120; stays 0 until the bar's
     * listener has fired.
     */
    public int DPI = 0;

    /* Set Density to a New One */
    private OnClickListener ApplyNewListener = new OnClickListener() {
        // A new density is written only if the current build.prop value is all digits, DPI lies in
        // 120..360 and differs from it. Example: current 240, stock 240, DPI 360 gives |360 - 240|
        // = 120 > 100, so a confirmation is asked; DPI 320 is written at once. An untouched seek
        // bar leaves DPI at 0 and gets the alert.
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onClick(View v) {

            //Read current DPI
            String verif = Helper.findBuildPropValueOf("ro.sf.lcd_density");

            // The digits-only check keeps Integer.valueOf from throwing on a missing or
            // non-numeric value.
            if (verif != null && verif.matches("\\d+")) {
                int verif_int = Integer.valueOf(verif);
                int verif_stock = DensityPrefs.getInt(PREF_STOCK, 0);
                //correct DPI value
                if (DPI >= 120 && DPI <= 360 && DPI != verif_int) {
                    // A new density more than 100 dpi from the stock one is written only on YES.
                    if (Math.abs(DPI - verif_stock) > 100 && verif_stock != 0) {
                        // The confirmation is not cancelable, so only YES or NO can close it.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fa);

                        // set title
                        alertDialogBuilder.setTitle("Внимание !");

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("We've detected that you're trying to change your density of a high amount at once ( > 100 dpi from your stock density). This can lead to unexpected issues !\nAre you sure of what you're doing ?")
                                .setCancelable(false)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    // YES closes the confirmation and writes; saveNewDensity then
                                    // closes dialog2 as well.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        saveNewDensity();
                                    }
                                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            // NO closes only the confirmation, leaving dialog2 open so another
                            // value can be picked.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    } else
                        saveNewDensity();
                } else
                    AppMsg.makeText(fa, "Please Select a New Density First!",
                            AppMsg.STYLE_ALERT).show();
            } else
                AppMsg.makeText(fa, "Please Select a New Density First!",
                        AppMsg.STYLE_ALERT).show();


        }
    };

    /**
     * Shared by the direct and the confirmed path; it writes DPI as it stands when called, so for
     * the confirmed path that is the value at the moment YES is pressed.
     */
    private void saveNewDensity() {
        //Saving new density
        Helpers.getMount("rw");
        (new CMDProcessor()).su.runWaitFor("busybox sed -i 's|ro.sf.lcd_density=.*|ro.sf.lcd_density=" + DPI + "|' /system/build.prop");
        Helpers.getMount("ro");

        //Closing dialog
        dialog2.cancel();

        //Updating status
        getCurrentDensity();
    }

    /* Soft reboot by killing the system server */
    private OnClickListener RebootListener = new OnClickListener() {

        // Killing system_server under su restarts the Android framework without a full device
        // reboot; the result of success() is discarded, so a failure shows nothing.
        public void onClick(View v) {
            (new CMDProcessor()).su.runWaitFor("busybox killall system_server").success();
        }

    };

    /* Set Clear Market Data Feature to View */
    private OnClickListener MarketListener = new OnClickListener() {

        // The empty string argument is ignored by doInBackground; success is reported in
        // onPostExecute.
        public void onClick(View v) {
            // The task runs in the background and shows the cleared text when it succeeded.
            new ClearMarketDataTask().execute("");
        }

    };

    /* Open the app market */
    private OnClickListener AcceptListener = new OnClickListener() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onClick(View v) {
            // ACTION_MAIN with CATEGORY_APP_MARKET, which needs API 11 as the annotation marks,
            // asks for the market app's main screen in a new task.
            Intent openMarket = new Intent(Intent.ACTION_MAIN).addCategory(
                    Intent.CATEGORY_APP_MARKET).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started only when an app handles the market intent.
            if (openMarket.resolveActivity(getActivity().getPackageManager()) != null)
                fa.startActivity(openMarket);
        }

    };

    /* Button to launch the Dialog chooser */
    private OnClickListener LCDListener = new OnClickListener() {
        // dialog2 is set up again on each open before it is shown: the seek bar range is 0..360,
        // its position is seeded from the current build.prop value, the Apply button is rewired
        // and the change listener is replaced.
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onClick(View v) {

            //Instanciate Seekbar
            SeekBar seekDpi = (SeekBar) dialog2.findViewById(R.id.DensitySeek);

            //Max DPI
            seekDpi.setMax(360);

            //Target
            final TextView DpiMeter = (TextView) dialog2.findViewById(R.id.voltageMeter);

            //get Apply button
            Button apply = (Button) dialog2.findViewById(R.id.button1);
            apply.setOnClickListener(ApplyNewListener);

            // Read on every open, so the dialog reflects writes made since the last one.
            String curr_dpi = Helper.findBuildPropValueOf("ro.sf.lcd_density");


            if (curr_dpi == "Выкл") {
                DpiMeter.setText("Current DPI Not Found !");
            } else if (curr_dpi != null && curr_dpi.matches("\\d+")) {
                int currentDpi = Integer.valueOf(curr_dpi);
                //Set default DPI value
                seekDpi.setProgress(currentDpi);
                DpiMeter.setText("dpi : " + currentDpi);
            } else
                DpiMeter.setText("Current DPI Not Found !");

            // Display DPI value, with a minimum of 120
            seekDpi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Values under 120 are raised before display and storage: dragging to 80 shows and
                // stores 120 while the bar itself stays at 80.
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Amount of DPI in accordance with progress.
                    if (progress < 120)
                        progress = 120;
                    DpiMeter.setText("dpi : " + progress);

                    // Shared with ApplyNewListener, which validates and writes this value.
                    DPI = progress;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // OK, do nothing than. No need do add anything here.
                } // end onStartTrackingTouch

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // OK, do nothing than. No need do add anything here.
                } // end onStopTrackingTouch
            });

            //Show dialog
            dialog2.show();

        }

    };

    /* Creates the fragments view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // Get activity
        fa = super.getSherlockActivity();

        // Reference to the layout
        ll = (ScrollView) inflater.inflate(R.layout.tools_density_changer, container, false);

        // Private to this app; holds only the stock density under PREF_STOCK.
        DensityPrefs = fa.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Instanciate our UI
        mClearMarketDataValue = (TextView) ll.findViewById(R.id.DataCleared);

        // Instanciate our UI
        mStockDensity = (LinearLayout) ll.findViewById(R.id.layoutStock);
        // Each row below opens a dialog, starts a task or launches an activity through the
        // listeners defined above.
        mStockDensity.setOnClickListener(StockListener);

        // Instanciate our UI
        mReboot = (LinearLayout) ll.findViewById(R.id.layoutReboot);
        mReboot.setOnClickListener(RebootListener);

        // Instanciate our UI
        mClearMarketData = (LinearLayout) ll.findViewById(R.id.layoutMarket);
        mClearMarketData.setOnClickListener(MarketListener);

        // Instanciate our UI
        mOpenMarket = (LinearLayout) ll.findViewById(R.id.layoutAccept);
        mOpenMarket.setOnClickListener(AcceptListener);

        // Instanciate our UI
        mCustomDensity = (LinearLayout) ll.findViewById(R.id.layoutLCD);
        mCustomDensity.setOnClickListener(LCDListener);


        // Show the current density
        getCurrentDensity();


        // Prepare stock density dialog box
        dialog = new Dialog(fa);
        // The content view must be set before findViewById on the dialog, or the radio group and
        // button lookups find nothing.
        dialog.setContentView(R.layout.dialog_stock_density);
        dialog.setTitle("Revert density to stock value");
        dialog.setCancelable(true);

        //Get Radiogroup
        RadioGroup stockdpi = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
        stockdpi.setOnCheckedChangeListener(StockDensityChecker);

        //get get Apply button
        Button apply = (Button) dialog.findViewById(R.id.button1);
        apply.setOnClickListener(ApplyListener);

        // Prepare new density dialog box
        dialog2 = new Dialog(fa);
        // LCDListener looks up the seek bar, meter and button in dialog2 later, which relies on
        // this content view.
        dialog2.setContentView(R.layout.dialog_new_density);
        dialog2.setTitle("Set your new LCD density");
        dialog2.setCancelable(true);


        //Return view
        return ll;
    }

    @Override
    public void onResume() {
        // Clears the success text so a message from an earlier visit does not linger after
        // returning to the fragment.
        super.onResume();

        // Clean the Data Cleared Text
        mClearMarketDataValue.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* Show the current LCD density from build.prop */
    private void getCurrentDensity() {
        // Refreshes the shown density from build.prop; called at start and after every write.
        String propDpi;

        // Get the new LCD Density Bar UI
        dpiBar = (ProgressBar) ll.findViewById(R.id.progressBar1);
        // Same 360 maximum as the custom seek bar, so both show the density on one scale.
        dpiBar.setMax(360);

        // Reading density
        propDpi = Helper.findBuildPropValueOf("ro.sf.lcd_density");
        // A missing or non-numeric value shows the not-found text and leaves the bar unchanged.
        if (propDpi == null || !propDpi.matches("\\d+")) {
            ((TextView) ll.findViewById(R.id.currentDensity)).setText("Current DPI Not Found !");
            return;
        }

        //Transform density to int
        int curr = Integer.parseInt(propDpi);

        // Show density in the layout
        TextView current = (TextView) ll.findViewById(R.id.currentDensity);
        current.setText("Current Density  :  " + curr);
        // ProgressBar clamps progress to its maximum, so a density above 360 appears in the text
        // but fills the bar.
        dpiBar.setProgress(curr);
    }

    /* Initiate Menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared main menu, also inflated by the other tool fragments.
        inflater.inflate(R.menu.main, menu);
    }


    /* Clear Market Data Class */
    private class ClearMarketDataTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Lists the package's data directory under su and deletes each entry except lib
         * recursively, stopping at the first failed delete. Example: entries cache, databases and
         * lib remove cache and databases and keep lib. A null listing returns false without
         * deleting anything.
         */
        protected Boolean doInBackground(String... stuff) {
            String vending = "/data/data/com.android.vending/";
            CMDProcessor.CommandResult cr = (new CMDProcessor()).su.runWaitFor("ls " + vending);
            if (cr.stdout != null) {
                for (String dir : cr.stdout.split("\n")) {
                    if (!dir.equals("lib")) {
                        String c = "rm -r " + vending + dir;
                        cr = (new CMDProcessor()).su.runWaitFor(c);
                        // An early false leaves later entries in place.
                        if (!cr.success())
                            return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread; only success changes the view, a failure shows nothing.
         */
        protected void onPostExecute(Boolean cleared) {
            if (cleared) {
                // Made visible here because the text view may start out hidden in the layout.
                mClearMarketDataValue.setVisibility(View.VISIBLE);
                mClearMarketDataValue.setText(R.string.clear_market_data_cleared);
            }
        }
    }

}
