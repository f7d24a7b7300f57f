/*
 * Plain JUnit checks of Catalog, needing no Android runtime. isRisk is tried case by case against
 * the exempt, extra and built-in precedence, and explain is compared word for word for each
 * outcome and for class-time rules.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Set;
import org.junit.Test;

/** The rules behind J20/J23: who is watched (exempt > extra > built-in table) and what class time does to it. */
public class CatalogTest {

    private static final Set<String> NONE = Collections.emptySet();

    @Test public void exemptBeatsExtraBeatsBuiltIn() {
        // Entries split on a full-width semicolon too; the same set is passed as extra and exempt
        // in the first check.
        Set<String> both = Catalog.lines("com.smile.gifmaker；com.tencent.mm");
        assertFalse(Catalog.isRisk("com.smile.gifmaker", both, both));        // ① 豁免优先
        assertTrue(Catalog.isRisk("com.tencent.mm", both, NONE));             // ② 额外监控拉进默认不盯的
        assertTrue(Catalog.isRisk("com.smile.gifmaker", NONE, NONE));         // ③ 内置风险
        assertFalse(Catalog.isRisk("com.tencent.mm", NONE, NONE));            // ④ 内置不风险
        assertFalse(Catalog.isRisk("org.example.unknown", NONE, NONE));       // ⑤ 都不在
        // An empty package is never watched, even with an extra list present.
        assertFalse(Catalog.isRisk("", both, NONE));
    }

    @Test public void explainSaysWhatClassTimeDoes() {
        Set<String> pass = Collections.singleton("tv.danmaku.bili");
        assertEquals("哔哩哔哩　tv.danmaku.bili\n③ 内置分类「短视频」 → 盯\n上课严格时段：**放行**（在「课上也放行的 App」里）\n平时照旧盯\n现在是严格时段。",
                Catalog.explain("tv.danmaku.bili", NONE, NONE, pass, true, true));
        // The last flag only switches the closing sentence between 现在是严格时段 and 现在不是严格时段.
        assertTrue(Catalog.explain("com.smile.gifmaker", NONE, NONE, pass, true, false)
                .endsWith("上课严格时段：**照盯**，阈值更紧、至少 L2\n现在不是严格时段。"));
        assertEquals("淘宝　com.taobao.taobao\n④ 内置分类「购物」，默认不盯 → 想盯就把它加到「额外监控」\n结果：不会被拦。",
                Catalog.explain("com.taobao.taobao", NONE, NONE, pass, true, true));
        assertEquals("org.example.x　org.example.x\n⑤ 既不在内置表、也不在额外监控里 → 不盯（想盯就加包名）\n结果：不会被拦。",
                Catalog.explain(" org.example.x ", NONE, NONE, pass, true, true));
        assertTrue(Catalog.explain("  ", NONE, NONE, pass, true, true).startsWith("填一个包名再点「查一下」"));
    }
}
