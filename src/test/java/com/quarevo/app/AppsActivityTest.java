package com.quarevo.app;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the 盯哪些 App page explains why an app is watched and stores the extra/exempt lists. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    /** Types q into the query box, presses 「查一下」 and reads the answer shown under it. */
    private static String ask(AppsActivity a, String q) {
        TestUi.field(a, 2).setText(q);
        TestUi.click(a, "查一下");
        ViewGroup card = (ViewGroup) TestUi.field(a, 2).getParent().getParent();
        return ((TextView) card.getChildAt(2)).getText().toString();
    }

    @Test public void queryExplainsAndSaveStoresLists() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        AppsActivity a = Robolectric.buildActivity(AppsActivity.class).setup().get();
        TestUi.field(a, 0).setText("com.tencent.mm, com.smile.gifmaker");
        TestUi.field(a, 1).setText("com.smile.gifmaker");
        assertEquals("微信　com.tencent.mm\n② 在「额外监控」里 → 盯\n（内置表本来把它算「社交」，默认不盯，是你手动加进来的）\n"
                + "上课加严没开 → 全天都用默认阈值\n现在不是严格时段。", ask(a, "微信"));
        assertTrue(ask(a, "快手").startsWith("快手　com.smile.gifmaker\n① 在「豁免名单」里 → 不盯"));
        assertTrue(ask(a, "抖音").startsWith("抖音　com.ss.android.ugc.aweme\n③ 内置分类「短视频」 → 盯"));
        assertTrue(ask(a, "Telegram").startsWith("Telegram　org.telegram.messenger\n"));   // 同名优先于「Telegram X」
        TestUi.click(a, "保存");
        assertEquals("com.tencent.mm, com.smile.gifmaker", p.extraPkgs());
        assertEquals("com.smile.gifmaker", p.exemptPkgs());
    }
}
