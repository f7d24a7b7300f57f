/*
 * Settings page that stores the study-API token and shows a snapshot of today's numbers. onCreate
 * builds three cards (token entry with save and refresh, today's status lines, static usage notes)
 * and then calls load. load runs on a new thread and makes the Maimemo calls in three stages:
 * progress, then plan, due and today's words, then notepads. Each stage runs only if the earlier
 * ones succeeded, and the results are posted back through the main-thread Handler into tStat,
 * tWords, tBooks and tErr. save overrides the SetPage hook and only stores the field text.
 */
package com.quarevo.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 墨墨背单词页。Token 就是个字符串，存本地；数据在进页面、保存或点刷新时拉一次现看。
 * Token 7 天过期这事写在页面里，提前说清楚。
 */
public class MaimemoActivity extends SetPage {

    private EditText eTok;
    private TextView tStat, tWords, tBooks, tErr;
    /**
     * Bound to the main looper so the worker thread in load can hand its results back; views may
     * only be touched on the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("墨墨背单词", "把墨墨的开放 API Token 存在这里：这个页面能看几个数字，外面的 AI 也能通过接口读它、直接调墨墨。");

        // ---------- Token ----------
        root.addView(ui.sectionTitle("Token"), ui.lp(-1, -2));
        LinearLayout c = ui.card();
        root.addView(c, ui.lpCard());
        eTok = ui.field(prefs.maimemoToken(), 0);
        eTok.setHint("NE- 开头那一串");
        c.addView(eTok);
        c.addView(ui.hint("从哪拿：墨墨 App → 我的 → 开放 API（或网页版 open.maimemo.com 登录后复制）。网页版拿到的 Token 有效期约 7 天，过期了回来换一条。"),
                ui.lpTop(-1, -2, 8));
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(10), 0, 0);
        row.addView(ui.primary("保存 Token", new View.OnClickListener() { public void onClick(View v) {
            prefs.setMaimemoToken(eTok.getText().toString());
            // Reloading the field from prefs makes it show exactly what was stored, and the toast
            // checks that stored value.
            eTok.setText(prefs.maimemoToken());
            toast(prefs.maimemoToken().length() == 0 ? "已清空" : "已保存，正在拉数据…");
            // If the token was cleared, load just shows "还没填 Token" and makes no request.
            load();
        }}), new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        // Each tap starts another independent thread, and results reach the views in the order the
        // threads finish.
        Button rf = ui.plain("刷新数据", new View.OnClickListener() { public void onClick(View v) { load(); } });
        LinearLayout.LayoutParams lpR = ui.lp(-2, ui.dp(48));
        lpR.leftMargin = ui.dp(10);
        row.addView(rf, lpR);
        c.addView(row);
        c.addView(ui.hint("Token 只存在这台手机上，请求也只在手机和墨墨之间走。"), ui.lpTop(-1, -2, 8));

        // ---------- 今日状态 ----------
        root.addView(ui.sectionTitle("今天"), ui.lpTop(-1, -2, 22));
        LinearLayout c2 = ui.card();
        root.addView(c2, ui.lpCard());
        tStat = ui.tv("", 15, ui.ink()); tStat.setTypeface(Typeface.DEFAULT_BOLD);
        c2.addView(tStat);
        tWords = ui.tv("", 13, ui.sub()); c2.addView(tWords, ui.lpTop(-1, -2, 8));
        tBooks = ui.tv("", 13, ui.sub()); c2.addView(tBooks, ui.lpTop(-1, -2, 8));
        tErr = ui.hint(""); c2.addView(tErr, ui.lpTop(-1, -2, 8));

        // ---------- 对 AI 的说明 ----------
        root.addView(ui.sectionTitle("给外面的 AI 用"), ui.lpTop(-1, -2, 22));
        LinearLayout c3 = ui.card();
        root.addView(c3, ui.lpCard());
        c3.addView(ui.hint("AI 通过 MCP 的 maimemo 工具能一次拿到：Token、今日进度、计划词数、今日该背的词、云词本，还能自己拿 Token 去调墨墨的接口（查词、加词、改释义都行）。"));
        c3.addView(ui.hint("接口地址：https://open.maimemo.com/open/api/v1　·　认证头：Authorization: Bearer <Token>　·　限流 20 次/10 秒，别刷。"),
                ui.lpTop(-1, -2, 8));
        c3.addView(ui.hint("接口说明书（给 AI 看的）：https://open.maimemo.com"),
                ui.lpTop(-1, -2, 8));

        saveBar(); done();
        // Must come after the views are built, because load writes to tErr, tStat, tWords and
        // tBooks straight away.
        load();
    }

    // silent 为 true 时只保存不提示
    @Override protected void save(boolean silent) {
        // Same storage as the save button, but without reloading the data.
        prefs.setMaimemoToken(eTok.getText().toString());
        if (!silent) toast("已保存");
    }

    // ---------- 拉数据（子线程，别卡 UI） ----------
    private void load() {
        // Clears the previous error or "更新于" line before a new attempt.
        tErr.setText("");
        // Checks the stored token, not the field text, so unsaved edits are ignored until saved.
        if (!Maimemo.ready(prefs)) {
            tStat.setText("还没填 Token");
            tWords.setText(""); tBooks.setText("");
            return;
        }
        tStat.setText("读取中…");
        tWords.setText(""); tBooks.setText("");
        new Thread(new Runnable() { public void run() {
            // These locals are reassigned inside the thread, so they are copied into finals at the
            // end for the posted Runnable.
            String stat = null, words = "", books = "", err = null;
            try {
                JSONObject pr = Maimemo.progress(prefs);
                int fin = pr.optInt("finished", 0), tot = pr.optInt("total", 0);
                long ms = pr.optLong("study_time", 0);
                stat = "今日已背 " + fin + " / " + tot + " 个"
                     + (tot > fin ? "　还剩 " + (tot - fin) + " 个" : "　已达标 ✓")
                     + "　·　学习 " + (ms / 60000) + " 分钟";
            } catch (Throwable t) { err = Maimemo.brief(t); }
            // The first failure stops all later requests, and the UI then shows only that message
            // and drops any partial text.
            if (err == null) {
                try {
                    int plan = Maimemo.planCount(prefs);
                    int due = Maimemo.dueCount(prefs);
                    // Asks only for unfinished items, at most 200, and keeps the first 12
                    // spellings for display; this stage makes four requests in sequence.
                    JSONArray items = Maimemo.todayItems(prefs, true, 200);
                    JSONArray some = Maimemo.spellings(items, 12);
                    words = "学习计划共 " + plan + " 个词；到今天为止积压待复习 " + due + " 个"
                          + (some.length() > 0 ? "。今天队列里前几个：" + join(some) : "");
                } catch (Throwable t) { err = Maimemo.brief(t); }
            }
            if (err == null) {
                try {
                    JSONArray nb = Maimemo.notepads(prefs);
                    books = "云词本 " + nb.length() + " 个"
                          + (nb.length() > 0 ? "：" + titles(nb) : "");
                    // The timestamp is stored only when every stage succeeded, and the posted
                    // Runnable reads it back for the "更新于" line.
                    prefs.setMaimemoAt(System.currentTimeMillis());
                } catch (Throwable t) { err = Maimemo.brief(t); }
            }
            final String fStat = stat, fWords = words, fBooks = books, fErr = err;
            h.post(new Runnable() { public void run() {
                if (fErr != null) {
                    tStat.setText("读不到数据");
                    tWords.setText(""); tBooks.setText("");
                    tErr.setText(fErr);
                } else {
                    tStat.setText(fStat);
                    tWords.setText(fWords);
                    tBooks.setText(fBooks);
                    // Shown as month-day hour:minute in the device's time zone.
                    String t = new SimpleDateFormat("MM-dd HH:mm", Locale.US)
                            .format(new Date(prefs.maimemoAt()));
                    tErr.setText("更新于 " + t);
                }
            }});
        }}).start();
    }

    /**
     * Joins every entry with "、"; the separator is skipped only while the builder is still empty.
     */
    private static String join(JSONArray a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            if (s.length() > 0) s.append("、");
            s.append(a.optString(i, ""));
        }
        return s.toString();
    }

    private static String titles(JSONArray a) {
        StringBuilder s = new StringBuilder();
        // Shows at most the first four notepads and skips non-object entries; " 等" is added when
        // there are more than four, e.g. six notepads give "A、B、C、D 等".
        for (int i = 0; i < a.length() && i < 4; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            if (s.length() > 0) s.append("、");
            s.append(o.optString("title", ""));
        }
        if (a.length() > 4) s.append(" 等");
        return s.toString();
    }
}
