/*
 * Builds the settings page for choosing which apps are watched. It has a collapsible card
 * explaining the decision order, text fields for the extra-watch and exempt package lists, and a
 * lookup box. The two list fields start from the values stored in prefs. Both the lookup and
 * save() read the fields' current text, so a lookup reflects edits that have not been saved yet.
 * Saving writes both lists back to prefs and, if the guard service is running, calls its start
 * again.
 */
package com.quarevo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 管哪些 app —— 内置清单不动，这里只加、只放、只查。 */
public class AppsActivity extends SetPage {

    /**
     * These fields are shared by onCreate, doQuery and save, so they must be assigned in onCreate
     * before either button can fire.
     */
    private EditText eExtra, eExempt, eQuery;
    private TextView queryOut;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("盯哪些 App",
                "内置已经盯了一批游戏和短视频（豁免永远优先）。每行一个包名，逗号或空格也行。");

        // —— 怎么判的：先判「盯不盯」，再判「多严」——
        LinearLayout orderCard = ui.card();
        root.addView(orderCard, ui.lpCard());
        TextView body = ui.tv(order(), 12, ui.sub());
        body.setLineSpacing(ui.dp(4), 1f);
        // The explanation starts hidden, so the first tap on the header opens it.
        body.setVisibility(View.GONE);
        TextView head = ui.badge("▸ 判定顺序是怎样的？（点开看）", ui.primary());
        head.setOnClickListener(v -> {
            // The new state is the opposite of the current visibility, so each tap toggles it and
            // the header text is swapped to match.
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            head.setText(open ? "▾ 判定顺序（点收起）" : "▸ 判定顺序是怎样的？（点开看）");
        });
        orderCard.addView(head);
        orderCard.addView(body, ui.lpTop(-1, -2, 8));

        root.addView(ui.sectionTitle("额外监控（加进来就盯）"), ui.lpTop(-1, -2, 22));
        LinearLayout extraCard = ui.card();
        root.addView(extraCard, ui.lpCard());
        eExtra = ui.field(prefs.extraPkgs(), 0);
        eExtra.setMinLines(2);
        extraCard.addView(eExtra);
        extraCard.addView(ui.hint("除了内置那批，还要一起盯着用时的 App。"
                + "连微信、QQ、购物这类默认不盯的，写进来也会盯。"), ui.lpTop(-1, -2, 8));

        root.addView(ui.sectionTitle("豁免（永不提醒，优先级最高）"), ui.lpTop(-1, -2, 22));
        LinearLayout exemptCard = ui.card();
        root.addView(exemptCard, ui.lpCard());
        eExempt = ui.field(prefs.exemptPkgs(), 0);
        eExempt.setMinLines(2);
        exemptCard.addView(eExempt);
        exemptCard.addView(ui.hint("写在这里的 App 完全不拦 —— 哪怕它同时被写进了「额外监控」，也以这里为准。"),
                ui.lpTop(-1, -2, 8));

        root.addView(ui.sectionTitle("查一下"), ui.lpTop(-1, -2, 22));
        LinearLayout queryCard = ui.card();
        root.addView(queryCard, ui.lpCard());
        queryCard.addView(ui.hint("填包名或中文名（如 抖音 / com.ss.android.ugc.aweme），"
                + "看看它到底会不会被盯、上课时会不会被放行。"));
        LinearLayout qrow = ui.row();
        qrow.setPadding(0, ui.dp(10), 0, 0);
        eQuery = ui.field("", 0);
        // A width of 0 with weight 1 lets the query field take whatever row width the fixed 88×46
        // dp button leaves.
        qrow.addView(eQuery, new LinearLayout.LayoutParams(0, -2, 1));
        Button qbtn = ui.plain("查一下", null);
        qbtn.setOnClickListener(v -> doQuery());
        LinearLayout.LayoutParams qb = ui.lp(ui.dp(88), ui.dp(46));
        qb.leftMargin = ui.dp(8);
        qrow.addView(qbtn, qb);
        queryCard.addView(qrow);
        queryOut = ui.tv("", 13, ui.ink());
        queryOut.setLineSpacing(ui.dp(4), 1f);
        queryOut.setPadding(0, ui.dp(12), 0, 0);
        queryCard.addView(queryOut);

        saveBar();
        done();
    }

    private String order() {
        return "先判「盯不盯」，再判「多严」——\n\n"
             + "① 豁免名单 → 不盯（优先级最高，永远不拦）\n"
             + "② 额外监控 → 盯（能把微信 / QQ / 购物这类默认不盯的也拉进来）\n"
             + "③ 内置表里标「风险」的 → 盯（游戏 / 短视频 / 小说 / 浏览器 / Telegram…）\n"
             + "④ 内置表里标「不风险」的 → 不盯（微信 / QQ / 购物 / 学习类 / 工具类）\n"
             + "⑤ 都不在 → 不盯\n\n"
             + "上课加严不改「盯哪些」，只改「多严」：上课时换成 3/5/10 分钟、"
             + "至少按 L2；写进「课上也放行的 App」的，只在上课严格时段被摘出来。";
    }

    private void doQuery() {
        String q = eQuery.getText().toString().trim();
        String pkg = q;
        // Input without a dot is taken as a display name. An entry whose name matches ignoring
        // case wins; otherwise the first whose name contains the text. If none match, the raw
        // text is checked as a package name.
        if (q.length() > 0 && !q.contains(".")) {
            for (String p : Catalog.pkgs()) {
                if (Catalog.name(p).equalsIgnoreCase(q)) { pkg = p; break; }
                // pkg still equals q only until the first partial match is recorded, so later
                // partial matches do not replace it, while an exact match always replaces it and
                // stops the loop. For example, with names "AB" then "B" and the query "B", pkg
                // first becomes the "AB" entry and then the "B" entry.
                if (pkg.equals(q) && Catalog.name(p).contains(q)) pkg = p;   // 同名的优先，包含的先记着
            }
        }
        // The extra and exempt lists come from the unsaved field text, but the in-class allow list
        // and strict flag come from saved prefs. The last argument is true only when the service's
        // strict label starts with one of two prefixes.
        String line = Catalog.explain(pkg, Catalog.lines(eExtra.getText().toString()),
                Catalog.lines(eExempt.getText().toString()), Catalog.lines(prefs.strictExempt()),
                prefs.strictOn(), GuardService.strictLabel(prefs).startsWith("上课中")
                || GuardService.strictLabel(prefs).startsWith("手动"));
        queryOut.setText(line);
    }

    @Override protected void save(boolean silent) {
        prefs.setLists(eExtra.getText().toString(), eExempt.getText().toString());
        // A stopped service is not started by saving.
        if (GuardService.RUNNING) GuardService.start(this);
        // With silent set, the lists are still stored but no toast is shown.
        if (!silent) toast("已保存");
    }
}
