/*
 * Opens McpGuideActivity with LAN access off. It checks that the page shows the access text, built
 * from the loopback address, Prefs' API token and a not-enabled note, along with the guide text
 * from Mcp.guide. Each copy button must then put its expected text on the clipboard.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J34: the guide page shows the access info and res/raw/guide, and its buttons copy them. */
@RunWith(RobolectricTestRunner.class)
public class McpGuideActivityTest {

    @Test public void showsAndCopiesTheGuide() {
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(ctx);
        p.setApiLan(false);
        McpGuideActivity a = Robolectric.buildActivity(McpGuideActivity.class).setup().get();
        String guide = Mcp.guide(ctx);
        assertTrue(guide.startsWith("猫耳时间 · 给 AI 的使用说明书\n"));   // res/raw/guide, not the failure text
        String info = "MCP 地址：http://127.0.0.1:8765/mcp\n口令：" + p.apiToken()
                + "\n请求头：Authorization: Bearer <口令>\n传输：Streamable HTTP（JSON-RPC 2.0）\n"
                + "（接口当前未开启，去「AI 接口」页点开启）";
        assertTrue(TestUi.hasText(a, info));
        assertTrue(TestUi.hasText(a, guide.trim()));
        TestUi.click(a, "只复制说明书正文");
        assertEquals(guide, TestUi.clipboard());
        TestUi.click(a, "复制全文（接入信息 + 说明书）发给 AI");
        // The full copy joins the access text and the guide with a blank-line, dashed separator,
        // in that order.
        assertEquals(info + "\n\n---\n\n" + guide, TestUi.clipboard());
    }
}
