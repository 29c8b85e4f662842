/*
 * Reads the vendor car-networking provider's two tables into a State snapshot, and starts the
 * system car-link screen. summary and ready call check afresh, so each of their calls costs two
 * provider queries. openCarlife needs only an Activity to start intents from.
 */
package dev.aurora.glass.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/** Probe of vivo's car-networking state through its content provider, plus a launcher for the
 *  system car-link page. */
public final class VivoEnv {

    public static final Uri CAR_STATUS   = Uri.parse("content://com.vivo.car.networking.screen/car_connect_status");
    public static final Uri DISPLAY_AGREED = Uri.parse("content://com.vivo.car.networking.screen/is_display_agreed");

    /**
     * Filled only by check; -1 in the int fields means the column or row was absent or unreadable.
     */
    public static final class State {
        public boolean available;     // had a status row at all (false ⇒ provider missing or empty)
        public boolean connected;     // result > 0 — the car is actively linked
        public boolean displayAgreed; // RESULT > 0 — the display agreement was given
        public int result = -1, connectType = -1, manufacturer = -1, carType = -1;
        public String error;
    }

    private VivoEnv() {}

    public static State check(Context ctx) {
        State s = new State();
        // A null context returns at once with available, connected and displayAgreed all false.
        if (ctx == null) { s.error = "no-context"; return s; }
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(CAR_STATUS, null, null, null, null);
            // Only the first row is read; a null cursor or an empty result leaves available false
            // with error still null.
            if (c != null && c.moveToFirst()) {
                s.available = true;
                s.result       = col(c, "result", -1);
                s.connectType  = col(c, "connect_type", -1);
                s.manufacturer = col(c, "manufacturer", -1);
                s.carType      = col(c, "car_type", -1);
                // Example: result 1 gives connected true; 0 or the -1 default gives false.
                s.connected = s.result > 0;
            }
        } catch (Throwable t) { s.error = String.valueOf(t); }
        finally { if (c != null) { try { c.close(); } catch (Throwable ignored) {} } }

        // The agreement query runs even if the status query failed, and its exceptions are
        // swallowed so they never overwrite the error from the first query.
        Cursor ag = null;
        try {
            ag = cr.query(DISPLAY_AGREED, null, null, null, null);
            if (ag != null && ag.moveToFirst()) s.displayAgreed = col(ag, "RESULT", 0) > 0;
        } catch (Throwable ignored) {
        } finally { if (ag != null) { try { ag.close(); } catch (Throwable ignored) {} } }
        return s;
    }

    /**
     * Returns def when the column is missing or getInt throws, so one odd column never aborts the
     * read.
     */
    private static int col(Cursor c, String name, int def) {
        int i = c.getColumnIndex(name);
        if (i < 0) return def;
        try { return c.getInt(i); } catch (Throwable t) { return def; }
    }

    /** A concise human status for the hub. */
    public static String summary(Context ctx) {
        State s = check(ctx);
        // An error string means the query threw or there was no context, which selects the first
        // message; a missing or empty provider selects the second.
        if (!s.available) return s.error != null ? "未检测到 vivo 车联服务" : "车联状态未知";
        // The connect type is appended only when positive, e.g. connectType 2 adds a suffix
        // showing 2.
        if (s.connected) return "vivo 车联已连接" + (s.connectType > 0 ? "（type " + s.connectType + "）" : "");
        return "vivo 车联未连接 · 请先在系统「车载连接」里连上车机";
    }

    public static boolean ready(Context ctx) { return check(ctx).connected; }

    /**
     * Open vivo's system car-link page. Primary = the carlauncher CARLIFE_WLAN connect page;
     * if that fails, fall back to the CarlifeActivity with from_type=3 and mix_manual.
     * Returns true if either activity was started.
     */
    public static boolean openCarlife(Activity a) {
        // The second intent is tried only when starting the first throws, such as when that
        // component is not installed.
        if (a == null) return false;
        try { // 1) the WLAN connect-guide page
            Intent i = new Intent("vivo.carlauncher.intent.action.CARLIFE_WLAN");
            i.setComponent(new ComponentName("com.vivo.carlauncher", "com.vivo.connectguide.activity.connect.CarLifeWlanConnectActivity"));
            a.startActivity(i); return true;
        } catch (Throwable ignored) {}
        try { // 2) fallback: CarlifeActivity (from_type=3 + mix_manual)
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.baidu.carlife.vivo", "com.baidu.carlife.CarlifeActivity"));
            i.putExtra("from_type", 3);
            i.putExtra("mix_manual", true);
            a.startActivity(i); return true;
        } catch (Throwable ignored) {}
        return false;
    }
}
