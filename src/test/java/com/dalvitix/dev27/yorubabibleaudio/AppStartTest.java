/*
 * Starts the app through AppHarness and checks that the launched activity is the class named first
 * in activity_000_classes, with the Audio29182 title and one list row per track title. It then
 * lays the window's decor view out at 480 by 800 pixels, draws it into a bitmap of the same size
 * and writes target/screenshot.png, printing the title, rows and file path to standard output.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Starts the app in its host: prints the first screen's title and rows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsOnFirstScreenWithItsTracks() throws Exception {
        AppHarness harness = new AppHarness();
        Activity activity = harness.startApp();
        String first = activity.getResources().getStringArray(R.array.activity_000_classes)[0];
        // The array holds class names relative to the package, so the package name and a dot are
        // prefixed before comparing with the running activity's class name.
        assertEquals(activity.getPackageName() + "." + first, activity.getClass().getName());

        List<String> rows = AppHarness.rows(activity);
        System.out.println("Title: " + activity.getTitle());
        for (String row : rows) {
            System.out.println("  row: " + row);
        }
        assertEquals(activity.getString(R.string.Audio29182_activity_title), activity.getTitle().toString());
        assertEquals(activity.getResources().getStringArray(R.array.Audio29182_track_titles).length, rows.size());

        View root = activity.getWindow().getDecorView();
        // Measure and layout must both run before draw so every view has its bounds; the EXACTLY
        // specs force the tree to the bitmap's 480 by 800 size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // A non-empty file is the only check on the screenshot; its pixels are not compared.
        assertTrue(out.length() > 0);
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
