/*
 * Keeps the process running as a foreground service that holds a partial wake lock. start asks the
 * platform to start it, and onCreate registers a quiet notification channel. onStartCommand then
 * promotes the service to foreground with an ongoing notification on that channel and acquires the
 * wake lock. onDestroy releases the lock and removes the notification. Platform calls are wrapped,
 * so any failure they throw is swallowed.
 */
package dev.aurora.glass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground keep-alive service.
 *
 * A foreground service (with a persistent notification + partial wake lock) keeps the
 * whole process alive when the user backgrounds the app or locks the phone.
 */
public final class GlassService extends Service {

    public static final String CHANNEL_ID = "aurora_keepalive";
    /**
     * Fixed id, so every startForeground call replaces the same notification.
     */
    public static final int NOTIF_ID = 0x1005;
    private PowerManager.WakeLock wake;

    public static void start(Context c) {
        if (c == null) return;
        try {
            Intent i = new Intent(c, GlassService.class);
            // Failures are swallowed, so callers get no sign that the service did not start.
            c.startForegroundService(i);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Low importance with no sound or badge keeps the persistent notification quiet.
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "极光投屏保活", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("投屏在后台持续运行的常驻通知");
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Repeated on every start command, since a service started with startForegroundService
            // must promote itself to foreground.
            startForeground(NOTIF_ID, buildNotification());
        } catch (Throwable ignored) {
        }
        try {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aurora:keepalive");
                    // Not reference-counted, so acquiring on later start commands does not stack,
                    // and one release frees the lock.
                    wake.setReferenceCounted(false);
                }
            }
            // 12 h is 43,200,000 ms; each call restarts that timeout.
            if (wake != null) wake.acquire(12 * 60 * 60 * 1000L); // 12h cap, re-acquired on each start command
        } catch (Throwable ignored) {
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        b.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("极光 · 后台投屏保活中")
                .setContentText("vivo 车联 · TLS :8787 · 保持后台运行")
                .setContentIntent(pi)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false);
        return b.build();
    }

    @Override
    public void onDestroy() {
        try {
            // Checked with isHeld, since the timeout may already have released the lock.
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignored) {
        }
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
