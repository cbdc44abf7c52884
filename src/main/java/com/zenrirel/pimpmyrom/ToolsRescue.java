/*
 * Builds a flashable rescue package on external storage using root shell commands, and shows a
 * screen where the user picks what goes into it. The fragment inflates the layout and wires the
 * option checkboxes to Boolean flags through onCheckedChanged. The "new package" button starts a
 * background task that first calls copyRescueTemplate to archive the previous Rescue.zip, extract
 * a fresh template and zip binary from the assets, and install the binary to /system/xbin. Only
 * after that does the task append the selected system files to the archive and edit the helper
 * scripts. The expanded and expanding flags keep the expand and collapse fades of the option list
 * from overlapping.
 */
package com.zenrirel.pimpmyrom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenrirel.pimpmyrom.util.CMDProcessor;
import com.devspark.appmsg.AppMsg;

import de.ankri.views.Switch;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts both as the fragment and as the shared checked-change listener for the four optional
 * checkboxes.
 */
public class ToolsRescue extends SherlockFragment implements OnCheckedChangeListener {

	private ScrollView ll;
	private SherlockFragmentActivity fa;
	private SharedPreferences rescuePrefs;

	private TextView location;
	private String currLocation;
	private LinearLayout actionsLayout;
	private CheckBox buildprop;
	private CheckBox initd;
	private CheckBox gps;
	private CheckBox sysctl;
	private CheckBox cpu;
	private CheckBox rngd;
	private Button newPackage;
	private ImageView arrow;

	/**
	 * Option flags read by the background task when it builds the package; onCheckedChanged keeps
	 * them equal to their checkboxes once the user toggles one.
	 */
	private Boolean backupGps = true;
	private Boolean backupSysctl = true;
	private Boolean backupCpu = true;
	private Boolean deleteRngd = true;
	private Boolean auto = false;
	
	/**
	 * expanded is true once the option list is fully shown; expanding is true while a fade is
	 * running, and clicks are ignored then.
	 */
	private Boolean expanded = false;
	private Boolean expanding = false;

	private Switch autoBackup;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		fa = super.getSherlockActivity();
		ll = (ScrollView) inflater.inflate(R.layout.tools_rescue, container, false);
		// RESCUE_PREFS only holds the AUTO_BACKUP flag, written by the autoBackup switch listener.
		rescuePrefs = fa.getSharedPreferences("RESCUE_PREFS", Context.MODE_PRIVATE);
  
        location = (TextView) ll.findViewById(R.id.location);
        // Same path that copyRescueTemplate and the background task write to, so the label always
        // matches where the package ends up.
        currLocation = Environment.getExternalStorageDirectory().getPath() + "/PimpMyRom/Rescue/Rescue.zip";
        location.setText(currLocation);
        
        newPackage = (Button) ll.findViewById(R.id.newPackage);
        newPackage.setOnClickListener(newPackageListener);
        
        autoBackup = (Switch) ll.findViewById(R.id.autoBackup);
        // The saved state is applied before the listener is attached below, so restoring it does
        // not write the preference back.
        auto = rescuePrefs.getBoolean("AUTO_BACKUP", false);
        if (auto) {
        	autoBackup.setChecked(true);
        } else {
        	autoBackup.setChecked(false);
        }
        
        buildprop = (CheckBox) ll.findViewById(R.id.buildProp);
        // build.prop and init.d are fixed options: they are shown checked and cannot be unchecked,
        // and the task zips build.prop without consulting any flag.
        buildprop.setEnabled(false);
        buildprop.setChecked(true);
        
        actionsLayout = (LinearLayout) ll.findViewById(R.id.actionsLayout);
        actionsLayout.setOnClickListener(expandListener);
        
        initd = (CheckBox) ll.findViewById(R.id.initd);
        initd.setEnabled(false);
        initd.setChecked(true);
        
        arrow = (ImageView) ll.findViewById(R.id.imageView1);
        
        gps = (CheckBox) ll.findViewById(R.id.gps);
        sysctl = (CheckBox) ll.findViewById(R.id.sysctl);
        cpu = (CheckBox) ll.findViewById(R.id.cpu);
        rngd = (CheckBox) ll.findViewById(R.id.entropy);
        
        gps.setOnCheckedChangeListener(this);
        sysctl.setOnCheckedChangeListener(this);
        cpu.setOnCheckedChangeListener(this);
        rngd.setOnCheckedChangeListener(this);
        
