/*
 * Stand-alone page showing the local API server's connection details and a fixed guide text from
 * Mcp.guide, with buttons to copy either one to the clipboard. onCreate loads the theme, Prefs and
 * the view helper, then builds everything into one scrolling column. infoText is built once for
 * the on-screen card and again on each copy, so copied text has current values while the card
 * keeps what it showed at creation. onResume recreates the page when the stored theme's signature
 * no longer matches ui.th's.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 两段内容：上半「接入信息」是会变的（地址/口令/开关），下半「说明书」是固定教程。
 * 说明书同时挂在 fangchenmi://guide，两处都取自 Mcp.guide，不用手动同步。
 */
public class McpGuideActivity extends Activity {

    private Prefs prefs;
    private Ui ui;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.set(Theme.load(this));
        prefs = new Prefs(this);
        ui = new Ui(this);

        ScrollView sv = new ScrollView(this);
        sv.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        sv.addView(root);

        LinearLayout top = ui.row();
        top.addView(ui.tiny("← AI 接口", new View.OnClickListener() { public void onClick(View v) { finish(); } }),
                ui.lp(-2, ui.dp(44)));
        TextView h = ui.pageTitle("给 AI 的说明书");
        LinearLayout.LayoutParams lpH = ui.lp(0, -2); lpH.leftMargin = ui.dp(12);
        // With width 0 and weight 1, the title takes all row width left over after the back
        // button.
        top.addView(h, lpH); ((LinearLayout.LayoutParams) h.getLayoutParams()).weight = 1;
        root.addView(top);

        TextView sub = ui.hint("这份说明书同时挂在接口的 fangchenmi://guide 资源上 —— 支持 resources 的 AI 客户端连上就能自己读到，不用你手动粘。");
        sub.setPadding(0, ui.dp(6), 0, ui.dp(14));
        root.addView(sub);

        root.addView(ui.sectionTitle("接入信息"), ui.lp(-1, -2));
        LinearLayout inf = ui.card();
        root.addView(inf, ui.lpCard());
        // A snapshot from page creation; switching the server on or off elsewhere does not refresh
        // this card until the page is rebuilt.
        TextView t1 = ui.tv(infoText(), 13, ui.ink());
        t1.setTypeface(Typeface.MONOSPACE);
        inf.addView(t1);

        root.addView(ui.sectionTitle("说明书正文"), ui.lpTop(-1, -2, 22));
        LinearLayout g = ui.card();
        root.addView(g, ui.lpCard());
        TextView gt = ui.tv(Mcp.guide(this), 12, ui.ink());
        // Selectable so the user can copy just part of the guide.
        gt.setTextIsSelectable(true);
        gt.setLineSpacing(ui.dp(3), 1f);
        g.addView(gt);

        root.addView(ui.primary("复制全文（接入信息 + 说明书）发给 AI", new View.OnClickListener() {
            // Rebuilds infoText on each tap and joins it to the guide with a "---" separator line.
            public void onClick(View v) { copy("给 AI 的说明书", infoText() + "\n\n---\n\n" + Mcp.guide(McpGuideActivity.this)); }
        }), ui.lpTop(-1, ui.dp(50), 16));
        root.addView(ui.plain("只复制说明书正文", new View.OnClickListener() {
            public void onClick(View v) { copy("说明书正文", Mcp.guide(McpGuideActivity.this)); }
        }), ui.lpTop(-1, ui.dp(46), 10));

        setContentView(ui.wrapBackground(sv));
    }

    private String infoText() {
        StringBuilder s = new StringBuilder();
        s.append("MCP 地址：").append(HttpSrv.url(prefs.apiLan(), prefs.apiPort())).append('\n');
        s.append("口令：").append(prefs.apiToken()).append('\n');
        s.append("请求头：Authorization: Bearer <口令>\n");
        s.append("传输：Streamable HTTP（JSON-RPC 2.0）\n");
        // Shows whether HttpSrv reports the server as up at the moment the text is built.
        s.append("（接口当前").append(HttpSrv.get().up() ? "已开启" : "未开启，去「AI 接口」页点开启").append("）");
        return s.toString();
    }

    /**
     * Any failure, including a missing clipboard service, is caught and shown as a toast; the
     * reported length counts Java chars.
     */
    private void copy(String label, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, "已复制：" + label + "（" + text.length() + " 字）", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "复制失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // recreate rebuilds the page under the new theme; the null check covers a call before
        // onCreate has finished.
        if (ui != null && !Theme.load(this).signature().equals(ui.th.signature())) { recreate(); return; }
    }
}
