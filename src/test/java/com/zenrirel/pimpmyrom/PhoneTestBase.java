/*
 * Base for the Robolectric tests. Before each test it runs stubs/phone.sh to rebuild the files
 * under /system and /data, starts the download server when no proxy is set, and makes AsyncTasks
 * run inline. Its helpers open a screen through a new MainActivity and its tabs, click views and
 * then run the main looper, and poll for work that runs on other threads. They also collect the
 * texts on screen and read files such as the su log.
 */
package com.zenrirel.pimpmyrom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Lays the phone stand-in anew before each test and opens screens as MainActivity does. */
abstract class PhoneTestBase {

    @Before
    public void layPhone() throws Exception {
        // A nonzero exit stops the test, because every test reads files this script lays out.
        if (new ProcessBuilder("sh", "stubs/phone.sh").inheritIO().start().waitFor() != 0) {
            fail("stubs/phone.sh failed");
        }
        // When http.proxyHost is set, downloads are left to go through that proxy and no local
        // server is started.
        if (System.getProperty("http.proxyHost") == null) {
            stubs.DownloadServer.start(new File("stubs/www"));
        }
        // AsyncTasks run at once on the calling thread; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts MainActivity and picks tabs until the given screen shows. */
    static <T extends Fragment> T open(Class<T> screen) {
        // Each call builds a new activity, so state reaches the screen only through saved
        // preferences and files.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++) {
            activity.getSupportActionBar().setSelectedNavigationItem(i);
            // Idling lets the tab's fragment transaction run before the content is looked up.
            idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (screen.isInstance(shown)) {
                return screen.cast(shown);
            }
        }
        throw new AssertionError(screen + " is not on a tab");
    }

    /** Holds back the AsyncTasks started from now on, to show that the UI thread leaves their work to them. */
    static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // This executor stays in force until the next @Before sets the inline one again.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // The click's posted work and AsyncTask results run before the caller checks anything.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, for work that the screens hand to threads of their own. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idle plus a 20 ms sleep give other threads about 10 seconds before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The texts that the views below root show, AppMsg alerts among them. */
    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the parents, so texts inside hidden rows are left out.
        if (root instanceof TextView && root.isShown()) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are visited depth first, so texts come in layout order, a parent's own
                // text before its children's.
                texts.addAll(shownTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Whether the screen's window shows the text, as an AppMsg alert does. */
    static boolean windowShows(Fragment screen, String text) {
        // The search starts at the decor view, so texts outside the fragment's own views count
        // too.
        return shownTexts(screen.getActivity().getWindow().getDecorView()).contains(text);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static String suLog() throws Exception {
        // Reading the file at this path is how tests see which commands were sent to su.
        return read("/data/local/tmp/su.log");
    }
}
