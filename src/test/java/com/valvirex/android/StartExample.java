/*
 * Drives a real app start and dumps what it reaches rather than asserting. It launches the app,
 * starts whichever activity the launcher leads to and idles the looper. It then prints the visible
 * texts and draws the window into a PNG under target. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.valvirex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start example (not a test): starts the cloud server stand-in, does the host's part,
 * launches the app from its launcher, prints the texts of the screen it reaches and writes a PNG
 * of it to target/start.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppTestSupport app = new AppTestSupport();
        try {
            Intent next = AppTestSupport.launch();
            @SuppressWarnings("unchecked")
            Class<? extends AppCompatActivity> screen =
                (Class<? extends AppCompatActivity>) Class.forName(next.getComponent().getClassName());
            AppCompatActivity activity = AppTestSupport.start(screen, next);
            // Runs work the new screen posted, so the texts and the drawing reflect its settled
            // state.
            ShadowLooper.idleMainLooper();
            System.out.println("Reached " + screen.getSimpleName() + ":");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Sized from the laid-out decor view, so the image matches the window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A white fill first, so transparent areas do not come out black.
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            // The path is relative to the working directory; try-with-resources closes the file
            // even if compression fails.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start.png");
        } finally {
            app.close();
        }
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shows the text, else the hint in brackets, else an empty string, which is not
            // printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
