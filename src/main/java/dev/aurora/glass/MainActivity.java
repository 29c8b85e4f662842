/*
 * The hub, and the app's start. onCreate starts the keep-alive service and, once per process, the
 * front door, the engine and its link to the phone. The screen is a glass card over the wallpaper:
 * an orb whose accent tells the car-link state, the probe's summary, the engine's state and the
 * viewer's address, refreshed every second while shown, and a button to the system car-link page.
 */
package dev.aurora.glass;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.aurora.glass.engine.AuroraEngine;
import dev.aurora.glass.engine.VivoEnv;
import dev.aurora.glass.engine.VivoProtocol;
import dev.aurora.glass.engine.VivoSession;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Everything outside the started block runs on each onCreate, so a recreated activity rebuilds its
 * views but reuses the door, engine and link.
 */
public final class MainActivity extends Activity {

    /** Orb accents: linked, present but not linked, not found. */
    static final int LINKED = 0xFF4ADE80, NOT_LINKED = 0xFFF5B942, NOT_FOUND = 0xFFF0616D;

    /**
     * Static and checked under the class lock, so the door, engine and link start once per process
     * even if onCreate runs again.
     */
    private static boolean started;

    private final Handler main = new Handler(Looper.getMainLooper());
    private GlassCard card;
    private StatusOrb orb;
    private TextView carLink, engine, hint;
    /**
     * Reschedules itself after each update, so one post starts a once-a-second loop and a single
     * removeCallbacks stops it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Asked on every onCreate, unlike the one-time startup below.
        GlassService.start(this);
        synchronized (MainActivity.class) {
            if (!started) {
                started = true;
                FrontDoor.get().start(getApplicationContext(), FrontDoor.PORT);
                AuroraEngine.get().attach();
                AuroraEngine.get().setLink(new VivoSession(
                        System.getProperty("aurora.link.host", VivoProtocol.MDNS_HOST)));
            }
        }

        FrameLayout root = new FrameLayout(this) {
            @Override protected void onDraw(Canvas c) { Wallpaper.draw(c, getWidth(), getHeight()); }
        };
        // A ViewGroup skips onDraw by default; without this line the wallpaper would never be
        // painted.
        root.setWillNotDraw(false);

        card = new GlassCard(this);
        int pad = Ui.dp(this, 22);
        card.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        orb = new StatusOrb(this);
        head.addView(orb, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        TextView title = Ui.text(this, getString(R.string.app_name), 24, 0xFFFFFFFF, 1);
        title.setPadding(Ui.dp(this, 12), 0, 0, 0);
        head.addView(title);
        card.addView(head);

        // The order of line() calls fixes the order in the card: car link, engine state, address,
        // then the button and the hint.
        carLink = line(16, 0xE6FFFFFF, 0);
        engine = line(13, 0xB3FFFFFF, 3);
        // The address is computed once here and is not refreshed by update().
        line(13, 0xB3FFFFFF, 3).setText("https://" + address() + ":" + FrontDoor.PORT + "/");

        TextView open = Ui.text(this, "打开车载连接", 16, 0xFFFFFFFF, 1);
        open.setGravity(Gravity.CENTER);
        open.setPadding(pad, Ui.dp(this, 12), pad, Ui.dp(this, 12));
        open.setBackground(Ui.liquid(0x405B8DEF, 0x205B8DEF, 0x66FFFFFF, Ui.dp(this, 18), Ui.dp(this, 1)));
        Ui.pressable(open);
        open.setOnClickListener(v -> {
            // The hint stays empty until an attempt to open fails.
            if (!VivoEnv.openCarlife(this)) hint.setText("无法打开系统车载连接页面");
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 18);
        card.addView(open, lp);
        // Added after the button, so it sits below it.
        hint = line(12, NOT_LINKED, 0);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL);
        cp.setMargins(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        root.addView(card, cp);
        setContentView(root);
        // Fills the texts at once, so they are not blank before the first refresh tick.
        update();
    }

    /**
     * Creates an empty text, gives it 10dp of top spacing and appends it to the card.
     */
    private TextView line(float sp, int color, int weight) {
        TextView t = Ui.text(this, "", sp, color, weight);
        t.setPadding(0, Ui.dp(this, 10), 0, 0);
        card.addView(t);
        return t;
    }

    private void update() {
        VivoEnv.State s = VivoEnv.check(this);
        // connected is checked before available, so connected=false with available=true gives
        // NOT_LINKED, and both false give NOT_FOUND.
        orb.setAccent(s.connected ? LINKED : s.available ? NOT_LINKED : NOT_FOUND);
        carLink.setText(VivoEnv.summary(this));
        engine.setText("engine: " + AuroraEngine.get().state());
    }

    /** This device's first non-loopback IPv4 address, as viewers on the network reach it. */
    private static String address() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(n.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Throwable ignored) {
        }
        return "127.0.0.1";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post rather than postDelayed, so the screen updates as soon as it shows and then every
        // second.
        main.post(refresh);
    }

    @Override
    protected void onPause() {
        // Stops the loop while hidden, so no updates run in the background.
        main.removeCallbacks(refresh);
        super.onPause();
    }
}
