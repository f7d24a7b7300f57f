package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8: the bottom bar walks 今天 → 课表 → 待办 → 记录 → 我的 → 今天; back on a tab asks 「要离开吗？」. */
@RunWith(RobolectricTestRunner.class)
public class BottomNavTest {

    /** Taps a tab and opens the page it starts, as the system would. */
    private static Activity tab(Activity from, String label, Class<? extends Activity> expected) {
        TestUi.click(from, label);
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test public void tabsSwitchPagesAndBackAsksBeforeLeaving() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUi.click(a, "今天");                              // 已在这页：不动
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        a = tab(a, "课表", ScheduleActivity.class);
        a = tab(a, "待办", TodoActivity.class);
        a = tab(a, "记录", RecordActivity.class);
        a = tab(a, "我的", SettingsActivity.class);
        a = tab(a, "今天", MainActivity.class);

        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("要离开吗？", Shadows.shadowOf(d).getTitle().toString());
        assertFalse(a.isFinishing());
    }
}
