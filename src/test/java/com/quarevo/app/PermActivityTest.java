/*
 * Drives the permission page under Robolectric. Each row is found by its label, and then its
 * status is read or its button pressed; the intent that a press starts is taken from the
 * activity's shadow. The first test flips the overlay and battery states in the shadows, then
 * pauses and resumes the activity so the page reads them again. The second registers only the
 * battery-list page, so any other intent fails to resolve.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** J3: each row's button opens its system page; back from there the row reads 已开; 「完成，进入 App」 opens the 今天 page. */
@RunWith(RobolectricTestRunner.class)
public class PermActivityTest {

    /** The row of the permission with this name: [texts, status, button]. */
    private static ViewGroup row(Activity a, String name) {
        // The label sits inside the row's text group, so two getParent steps reach the row whose
        // children status and press pick by index.
        return (ViewGroup) TestUi.find(a.getWindow().getDecorView(), name).getParent().getParent();
    }
    private static String status(Activity a, String name) { return ((TextView) row(a, name).getChildAt(1)).getText().toString(); }
    private static Intent press(Activity a, String name) {
        row(a, name).getChildAt(2).performClick();
        // getNextStartedActivity removes the intent it returns, so each press sees only its own;
        // null means the click started nothing.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test public void rowsOpenSettingsAndRefreshOnReturn() {
        ActivityController<PermActivity> c = Robolectric.buildActivity(PermActivity.class,
                new Intent().putExtra("first", true)).setup();
        PermActivity a = c.get();
        assertTrue(TestUi.hasText(a, "还差几个权限"));
        // Robolectric's shadows start with the overlay not granted and the app not exempt from
        // battery optimization, hence both rows read 未开.
        assertEquals("未开", status(a, "悬浮窗"));
        assertEquals("未开", status(a, "后台不被冻结"));

        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, press(a, "使用情况访问").getAction());
        Intent ov = press(a, "悬浮窗");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ov.getAction());
        // The overlay page is opened for this app only, through a package: URI.
        assertEquals("package:" + a.getPackageName(), ov.getDataString());
        assertEquals(a.getPackageName(), press(a, "通知").getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, press(a, "后台不被冻结").getAction());

        // 在系统页里开好了，回到这页
        ShadowSettings.setCanDrawOverlays(true);
        Shadows.shadowOf((PowerManager) a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // Pausing and then resuming is how the return from the system page is simulated; the
        // statuses below change only if the page checks them again on resume.
        c.pause().resume();
        assertEquals("已开", status(a, "悬浮窗"));
        assertEquals("已开", status(a, "后台不被冻结"));
        // 已在白名单：「查看」只打开电池优化列表
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, press(a, "后台不被冻结").getAction());

        TestUi.click(a, "完成，进入 App");
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Going on to the main page also closes the permission page.
        assertTrue(a.isFinishing());
    }
    /** No page for the request dialog: 「后台不被冻结」 opens the battery list; a row with no settings page does nothing. */
    @Test public void missingSettingsPagesFallBackOrDoNothing() {
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, so only the battery list registered below can open.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ResolveInfo ri = new ResolveInfo(); ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings"; ri.activityInfo.name = "com.android.settings.Battery";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(list, ri);
        PermActivity a = Robolectric.buildActivity(PermActivity.class).setup().get();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, press(a, "后台不被冻结").getAction());
        // Usage access has no registered page, so the click starts nothing, and the next check
        // shows the page stays open.
        assertNull(press(a, "使用情况访问"));
        assertFalse(a.isFinishing());
    }
}
