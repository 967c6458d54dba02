/*
 * Launches LoginActivity under Robolectric against a server that ServerStandIn starts, prints the
 * visible texts of its view tree, and writes a PNG screenshot. The order matters.
 * Command.SERVER_API_URL is set and ServiceHost is reset before the activity is built, so the
 * screen's requests and service starts reach this server and a clean host. serveStartedServices
 * runs after setup, so any service the screen started exists before the capture.
 */
package com.mivevex.finder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.finder.activity.LoginActivity;
import com.mivevex.finder.host.ServerStandIn;
import com.mivevex.finder.host.ServiceHost;
import com.mivevex.finder.network.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host (Robolectric) against the server stand-in, and prints the
 * launcher screen's visible texts and a screenshot path. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        Command.SERVER_API_URL = server.apiUrl();
        ServiceHost.reset();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ServiceHost.serveStartedServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (server " + server.apiUrl() + ")");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and the native graphics mode on the
        // class makes draw paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        server.stop();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children, so only what the
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field prints its hint in brackets instead, and a view with neither text nor
            // hint prints nothing.
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
