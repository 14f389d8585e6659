package com.solmeno.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as the launcher does (README: mvn -q test -Dtest=StartApp),
 * prints what it did and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    /**
     * This only prints and saves a picture; nothing is asserted.
     */
    @Test
    public void run() throws Exception {
        Intent intent = launcher();
        System.out.println("launcher intent: " + intent);
        start(intent);
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        for (NotificationChannel c : act.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + c.getId() + " (" + c.getName() + ")");
        }
        // This throws if the app asked for no permissions, because the last request is then null.
        System.out.println("permissions asked: "
                + String.join(", ", shadowOf(act).getLastRequestedPermission().requestedPermissions));
        System.out.println("page script run: " + web.getLastEvaluatedJavascript());
        View window = act.getWindow().getDecorView();
        // createBitmap throws if the window is not laid out yet, since it has zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window picture: target/start.png");
    }
}
