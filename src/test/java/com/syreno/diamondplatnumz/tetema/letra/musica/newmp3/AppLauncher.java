/*
 * Builds an AppHost before launching, so its constructor has already cleared the statics and wired
 * the service binders the screen uses. It then opens the screen, waits for its track list, prints
 * the toolbar title, the row titles and the visible controls, and renders the window into a PNG.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): opens the screen named by -Dscreen (default the first launcher)
 * under Robolectric as its launcher entry does, prints what it shows and saves a screenshot to
 * target/. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The value is both the class's simple name in the app package and the screenshot's file
        // name.
        String name = System.getProperty("screen", "Audio488818");
        Class<? extends Activity> type = Class.forName(AppHost.PACKAGE + "." + name).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity screen = host.launch(type).get();
        // Rows fill in from worker threads, so this settles and polls, failing after 10 s if none
        // appear.
        host.await("track rows", () -> !ScreensTest.rowTitles(screen).isEmpty());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        for (String row : ScreensTest.rowTitles(screen)) {
            System.out.println("Track: " + row);
        }
        print(screen.findViewById(R.id.music_controls));
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the decor view at the bitmap's exact 480x800 size makes the
        // drawing fill it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target/
        // does not exist.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A hidden view is skipped with its whole subtree; Button subclasses TextView, so it prints
     * its text, not its description.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("Control text: " + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println("Button: " + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
