/*
 * A fragment that downloads a zip archive for the chosen release, unpacks it over /system with
 * root shell commands, can delete those files again, and turns a block of audio properties in
 * /system/build.prop on or off. The buttons go through onClick to downloadBeats, to the
 * DoInBackground task that calls install, or to uninstall. The Switch goes through the
 * CompoundButton onCheckedChanged to add or strip the property lines, and the RadioGroup sets
 * isIcs, which picks the download URL. Both choices are kept in the SharedPreferences file named
 * by PREFS_NAME and restored in onCreateView. Every root operation ends with a reboot
 * notification, and install expects the archive that downloadBeats wrote to already exist.
 */
package com.zenrirel.pimpmyrom;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenrirel.pimpmyrom.util.CMDProcessor;
import com.devspark.appmsg.AppMsg;

import de.ankri.views.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements all three listener interfaces so the fragment itself handles button clicks, switch
 * changes and radio changes, telling the sources apart by view id.
 */
public class ModsBeats extends SherlockFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Preferences file holding two booleans: BEATS_IS_ON for the switch and IS_ICS for the release
     * choice.
     */
    public static final String PREFS_NAME = "SharedPrefsBeats";
    private Button download, install, uninstall;
    private Switch toggle;
    private RadioGroup version;
    /**
     * isIcs picks the archive URL in downloadBeats. avoidCheck is true only while code sets the
     * switch itself, so the switch listener then records the preference but skips the root work.
     */
    private Boolean isIcs = false, avoidCheck;
    private ScrollView scrollView;
    private String file_url;
    /**
     * Static and replaced on every uninstall call; the uninstall worker thread posts its
     * completion message through whichever instance is current.
     */
    private static Handler handler;
    private SharedPreferences beatsPrefs;
    /**
     * Cached in onCreateView and used for dialogs, preferences, UI-thread posts and notifications.
     */
    private SherlockFragmentActivity activity;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        activity = super.getSherlockActivity();
        scrollView = (ScrollView) inflater.inflate(R.layout.mods_beats, container, false);
        toggle = (Switch) scrollView.findViewById(R.id.toggle);
        download = (Button) scrollView.findViewById(R.id.downloadButton);
        install = (Button) scrollView.findViewById(R.id.installButton);
        uninstall = (Button) scrollView.findViewById(R.id.uninstallButton);
        download.setOnClickListener(this);
        install.setOnClickListener(this);
        uninstall.setOnClickListener(this);
        toggle.setOnCheckedChangeListener(this);
        version = (RadioGroup) scrollView.findViewById(R.id.versionGroup);
        version.setOnCheckedChangeListener(this);
        beatsPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Restoring the switch fires onCheckedChanged. With avoidCheck true, restoring true stores
        // the value and takes the else branch, which resets the flag without touching build.prop.
        // Restoring false onto an unchecked switch fires nothing, and the line below clears the
        // flag in that case.
        avoidCheck = true;
        toggle.setChecked(beatsPrefs.getBoolean("BEATS_IS_ON", false));
        avoidCheck = false;
        // A missing IS_ICS key reads as false and selects gb. Calling check fires the RadioGroup
        // listener, which is what sets the isIcs field from the stored value.
        if(!beatsPrefs.getBoolean("IS_ICS", false)) {
            version.check(R.id.gb);
        } else if(beatsPrefs.getBoolean("IS_ICS", true)) {
            version.check(R.id.ics);
        }
        return scrollView;
    }

    /**
     * Prepares the folders through the root shell, deletes any earlier archive, picks the URL from
     * isIcs and streams the file on a new thread while a horizontal progress dialog shows the byte
     * count.
     */
    private void downloadBeats() {
        File sdCard = Environment.getExternalStorageDirectory();
        CMDProcessor cmd = new CMDProcessor();
        // Parent and child folders are made in this order because plain mkdir has no -p here. An
        // error for an existing folder is ignored, since the results are not checked.
        cmd.su.runWaitFor("mkdir " + sdCard + "/PimpMyRom");
        cmd.su.runWaitFor("mkdir " + sdCard + "/PimpMyRom/PimpMyBeats");
        // The earlier archive is removed before the new download starts, so a download that fails
        // to open leaves no old archive in place.
        cmd.su.runWaitFor("busybox rm -f " + sdCard + "/PimpMyRom/PimpMyBeats/PimpMyBeats.zip");
        cmd.su.runWaitFor("rm -f " + sdCard + "/PimpMyRom/PimpMyBeats/tmp");
        // Exactly one of these two branches runs, so file_url always matches the current radio
        // choice.
        if(isIcs) {
            file_url = "http://203.0.113.10/downloads/PimpMyBeats-ics.zip";
        }
        if(!isIcs) {
            file_url = "http://203.0.113.10/downloads/PimpMyBeats-froyo.zip";
        }
        // Declared final so the worker thread can update and dismiss the dialog.
        final ProgressDialog myProgress = new ProgressDialog(activity);
        myProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        myProgress.setMessage(getString(R.string.beats_dl));
        myProgress.setTitle(R.string.title_activity_beats);
        // Touching outside the dialog will not close it; only the worker closes it.
        myProgress.setCanceledOnTouchOutside(false);
        myProgress.show();

        // The network read runs on its own thread so the UI thread is not blocked while the file
        // arrives.
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(file_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoOutput(false);
                    urlConnection.connect();
                    File sdCard = Environment.getExternalStorageDirectory();
                    // Same path the shell commands above cleared. A child path with a leading
                    // slash still resolves under sdCard.
                    File file = new File(sdCard, "/PimpMyRom/PimpMyBeats/PimpMyBeats.zip");
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    InputStream inputStream = urlConnection.getInputStream();
                    // Used as the progress maximum. HttpURLConnection returns -1 when the response
                    // has no length header.
                    int totalSize = urlConnection.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    myProgress.setMax(totalSize);
                    // Reads up to 1024 bytes at a time until read returns -1 at end of stream.
                    // Progress is the running total; for example, reads of 1024, 1024 and 500
                    // bytes leave progress at 2548.
                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        myProgress.setProgress(downloadedSize);
                    }
                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                    // The dialog closes only after both streams are closed, so the archive is
                    // complete on disk by the time it disappears.
                    myProgress.dismiss();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    myProgress.dismiss();
                    // AppMsg adds a view, so it has to be posted to the UI thread from this
                    // worker.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppMsg.makeText(activity, "Something went wrong. Please try again!", AppMsg.STYLE_ALERT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the DoInBackground worker thread. It remounts /system writable, extracts the archive
     * to a scratch folder, copies it over /system, sets modes and owners, then remounts read-only.
     * Each runWaitFor waits for its command, so the steps run strictly in order.
     */
    private void install() {
        String sdCard = Environment.getExternalStorageDirectory().toString();
        CMDProcessor cmd = new CMDProcessor();
        // Both the busybox and the plain mount form are tried, and whichever one exists on the
        // device does the work. Results are not checked.
        cmd.su.runWaitFor("busybox mount -o remount,rw /system");
        cmd.su.runWaitFor("mount -o remount,rw /system");
        // The scratch folder is emptied first so files left over from an earlier archive are not
        // copied again.
        cmd.su.runWaitFor("busybox rm -rf " + sdCard + "/PimpMyRom/tmp");
        cmd.su.runWaitFor("mkdir -p " + sdCard + "/PimpMyRom/tmp");
        cmd.su.runWaitFor("unzip " + sdCard + "/PimpMyRom/PimpMyBeats/PimpMyBeats.zip -d " + sdCard + "/PimpMyRom/tmp");
        cmd.su.runWaitFor("busybox cp -Rfp " + sdCard + "/PimpMyRom/tmp/* /system");
        // Removed after the copy, so it is gone even if the archive contained a file by that name.
        cmd.su.runWaitFor("busybox rm -f /system/app/DSPManager.apk");
        // Files under /system/bin get mode 0755 so they can be executed.
        cmd.su.runWaitFor("chmod 0755 /system/bin/basimage_ibeats.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/basimage_ibeats_solo.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/basimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/basimage_ibeats_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/beatsbass");
        cmd.su.runWaitFor("chmod 0755 /system/bin/beatsnormal");
        cmd.su.runWaitFor("chmod 0755 /system/bin/dynimage_ibeats.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/dynimage_ibeats_solo.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/dynimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/dynimage_ibeats_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/peqimage_ibeats.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/peqimage_ibeats_solo.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/peqimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/peqimage_ibeats_x.bin");
        cmd.su.runWaitFor("chmod 0755 /system/bin/sound");
        cmd.su.runWaitFor("chmod 0755 /system/bin/sound8960");
        cmd.su.runWaitFor("chmod 0755 /system/bin/sound8x60");
        cmd.su.runWaitFor("chmod 0755 /system/bin/snd8k");
        cmd.su.runWaitFor("chmod 0755 /system/bin/snd");
        cmd.su.runWaitFor("chmod 0755 /system/bin/pnpmgr");
        cmd.su.runWaitFor("chmod 0755 /system/bin/spkamp");
        cmd.su.runWaitFor("chmod 0755 /system/bin/mm-audio-acdb-test");
        // Packages and framework jars get 0644 and root ownership (uid and gid 0).
        cmd.su.runWaitFor("chmod 0644 /system/app/PimpMyBeats.apk");
        cmd.su.runWaitFor("chown 0:0 /system/app/PimpMyBeats.apk");
        cmd.su.runWaitFor("chmod 0644 /system/app/DolbyMobile.apk");
        cmd.su.runWaitFor("chown 0:0 /system/app/DolbyMobile.apk");
        cmd.su.runWaitFor("chmod 0644 /system/app/AudioEffectService.apk");
        cmd.su.runWaitFor("chown 0:0 /system/app/AudioEffectService.apk");
        cmd.su.runWaitFor("chmod 0644 /system/framework/com.srs.fusion.fx.jar");
        cmd.su.runWaitFor("chmod 0644 /system/framework/com.htc.fusion.fx.jar");
        cmd.su.runWaitFor("chmod 0644 /system/framework/b1.jar");
        cmd.su.runWaitFor("chown 0:0 /system/framework/com.srs.fusion.fx.jar");
        cmd.su.runWaitFor("chown 0:0 /system/framework/com.htc.fusion.fx.jar");
        cmd.su.runWaitFor("chown 0:0 /system/framework/b1.jar");
        // The read-only remount comes last so every write above happens while /system is writable.
        cmd.su.runWaitFor("busybox mount -o remount,ro /system");
        cmd.su.runWaitFor("mount -o remount,ro /system");
    }

    /**
     * Shows an indeterminate dialog, then deletes on a worker thread the same files install sets
     * permissions on. The worker signals the handler, which closes the dialog and posts the reboot
     * notification.
     */
    private void uninstall() {
        final ProgressDialog prog = new ProgressDialog(activity);
        prog.setIndeterminate(true);
        prog.setMessage("Удаление...");
        prog.setTitle("Пожалуйста подождите");
        prog.show();

        // Set up before the worker starts so it is never null when the worker finishes
        handler = new Handler() {
            // The handler is created here on the UI thread, so handleMessage runs there too and
            // may dismiss the dialog.
            @Override
            public void handleMessage(Message msg) {
                prog.dismiss();
                createNotification(1337);
                super.handleMessage(msg);
            }
        };

        // Root shell calls block, so they run off the UI thread.
        Thread thread = new Thread() {
            public void run() {
        CMDProcessor cmd = new CMDProcessor();
        cmd.su.runWaitFor("busybox mount -o remount,rw /system");
        cmd.su.runWaitFor("mount -o remount,rw /system");
        // rm -f does not fail on missing files, so uninstalling without a prior install just runs
        // through every command.
        cmd.su.runWaitFor("rm -f /system/bin/basimage_ibeats.bin");
        cmd.su.runWaitFor("rm -f /system/bin/basimage_ibeats_solo.bin");
        cmd.su.runWaitFor("rm -f /system/bin/basimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/basimage_ibeats_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/beatsbass");
        cmd.su.runWaitFor("rm -f /system/bin/beatsnormal");
        cmd.su.runWaitFor("rm -f /system/bin/dynimage_ibeats.bin");
        cmd.su.runWaitFor("rm -f /system/bin/dynimage_ibeats_solo.bin");
        cmd.su.runWaitFor("rm -f /system/bin/dynimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/dynimage_ibeats_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/peqimage_ibeats.bin");
        cmd.su.runWaitFor("rm -f /system/bin/peqimage_ibeats_solo.bin");
        cmd.su.runWaitFor("rm -f /system/bin/peqimage_ibeats_solo_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/peqimage_ibeats_x.bin");
        cmd.su.runWaitFor("rm -f /system/bin/sound");
        cmd.su.runWaitFor("rm -f /system/bin/sound8960");
        cmd.su.runWaitFor("rm -f /system/bin/sound8x60");
        cmd.su.runWaitFor("rm -f /system/bin/snd8k");
        cmd.su.runWaitFor("rm -f /system/bin/snd");
        cmd.su.runWaitFor("rm -f /system/bin/pnpmgr");
        cmd.su.runWaitFor("rm -f /system/bin/spkamp");
        cmd.su.runWaitFor("rm -f /system/bin/mm-audio-acdb-test");
        cmd.su.runWaitFor("rm -f /system/app/PimpMyBeats.apk");
        cmd.su.runWaitFor("rm -f /system/app/DolbyMobile.apk");
        cmd.su.runWaitFor("rm -f /system/app/AudioEffectService.apk");
        cmd.su.runWaitFor("rm -f /system/framework/com.srs.fusion.fx.jar");
        cmd.su.runWaitFor("rm -f /system/framework/com.htc.fusion.fx.jar");
        cmd.su.runWaitFor("rm -f /system/framework/b1.jar");
        cmd.su.runWaitFor("busybox mount -o remount,ro /system");
        cmd.su.runWaitFor("mount -o remount,ro /system");
        // Sent only after the final remount returns, so the dialog stays up for the whole removal.
        handler.sendEmptyMessage(0);

            }
        };
        thread.start();
    }

    /**
     * Builds a notification that opens RebootActivity. The single argument serves as the
     * timestamp, as part of the intent data and as the notification id.
     */
    private void createNotification(long when) {

        String notificationContent = "The changes you made require a reboot.";
        String notificationTitle = "Reboot Required";
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Intent intent = new Intent(activity.getApplicationContext(), RebootActivity.class);
        // Intent matching compares the data URI, so a different when value gives a separate
        // PendingIntent instead of reusing an earlier one.
        intent.setData(Uri.parse("content://" + when));
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity.getApplicationContext())
            .setWhen(when)
            .setContentText(notificationContent)
            .setContentTitle(notificationTitle)
            .setContentInfo("Tap to Reboot")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setTicker(notificationTitle)
            .setLargeIcon(largeIcon)
            .setContentIntent(pendingIntent);
            // Every caller passes the same value, so each new notification replaces the one
            // already shown instead of stacking. setAutoCancel removes it when tapped.
            notificationManager.notify((int)when, notificationBuilder.getNotification());
        }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the shared main menu to this fragment's action bar.
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.installButton:
                // Install runs in the background under a modal dialog. setChecked(true) fires the
                // switch listener only if the switch was off; it then stores BEATS_IS_ON and
                // starts the build.prop task.
                new DoInBackground().execute();
                toggle.setChecked(true);
                break;
            case R.id.uninstallButton:
                uninstall();
                break;
            case R.id.downloadButton:
                downloadBeats();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the switch is wired to this listener, so the default branch is just a guard.
        switch(buttonView.getId()) {
            case R.id.toggle:
                if(buttonView.isChecked()) {
                    // The preference is written first, whatever avoidCheck says, so the stored
                    // state always follows the switch.
                    SharedPreferences.Editor editor = beatsPrefs.edit();
                    editor.putBoolean("BEATS_IS_ON", true);
                    editor.commit();
                    // Root work runs only for changes from the user or from onClick, not for the
                    // restore in onCreateView.
                    if(!avoidCheck) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... args) {
                        CMDProcessor cmd = new CMDProcessor();
                        cmd.su.runWaitFor("busybox mount -o remount,rw /system");
                        // Each property line is deleted before the block is appended again, so
                        // turning the switch on twice still leaves one copy of each line in
                        // build.prop.
                        cmd.su.runWaitFor("busybox sed -i '/### Pimp my Beats© : Audio Properties/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.swalt.enable=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.swalt.mingain=14512/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.alc.enable=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.audio.SupportHTCHWAEC=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/af.resampler.quality=255/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.af.resampler.quality=255/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/af.resample=52000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.af.resample=52000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.dev.pm.dyn_samplingrate=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.pcm.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.pcm.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/mpq.audio.decode=true/d' /system/build.prop");
                        // Lines are added at the end of the file in this order: the marker line
                        // first, then the properties.
                        cmd.su.runWaitFor("busybox echo \"### Pimp my Beats© : Audio Properties\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"htc.audio.swalt.enable=1\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"htc.audio.swalt.mingain=14512\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"htc.audio.alc.enable=1\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"persist.audio.SupportHTCHWAEC=1\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"af.resampler.quality=255\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"persist.af.resampler.quality=255\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"af.resample=52000\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"persist.af.resample=52000\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"ro.audio.samplerate=48000\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"persist.dev.pm.dyn_samplingrate=1\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"ro.audio.pcm.samplerate=48000\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"ro.audio.pcm.samplerate=48000\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox echo \"mpq.audio.decode=true\" >> /system/build.prop");
                        cmd.su.runWaitFor("busybox mount -o remount,ro /system");
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void unused) {
                        // onPostExecute runs on the UI thread after every shell command has
                        // returned, so the notification appears only after build.prop is written.
                        createNotification(1337);
                            }
                        }.execute();
                    } else {
                        // Uses up the one-time suppression set in onCreateView; later changes run
                        // the shell commands.
                        avoidCheck = false;
                        break;
                    }
                } else if(!buttonView.isChecked()) {
                    // The off path stores false and runs the same deletions as the on path without
                    // appending, which leaves build.prop free of these lines.
                    SharedPreferences.Editor editor = beatsPrefs.edit();
                    editor.putBoolean("BEATS_IS_ON", false);
                    editor.commit();
                    if(!avoidCheck) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... args) {
                        CMDProcessor cmd = new CMDProcessor();
                        cmd.su.runWaitFor("busybox mount -o remount,rw /system");
                        cmd.su.runWaitFor("busybox sed -i '/### Pimp my Beats© : Audio Properties/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.swalt.enable=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.swalt.mingain=14512/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/htc.audio.alc.enable=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.audio.SupportHTCHWAEC=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/af.resampler.quality=255/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.af.resampler.quality=255/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/af.resample=52000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.af.resample=52000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/persist.dev.pm.dyn_samplingrate=1/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.pcm.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/ro.audio.pcm.samplerate=48000/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox sed -i '/mpq.audio.decode=true/d' /system/build.prop");
                        cmd.su.runWaitFor("busybox mount -o remount,ro /system");
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void unused) {
                        createNotification(1337);
                            }
                        }.execute();
                    } else {
                        avoidCheck = false;
                        break;
                    }
                }
                // Ends the toggle case after either branch.
                break;
            default:
                break;
        }
    }

    /**
     * Wraps install in an AsyncTask so a modal dialog can cover the blocking shell work and the
     * notification follows on the UI thread.
     */
    private class DoInBackground extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the back key cannot close the dialog while
            // install runs.
            dialog = ProgressDialog.show(activity, "Пожалуйста подождите", "Установка", true, false);
        }

        @Override
        protected Void doInBackground(final Void ... args) {
            // Returns only after every shell command in install has finished.
            install();
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            Log.v("Установить", "Установка закончилась успешно");
            // The dialog is closed before the notification is posted. This runs whether or not the
            // shell commands succeeded.
            dialog.dismiss();
            createNotification(1337);
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            cancel(true);
            dialog.dismiss();
        }
    }

    /**
     * Keeps isIcs and the IS_ICS preference in step. This also runs during the restore in
     * onCreateView. commit writes synchronously, so the choice is stored before the next download
     * reads isIcs.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId) {
            case R.id.ics:
                isIcs = true;
                SharedPreferences.Editor editor = beatsPrefs.edit();
                editor.putBoolean("IS_ICS", isIcs);
                editor.commit();
                break;
            case R.id.gb:
                isIcs = false;
                SharedPreferences.Editor editor1 = beatsPrefs.edit();
                editor1.putBoolean("IS_ICS", isIcs);
                editor1.commit();
                break;
            default:
                break;
        }
    }
}
