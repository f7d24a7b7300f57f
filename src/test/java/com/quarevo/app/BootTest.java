/*
 * Tests BootReceiver and Watchdog, which read Prefs and start the services the settings enable.
 * next() pops started-service intents from the application shadow in order, and returns null once
 * none are left. The watchdog test also seeds usage events, then checks the 回到桌面 moment and the
 * usage log that one watchdog pass writes.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.usage.UsageEvents.Event;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** J24: after a boot and on each watchdog alarm, what the settings say should run is started again. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    static final long M = 60000L;
    final Context c = RuntimeEnvironment.getApplication();
    final Prefs p = new Prefs(c);
    final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    @Rule public final TestUi.Zone zone = new TestUi.Zone();

    /**
     * Null means no further service was started, which is how the boot test proves nothing extra
     * ran.
     */
    private String next() {
        Intent i = app.getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void bootStartsTheServicesThatAreOn() {
        p.setEnabled(true);
        p.setCloudOn(true);
        // Guard is on and the cloud channel is on, so exactly GuardService and then CloudService
        // are started.
        new BootReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(GuardService.class.getName(), next());
        assertEquals(CloudService.class.getName(), next());
        assertNull(next());
    }

    @Test public void watchdogRestartsGuardSnapshotsAndBackfills() throws Exception {
        zone.noon();
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = Shadows.shadowOf((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
        // The game resumes 40 minutes ago and the launcher 20 minutes ago, so the app ran 20
        // minutes before going home, which app_minutes checks.
        usm.addEvent("com.tencent.tmgp.sgame", now - 40 * M, Event.ACTIVITY_RESUMED);
        usm.addEvent("com.miui.home", now - 20 * M, Event.ACTIVITY_RESUMED);
        p.setEnabled(true);

        new Watchdog().onReceive(c, new Intent());
        assertEquals(GuardService.class.getName(), next());
        JSONObject m = Moments.list(c, Moments.today(), 0).getJSONObject(0);   // 回到桌面, with the app before it
        assertEquals("home", m.getString("kind"));
        assertEquals("com.tencent.tmgp.sgame", m.getString("app"));
        assertEquals(20, m.getLong("app_minutes"));
        java.io.File f = UsageLog.file(c, UsageLog.ymd(now));
        // The log file is filled asynchronously; this polls up to 100 × 50 ms, about 5 s, until it
        // has content.
        for (int i = 0; i < 100 && f.length() == 0; i++) Thread.sleep(50);
        assertTrue(CloudSync.read(f).contains("com.miui.home"));
    }
}
