/*
 * The start. Robolectric is the app's host here, and this launcher does the host's part: it
 * registers the car-link status stand-in, builds and resumes the real MainActivity, starts the
 * service the hub asked for, prints the hub's texts, saves a picture of the hub to hub.png
 * (target/hub.png), and keeps the process running for hub.seconds (30), printing the texts again
 * whenever they change. Run: mvn -B test -Pstart -Dhub.seconds=120 (see README).
 */
package dev.aurora.glass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carlink.CarStatusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubLauncher {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(CarStatusProvider.class, CarStatusProvider.AUTHORITY);
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = shadowOf(hub).getNextStartedService();
        if (asked != null) Robolectric.buildService(GlassService.class, asked).create().startCommand(0, 1);
        View root = hub.getWindow().getDecorView();
        String shown = texts(root);
        System.out.println(shown);

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String file = System.getProperty("hub.png", "target/hub.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("hub picture: " + file);

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("hub.seconds", 30);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String now = texts(root);
            if (!now.equals(shown)) System.out.println(shown = now);
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return "  " + ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
