/*
 * Starts MainActivity under Robolectric after the usual per-test setup. It prints every shown text
 * and draws the window into a PNG at target/screenshot.png.
 */
package com.zenrirel.pimpmyrom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): lays the phone stand-in, starts MainActivity under Robolectric, prints what
 * its screen shows, saves a screenshot to target/screenshot.png and exits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PhoneTestBase {

    public static void main(String[] args) {
        // JUnitCore.main runs the test below, with the @Before setup first, then calls System.exit
        // with the result.
        JUnitCore.main(StartApp.class.getName());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("The screen shows: " + shownTexts(window));
        // The bitmap takes the size the decor view was given at layout, so the window must be laid
        // out before this point.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 changes nothing.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
