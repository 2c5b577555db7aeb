/*
 * Drives MainActivity under Robolectric on a 960x540 landscape screen with native graphics and
 * writes a PNG of the window after each stage. When the evsanix.list property is set, that value
 * is stored as playlist_url before the activity is built. The test then lets the splash time pass,
 * saves the next screen, and clicks the first view showing "Configurações" to save a third.
 * Without the property only the splash and entry screens are saved.
 */
package com.evsanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test suite: runs the app from MainActivity as the host does, against the panel
 * at -Devsanix.panel, and saves each screen it reaches under target/screens/. With -Devsanix.list
 * it stores that M3U address first, so the home opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launch {
    /**
     * Set in run before the first save or settle; both read its window, so neither may run before
     * the activity is built.
     */
    MainActivity activity;

    @Test public void run() throws Exception {
        String list = System.getProperty("evsanix.list");
        // commit writes synchronously, so the address is stored before the activity is built on
        // the next line.
        if (list != null) Profiles.preferences(RuntimeEnvironment.getApplication()).edit().putString("playlist_url", list).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save("1-splash");
        // Moves the main looper's clock forward by the splash length, so callbacks posted with
        // that delay run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StartupSplash.DURATION_MS));
        settle();
        save(list == null ? "2-entry" : "2-home");
        if (list != null) {
            ArrayList<View> settings = new ArrayList<>();
            // Matching is case-insensitive containment; get(0) throws IndexOutOfBoundsException if
            // no view shows the text.
            activity.getWindow().getDecorView().findViewsWithText(settings, "Configurações", View.FIND_VIEWS_WITH_TEXT);
            settings.get(0).performClick();
            settle();
            save("3-settings");
        }
    }

    void settle() throws InterruptedException {
        // Forty rounds give about 2 s of both real and looper time; the real sleep lets work on
        // other threads finish and post back, and idleFor then runs what was posted.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    void save(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this needs the laid-out window that
        // setup() produces.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; a later save with the same name overwrites the file.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
