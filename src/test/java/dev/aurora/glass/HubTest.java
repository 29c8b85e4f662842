package dev.aurora.glass;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RenderNode;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import carlink.CarStatusProvider;
import dev.aurora.glass.engine.VivoEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    private static final String[] PROPERTIES = { "carlink.result", "carlink.connect_type", "aurora.link.host" };

    @Before
    public void setUp() {
        // MainActivity passes this property to VivoSession as the host to connect to.
        System.setProperty("aurora.link.host", "127.0.0.1");
    }

    @After
    public void tearDown() {
        for (String p : PROPERTIES) System.clearProperty(p);
    }

    /**
     * Depth-first over the view tree, so texts come out in layout order.
     */
    private static List<TextView> texts(View v, List<TextView> into) {
        if (v instanceof TextView) into.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    private static TextView shown(MainActivity hub, String text) {
        for (TextView t : texts(hub.getWindow().getDecorView(), new ArrayList<>())) {
            // The first prefix match wins; null means no such text is shown.
            if (t.getText().toString().startsWith(text)) return t;
        }
        return null;
    }

    @Test
    public void hubShowsTheCarLinkAndStartsTheKeepAlive() {
        // Set before the provider is registered and the activity built, so the first update
        // already sees a link of type 2.
        System.setProperty("carlink.result", "1");
        System.setProperty("carlink.connect_type", "2");
        Robolectric.setupContentProvider(CarStatusProvider.class, CarStatusProvider.AUTHORITY);
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shown(hub, "vivo 车联已连接（type 2）"));
        assertNotNull(shown(hub, "engine: "));
        assertNotNull(shown(hub, "https://"));
        // The service request comes from onCreate's GlassService.start; the shadow records it
        // without running it.
        Intent service = shadowOf(hub).getNextStartedService();
        assertEquals(GlassService.class.getName(), service.getComponent().getClassName());

        // create followed by startCommand runs the service far enough to post its foreground
        // notification.
        ServiceController<GlassService> keep = Robolectric.buildService(GlassService.class, service).create().startCommand(0, 1);
        Notification n = shadowOf(keep.get()).getLastForegroundNotification();
        assertEquals(GlassService.CHANNEL_ID, n.getChannelId());
        assertNotNull(((NotificationManager) keep.get().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(GlassService.CHANNEL_ID));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The wake lock is held while the service runs and released by destroy.
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        keep.destroy();
        assertFalse(wake.isHeld());
    }

    @Test
    public void summaryTellsLinkedFromPresentFromMissing() {
        Context c = RuntimeEnvironment.getApplication();
        // Before any provider is registered, the summary has its own text, and a null context
        // gives a different one.
        assertEquals("车联状态未知", VivoEnv.summary(c));
        assertEquals("未检测到 vivo 车联服务", VivoEnv.summary(null));
        Robolectric.setupContentProvider(CarStatusProvider.class, CarStatusProvider.AUTHORITY);
        // Result 0 gives the not-linked text and ready false; result 1 gives the linked text and
        // ready true.
        System.setProperty("carlink.result", "0");
        assertEquals("vivo 车联未连接 · 请先在系统「车载连接」里连上车机", VivoEnv.summary(c));
        assertFalse(VivoEnv.ready(c));
        System.setProperty("carlink.result", "1");
        assertEquals("vivo 车联已连接", VivoEnv.summary(c));
        assertTrue(VivoEnv.ready(c));
        // With a link up, check reports a connect type other than -1.
        assertNotEquals(-1, VivoEnv.check(c).connectType);
    }

    @Test
    public void openButtonFallsBackAndThenSaysItCannot() {
        // By default the shadow records any started activity, so the first target is taken even
        // though nothing resolves it.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView open = shown(hub, "打开车载连接");
        open.performClick();
        assertEquals("com.vivo.connectguide.activity.connect.CarLifeWlanConnectActivity",
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // With activity checking on, starting an unresolvable intent throws, so openCarlife moves
        // on to the fallback, which is registered here with a MAIN filter so that it resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName carlife = new ComponentName("com.baidu.carlife.vivo", "com.baidu.carlife.CarlifeActivity");
        shadowOf(hub.getPackageManager()).addActivityIfNotPresent(carlife);
        shadowOf(hub.getPackageManager()).addIntentFilterForActivity(carlife, new IntentFilter(Intent.ACTION_MAIN));
        open.performClick();
        Intent fallback = shadowOf(hub).getNextStartedActivity();
        assertEquals("com.baidu.carlife.CarlifeActivity", fallback.getComponent().getClassName());
        // The fallback is expected to carry the extra from_type=3.
        assertEquals(3, fallback.getIntExtra("from_type", 0));

        // With the fallback removed, nothing resolves, openCarlife returns false, and the button
        // writes its failure text into the hint.
        shadowOf(hub.getPackageManager()).removeActivity(carlife);
        open.performClick();
        assertNotNull(shown(hub, "无法打开系统车载连接页面"));
    }

    @Test
    public void glassCardRestoresTheCanvasWhenTheBlurCannotDraw() {
        GlassCard card = new GlassCard(RuntimeEnvironment.getApplication());
        // Gives the card a 200 by 100 size so draw has bounds to work with.
        card.layout(0, 0, 200, 100);
        int[] depth = new int[1];
        // Counts save and restore calls, and throws from drawRenderNode as a canvas without
        // hardware rendering would; a depth of 0 afterwards means every save was matched by a
        // restore.
        Canvas software = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override public int save() { depth[0]++; return super.save(); }
            @Override public void restore() { depth[0]--; super.restore(); }
            @Override public void drawRenderNode(RenderNode node) { throw new IllegalArgumentException("software"); }
        };
        card.draw(software);
        assertEquals(0, depth[0]);
    }
}
