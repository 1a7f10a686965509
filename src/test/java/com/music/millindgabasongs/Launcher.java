/*
 * Launches the main activity through Host and waits for the track list to fill. It then renders
 * the window's decor view into a bitmap and prints the toolbar title, the texts of each row and
 * the control bar's texts. Nothing is asserted; the output is meant to be read by a person.
 */
package com.music.millindgabasongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way its users do, with Robolectric as its host: `mvn -q test -Dtest=Launcher`.
 * Saves a picture of the window to target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.start();
        Audio469145 activity = Host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The result of the wait is ignored, so an empty list still gives a picture with no rows.
        // The extra pump lets work triggered by the first rows settle.
        Host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        Host.pump();

        View window = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so the window must already have
        // been laid out by the launch and pumps above.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Control bar: " + texts(activity.findViewById(R.id.music_controls)));
        System.out.println("Picture: target/screen.png");
    }

    /**
     * A visible TextView gives its text in brackets, and a hidden one gives nothing. A group joins
     * its children's texts and then adds its own visible content description in parentheses, so a
     * row holding title "A" and a button described "Play" gives "[A](Play)". A TextView's own
     * content description is never printed.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        if (view.getContentDescription() != null && view.getVisibility() == View.VISIBLE) {
            text.append("(").append(view.getContentDescription()).append(")");
        }
        return text.toString();
    }
}
