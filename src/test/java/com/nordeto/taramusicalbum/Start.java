/*
 * Opens one album screen, picked by class name, in a test and reports what it shows. It waits on
 * the Host until the track list fills or a toast appears, then optionally clicks a track and waits
 * for a details dialog or a toast. It prints the title, tracks, any toast and any dialog. Finally
 * it renders the screen, with the dialog drawn dimmed and centred over it, into a PNG.
 */
package com.nordeto.taramusicalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not one of the tests: it opens the screen of album -Dalbum (471013 when not given)
 * under Robolectric, with the Host running the services that it starts, taps track -Dtrack (counted from 1) when
 * given, then prints what the screen shows and draws it to target/Audio&lt;album&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        final String album = System.getProperty("album", "471013");
        // Integer.getInteger gives 0 when the property is missing or not a number, so 0 means no
        // track is tapped.
        final int track = Integer.getInteger("track", 0);
        final Host host = new Host();
        // Class.forName fails when no Audio class exists for the album, and asSubclass fails when
        // the class is not an Activity.
        final Activity screen = Robolectric.buildActivity(
                Class.forName("com.nordeto.taramusicalbum.Audio" + album).asSubclass(Activity.class)).setup().get();
        final ListView list = screen.findViewById(R.id.tracks);
        host.runUntil(() -> list.getCount() > 0 || ShadowToast.getLatestToast() != null);
        if (track > 0) {
            // List positions count from 0, so track 1 clicks position 0.
            shadowOf(list).performItemClick(track - 1);
            host.runUntil(() -> Host.details() != null || ShadowToast.getLatestToast() != null);
        }
        host.runUntil(() -> true);
        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        final AlertDialog dialog = Host.details();
        if (dialog != null) {
            // Each message line is indented two spaces to sit under the Dialog heading.
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
        }
        final String png = "target/Audio" + album + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            draw(screen, dialog).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png);
    }

    private static Bitmap draw(Activity screen, Dialog dialog) {
        final View root = screen.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            final View window = dialog.getWindow().getDecorView();
            // The dialog gets exactly 90% of the screen width, for example 972 px on a 1080 px
            // screen, and at most the screen height.
            window.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // Alpha 128 of 255 dims the screen behind the dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog; with 1080 and 972 px widths, the x offset is 54 px.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
