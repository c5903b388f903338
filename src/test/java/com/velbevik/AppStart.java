/*
 * Runs one full cold start against the local stub server and reports what a user would land on.
 * The server starts first and its address goes into the guide.server property before launch, since
 * that property is how the app is pointed at it. The server is stopped in finally, so it goes down
 * even when the drive throws. After the next screen appears, two more simulated seconds let its
 * content load. Then its texts are printed and its decor view is measured, laid out and drawn at a
 * fixed 1080×1920 into a PNG under target.
 */
package com.velbevik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.stubserver.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests: surefire runs it only when named with -Dtest).
 * It does the host's part: starts the replacement server, then (StartDriver) resolves the MAIN/LAUNCHER
 * intent of the application the manifest names and drives the main looper through the splash screen's
 * tasks until another screen shows; it prints that screen's class and visible texts and saves its picture.
 * This host has no Play services: their fused location answers from the platform LocationManager
 * (PlatformFusedLocation), as in the job tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlatformFusedLocation.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Setting the start.log system property routes Robolectric's log output to the console.
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        ReplacementServer server = new ReplacementServer(0, new File("stubs/server-data")).start();
        System.setProperty("guide.server", server.getAddress());
        try {
            Activity shown = StartDriver.next(StartDriver.launch());
            StartDriver.idle(2000);
            System.out.println("Showing: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            // The view is measured and laid out at exactly the bitmap's size before drawing, so
            // the picture covers the whole window whatever size the host gave it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Picture: " + out.getPath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks depth first. A view that is not VISIBLE skips its whole subtree, and a TextView with
     * empty text prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
