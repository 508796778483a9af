/*
 * One test builds the activity through its full setup, reads a few texts by view ID, walks the
 * list's rows into one-line summaries, then measures, lays out and draws the whole window at a
 * fixed 480 by 800 pixels into a bitmap saved as PNG.
 */
package com.renvafen.ufashifa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the screen as the launcher would, lets its services bind and its
 * playlist arrive, prints what it shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Host.bindServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Audio438760 screen = Robolectric.buildActivity(Audio438760.class, launch).setup().get();
        Host.pump();

        System.out.println("Screen: " + screen.getTitle());
        System.out.println("Track: " + text(screen, R.id.track_title) + "   " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        // With the stubbed RecyclerView, child 0 is the vertical column that holds one row view
        // per adapter item.
        ViewGroup rows = (ViewGroup)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            System.out.println("  " + (i + 1) + ". " + rowText(rows.getChildAt(i)));

        View root = screen.getWindow().getDecorView();
        // EXACTLY specs force the view tree to the bitmap's 480 by 800 size, whatever size setup
        // gave it, so the drawing fills the picture exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Assumes the ID names a TextView in the screen's layout; a missing view throws
     * NullPointerException and another view type throws ClassCastException.
     */
    private static String text(Audio438760 screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /**
     * Recurses depth first: a TextView yields its text, a group joins its visible children's
     * non-empty parts with " - ", and anything else yields "". A row holding visible texts "Chime"
     * and "0:03" plus a hidden third gives "Chime - 0:03".
     */
    private static String rowText(View row) {
        if (row instanceof TextView)
            return ((TextView)row).getText().toString();
        StringBuilder text = new StringBuilder();
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)row).getChildCount(); i++) {
                View child = ((ViewGroup)row).getChildAt(i);
                String part = child.getVisibility() == View.VISIBLE ? rowText(child) : "";
                if (!part.isEmpty())
                    text.append(text.length() > 0 ? " - " : "").append(part);
            }
        return text.toString();
    }
}
