package com.quarevo.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27: the 「外观美化」 page. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

    @Test public void resetRedrawsThePageInTheDefaultLook() {
        AppearanceActivity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        TestUi.click(a, "深色模式（夜里看不刺眼）");
        int def = new Theme().ink();
        assertNotEquals(def, TestUi.find(a.getWindow().getDecorView(), "外观美化").getCurrentTextColor());
        TestUi.click(a, "恢复默认外观");
        assertEquals(def, TestUi.find(a.getWindow().getDecorView(), "外观美化").getCurrentTextColor());
    }
}
