package com.quarevo.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J29: the TickTick page stores its switch, token and minutes per task. */
@RunWith(RobolectricTestRunner.class)
public class TtActivityTest {

    private final Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());

    @Test public void saveStoresSwitchTokenAndMinutes() {
        TtActivity a = Robolectric.buildActivity(TtActivity.class).setup().get();
        TestUi.click(a, "开启联动：拦截弹窗显示今日待办，做完的事换算娱乐额度");   // on by default → off
        TestUi.field(a, 0).setText("  tp_abc123  ");
        TestUi.field(a, 1).setText("20");
        TestUi.click(a, "保存");
        assertFalse(prefs.ttOn());
        assertEquals("tp_abc123", prefs.ttToken());
        assertEquals(20, prefs.quotaPerTask());
    }

    /** Leaving without 「保存」 still saves; minutes that don't parse keep the stored value, big ones clamp to 600. */
    @Test public void leavingSavesAndMinutesAreChecked() {
        ActivityController<TtActivity> c = Robolectric.buildActivity(TtActivity.class).setup();
        TestUi.field(c.get(), 0).setText("tp_x");
        TestUi.field(c.get(), 1).setText("abc");
        c.pause();
        assertEquals("tp_x", prefs.ttToken());
        assertEquals(15, prefs.quotaPerTask());
        c.resume();
        TestUi.field(c.get(), 1).setText("9999");
        TestUi.click(c.get(), "保存");
        assertEquals(600, prefs.quotaPerTask());
    }
}