        // Persists the switch on every change; commit() writes synchronously on the UI thread.
        autoBackup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor e = rescuePrefs.edit();
		        	// In this branch isChecked is true, so this stores true just as the else
		        	// branch stores false.
		        	e.putBoolean("AUTO_BACKUP", autoBackup.isChecked());
		        	e.commit();
				} else {
					SharedPreferences.Editor e = rescuePrefs.edit();
		        	e.putBoolean("AUTO_BACKUP", false);
		        	e.commit();
				}
			}
			
		});

		return ll;
	}
	
	/**
	 * Fades every option out together, with durations falling from 1850 ms for buildprop to 1100
	 * ms for rngd, so the lowest row vanishes first and buildprop last. Each listener sets its
	 * view GONE when its own fade ends, so rows leave the layout one by one.
	 */
	private void collapseAnimation() {
		AlphaAnimation fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1850);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Set when the first fade starts, so a click during the collapse is ignored by
				// expandListener.
				expanding = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				buildprop.setVisibility(View.GONE);
			}
		});
    	buildprop.startAnimation(fade_out);
    	
    	fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1700);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				initd.setVisibility(View.GONE);
			}
		});
    	initd.startAnimation(fade_out);
    	
    	fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1550);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				gps.setVisibility(View.GONE);
			}
		});
    	gps.startAnimation(fade_out);
    	
    	fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1400);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				sysctl.setVisibility(View.GONE);
			}
		});
    	sysctl.startAnimation(fade_out);
    	
    	fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1250);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				cpu.setVisibility(View.GONE);
			}
		});
    	cpu.startAnimation(fade_out);
    	
    	fade_out = new AlphaAnimation(1, 0);
		fade_out.setDuration(1100);
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// rngd has the shortest fade (1100 ms), so the flags are cleared here while
				// buildprop is still fading until 1850 ms.
				rngd.setVisibility(View.GONE);
				expanding = false;
				expanded = false;
			}
		});
    	rngd.startAnimation(fade_out);
	}
	
	/**
	 * Makes each option VISIBLE before its fade-in starts, so the row takes its space at once and
	 * then appears. Durations rise from 500 ms to 1250 ms down the list, so the rows appear top to
	 * bottom.
	 */
	private void expandAnimation() {
		buildprop.setVisibility(View.VISIBLE);
    	AlphaAnimation fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(500);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				expanding = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
    	buildprop.startAnimation(fade_in);
    	
    	initd.setVisibility(View.VISIBLE);
    	fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(650);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
    	initd.startAnimation(fade_in);
    	
    	gps.setVisibility(View.VISIBLE);
    	fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(800);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
    	gps.startAnimation(fade_in);
    	
    	sysctl.setVisibility(View.VISIBLE);
    	fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(950);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
    	sysctl.startAnimation(fade_in);
    	
    	cpu.setVisibility(View.VISIBLE);
    	fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(1100);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
    	cpu.startAnimation(fade_in);
    	
    	rngd.setVisibility(View.VISIBLE);
    	fade_in = new AlphaAnimation(0, 1);
		fade_in.setDuration(1250);
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// rngd's 1250 ms fade is the longest, so when it ends every other fade has already
				// finished and the list is fully expanded.
				expanded = true;
				expanding = false;
			}
		});
    	rngd.startAnimation(fade_in);
	}
	
	/**
	 * Toggles between expand and collapse and swaps the arrow icon. Both branches require
	 * expanding to be false, so a click while a fade runs does nothing.
	 */
	private View.OnClickListener expandListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!expanded && !expanding) {				
				arrow.setImageResource(R.drawable.ic_action_collapse);
				expandAnimation();
			} else if (expanded && !expanding) {
				arrow.setImageResource(R.drawable.ic_action_expand);
				collapseAnimation();
			}			
		}
	};
	
	/**
	 * Runs all root commands in an AsyncTask so the blocking su calls stay off the UI thread. The
	 * flags are read when the task runs, not when the button is clicked.
	 */
	private View.OnClickListener newPackageListener = new View.OnClickListener() {

        @Override
		public void onClick(View v) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                String SdCard = Environment.getExternalStorageDirectory().getPath();
                CMDProcessor cmd = new CMDProcessor();
                // Create PimpMyRom directory and backup directory
                cmd.su.runWaitFor("mkdir " + SdCard + "/PimpMyRom" );
                // mkdir fails harmlessly if the directory already exists; its result is not
                // checked.
                cmd.su.runWaitFor("mkdir " + SdCard + "/PimpMyRom/Rescue" );

                // If the template or zip binary could not be extracted, the task stops here and
                // nothing is added to the archive.
                if (!copyRescueTemplate())
                        return null;
         
                //Prepare the scripts to get the files we'll need.
                if (backupGps) {
                        // A checked option adds its file to Rescue.zip. An unchecked one instead
                        // deletes every backup.sh line that mentions the file, using busybox sed
                        // in place.
                        cmd.su.runWaitFor("zip " + SdCard + "/PimpMyRom/Rescue/Rescue.zip /system/etc/gps.conf");
                } else if (!backupGps) {
                        cmd.su.runWaitFor("busybox sed -i '/gps.conf/d' " + SdCard + "/PimpMyRom/Rescue/backup.sh");
                }
                          
                if (backupSysctl) {
                        cmd.su.runWaitFor("zip " + SdCard + "/PimpMyRom/Rescue/Rescue.zip /system/etc/sysctl.conf");
                } else if (!backupSysctl) {
                        cmd.su.runWaitFor("busybox sed -i '/sysctl.conf/d' " + SdCard + "/PimpMyRom/Rescue/backup.sh");
                }
                          
                if (backupCpu) {
                        // Both the max and min frequency files of cpu0 go in the archive; when
                        // unchecked, the lines for both names are removed from backup.sh.
                        cmd.su.runWaitFor("zip " + SdCard + "/PimpMyRom/Rescue/Rescue.zip /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
                        cmd.su.runWaitFor("zip " + SdCard + "/PimpMyRom/Rescue/Rescue.zip /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
                } else if (!backupCpu) {
                        cmd.su.runWaitFor("busybox sed -i '/scaling_min_freq/d' " + SdCard + "/PimpMyRom/Rescue/backup.sh");
                        cmd.su.runWaitFor("busybox sed -i '/scaling_max_freq/d' " + SdCard + "/PimpMyRom/Rescue/backup.sh");
                }
                         
                if (deleteRngd) {
                        // Appends rather than overwrites; the >> redirect creates rm.sh if it does
                        // not exist yet. The escaped quotes make echo write the rm command as one
                        // line.
                        cmd.su.runWaitFor("echo \"rm -f /system/xbin/rngd\" >> " + SdCard + "/PimpMyRom/Rescue/rm.sh");
                        cmd.su.runWaitFor("echo \"rm -f /system/xbin/entro\" >> " + SdCard + "/PimpMyRom/Rescue/rm.sh");              
                }
                        
                
                        // build.prop is always added, whatever the checkboxes say.
                        cmd.su.runWaitFor("zip " + SdCard + "/PimpMyRom/Rescue/Rescue.zip /system/build.prop");
                
                
                // Add the removal script to the package and delete the temporary files
                try {
                        
                        // A single su process runs these steps in order. The cd is needed so rm.sh
                        // is named relative to the rescue directory and is stored at the top of
                        // the archive. The temporary files are deleted only after the zip step.
                        // Failures inside the shell are not reported back; only the exceptions
                        // below are caught, and they are only logged.
                        Process suProcess = Runtime.getRuntime().exec("su");
                        DataOutputStream suInput = new DataOutputStream(suProcess.getOutputStream());
                        
                        suInput.writeBytes("cd " + SdCard + "/PimpMyRom/Rescue" + "\n");
                        suInput.writeBytes("zip Rescue.zip rm.sh" + "\n");
                        suInput.writeBytes("rm -f rm.sh" + "\n");
                        suInput.writeBytes("rm -f backup.sh" + "\n");
                        suInput.writeBytes("rm -f zip" + "\n");
                        suInput.writeBytes("exit\n");
                        suInput.flush();
                        suProcess.waitFor();
                } catch (IOException e) {
                        e.printStackTrace();
                } catch (InterruptedException e) {
                        e.printStackTrace();
                }
                return null;
                }
            }.execute();
        }
	};

	
    // Archives the previous package, extracts the template and zip binary from the assets
    // and installs the zip binary to /system/xbin; false when the assets could not be extracted
    @SuppressLint("SimpleDateFormat")
	private boolean copyRescueTemplate() {
            // The pattern uses hyphens and an underscore, so the archived name holds no slash or
            // colon; a timestamp appended to "Rescue-" names each older copy.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss");
            String currTime = sdf.format(new Date());
            Log.v("TIME", "currTime = " + currTime);
    
            String SdCard = Environment.getExternalStorageDirectory().getPath();
            String rescueDir = SdCard + "/PimpMyRom/Rescue";
            CMDProcessor cmd = new CMDProcessor();
                
                        
            // The template goes to the fixed external path; the zip binary goes into the app's
            // private files directory before it is copied to /system/xbin.
            File Update = new File(rescueDir, "Rescue.zip" );
            File zip = new File(fa.getFilesDir(), "zip" );
                
            try {
                        // Copies the current package into Older with -p to keep its mode and
                        // times. If no Rescue.zip exists yet, cp fails inside the shell, which
                        // still exits, so the first run continues normally.
                        Process suProcess = Runtime.getRuntime().exec("su");
                        DataOutputStream suInput = 
                                                new DataOutputStream(suProcess.getOutputStream());
                        suInput.writeBytes("mkdir " + SdCard + "/PimpMyRom/Rescue/Older" + "\n");
                        suInput.writeBytes("cp -fp " + SdCard + "/PimpMyRom/Rescue/Rescue.zip " +
                                 SdCard + "/PimpMyRom/Rescue/Older/Rescue-" + currTime + ".zip" + "\n");
                        suInput.writeBytes("exit\n");
                        suInput.flush();
                        suProcess.waitFor();

            } catch (IOException e) {
                        e.printStackTrace();
            } catch (InterruptedException e) {
                        e.printStackTrace();
            }
            
            try {
            
                // createNewFile returns false when the file already exists; FileOutputStream then
                // truncates it, so any earlier package is fully replaced by the template.
                Update.createNewFile();
                InputStream is = fa.getAssets().open("Rescue.zip");
                FileOutputStream fos = new FileOutputStream(Update);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset. An
                // asset shorter than one buffer takes a single pass.
                while ((length = is.read(buffer))>0){
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                fos.close();
                is.close();
                zip.createNewFile();
                InputStream is1 = fa.getAssets().open("zip");
                FileOutputStream fos1 = new FileOutputStream(zip);
                byte[] buffer1 = new byte[1024];
                int length1;
                while ((length1 = is1.read(buffer1))>0){
                        fos1.write(buffer1, 0, length1);
                }
                fos1.flush();
                fos1.close();
                is1.close();
                    
            } catch (IOException e) {
            	e.printStackTrace();
                // This runs on the AsyncTask's worker thread, so the alert must be posted to the
                // UI thread.
                fa.runOnUiThread(new Runnable() {
                    public void run() {
                AppMsg.makeText (fa, "Something went wrong. Please try again!", AppMsg.STYLE_ALERT).show();
                    }
                });
                // An asset or write failure is the only case that returns false. Stream handles
                // are not closed on this path.
                return false;
            }
            // Both the busybox and the plain mount forms are tried, so /system becomes writable on
            // builds that lack either one. The partition is remounted read-only the same way after
            // the binary is installed.
            cmd.su.runWaitFor("busybox mount -o remount,rw /system");
            cmd.su.runWaitFor("mount -o remount,rw /system");
            cmd.su.runWaitFor("cp -fp " + zip.getAbsolutePath() + " /system/xbin/zip");
            // Mode 0777 lets the later su shells run /system/xbin/zip as plain "zip".
            cmd.su.runWaitFor("chmod 0777 /system/xbin/zip");
            cmd.su.runWaitFor("mount -o remount,ro /system");
            cmd.su.runWaitFor("busybox mount -o remount,ro /system");
            return true;
    }


	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    	inflater.inflate(R.menu.main, menu);
	    }

		/**
		 * Maps each optional checkbox to its flag by view id. Ids not listed, such as the disabled
		 * build.prop and init.d boxes, fall through the switch and change nothing.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch(buttonView.getId()) {
			case R.id.gps:
				if (buttonView.isChecked()) {
					backupGps = true;
				} else {
					backupGps = false;
				}
				break;
			case R.id.sysctl:
				if (buttonView.isChecked()) {
					backupSysctl = true;
				} else {
					backupSysctl = false;
				}
				break;
			case R.id.cpu:
				if (buttonView.isChecked()) {
					backupCpu = true;
				} else {
					backupCpu = false;
				}
				break;
			case R.id.entropy:
				if (buttonView.isChecked()) {
					deleteRngd = true;
				} else {
					deleteRngd = false;
				}
				break;
			}
			
		}

}
