/*
 * Shows one day of phone usage: a 96-cell screen band, a plan-versus-actual comparison when that
 * day has a plan, and a list of usage segments with the interruptions inside each. onCreate builds
 * every view once, then load() clears the dynamic containers and fetches the timeline and plan
 * comparison on a worker thread. The results are posted back through the main-thread handler to
 * render(), which hands each part to drawBand, drawLegend, drawPlan and drawList. Collapse and
 * expand toggles redraw from the cached lastPv and lastList without refetching. Changes to the
 * interruption settings and stepping the date both call load() again.
 */
package com.quarevo.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机使用时间线：亮屏彩带（96 格）→（若当天有计划）计划 vs 实际对照 →「打断」明细。
 * 数据源见 {@link Tools#usage_timeline}；计划对照见 {@link Tools#plan_vs_actual}；中转名单：设置里可调。
 */
public class UsageActivity extends Activity {

    /**
     * Bound to the main looper so the worker thread in load() can hand its results back to the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ui ui;
    private Prefs prefs;
    private Theme th;
    /**
     * Day key from UsageLog.ymd for the day on screen. step() moves it, load() reads it, and a
     * background result is drawn only while this still equals the day it was fetched for.
     */
    private String date;

    private TextView dateLabel, bigLine, subLine, planLine, hintLine;
    private LinearLayout bandBox, legendBox, planBox, listBox;
    /**
     * Last plan comparison and timeline that were drawn, kept so the fold toggles can redraw in
     * place without another background load.
     */
    private JSONObject lastPv;
    private JSONArray lastList;
    // 默认收起，点开才展全量
    private boolean freeAll = false, listAll = false, planAll = false;
    // 展开了「中间打断」逐条明细的段（start|end 当 key）
    private final HashSet<String> expandedKeys = new HashSet<String>();

    /**
     * Builds the whole view tree once and then triggers the first load. Only the dynamic boxes are
     * emptied and refilled later.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The persisted theme is installed before Theme.get reads it, so this page and onResume's
        // signature check start from the same theme.
        Theme.set(Theme.load(this));
        th = Theme.get(this);
        ui = new Ui(this);
        prefs = new Prefs(this);
        // The page always opens on today; step() can move back from here but never past today.
        date = UsageLog.ymd(System.currentTimeMillis());

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        scroll.addView(page);

        // ── 顶栏 ──
        LinearLayout head = ui.row();
        // Finishes this page rather than navigating elsewhere.
        head.addView(ui.tiny("← 守护", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }), ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        TextView ht = ui.pageTitle("手机时间线");
        LinearLayout.LayoutParams hp = ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.leftMargin = ui.dp(12);
        head.addView(ht, hp);
        hp.weight = 1;
        page.addView(head);

        TextView sub = ui.hint("记下你每小时在用什么 App。AI 可以拿它和当天的计划对照，看事情到底做没做、时间漏到哪去了。本机存档 30 天，不上传。");
        sub.setPadding(0, ui.dp(6), 0, ui.dp(12));
        page.addView(sub);

        // ── 日期条 ──
        LinearLayout dateRow = ui.row();
        dateRow.addView(ui.tiny("‹ 前一天", new View.OnClickListener() {
            @Override public void onClick(View v) { step(-1); }
        }), ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        dateLabel = ui.tv("", 15, ui.ink());
        dateLabel.setGravity(Gravity.CENTER);
        dateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dlp.leftMargin = ui.dp(10); dlp.rightMargin = ui.dp(10);
        dateRow.addView(dateLabel, dlp);
        dateRow.addView(ui.tiny("后一天 ›", new View.OnClickListener() {
            @Override public void onClick(View v) { step(1); }
        }), ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        page.addView(dateRow, ui.lpTop(-1, -2, 4));

        // ── 总览：亮屏时长 + 娱乐时长 + 不亮屏时长 + 彩带 ──
        LinearLayout overviewCard = ui.card();
        page.addView(overviewCard, ui.lpCard());
        bigLine = ui.tv("", 24, ui.ink());
        bigLine.setTypeface(Typeface.DEFAULT_BOLD);
        overviewCard.addView(bigLine);
        subLine = ui.tv("", 13, ui.sub());
        overviewCard.addView(subLine, ui.lpTop(-1, -2, 8));
        planLine = ui.tv("", 13, ui.sub());
        overviewCard.addView(planLine, ui.lpTop(-1, -2, 6));

        // Filled by drawBand with 96 equal-weight cells, so each cell is one fifteen-minute slot
        // across the full width.
        bandBox = new LinearLayout(this);
        bandBox.setOrientation(LinearLayout.HORIZONTAL);
        overviewCard.addView(bandBox, ui.lpTop(-1, ui.dp(24), 14));
        LinearLayout axis = ui.row();
        String[] axMarks = new String[]{"00", "06", "12", "18", "24"};
        // Five equal-weight labels; the outer two hug the edges so "00" and "24" sit at the band's
        // ends.
        for (int i = 0; i < 5; i++) {
            TextView t = ui.tv(axMarks[i], 12, ui.sub());
            t.setGravity(i == 0 ? Gravity.LEFT : i == 4 ? Gravity.RIGHT : Gravity.CENTER);
            axis.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        overviewCard.addView(axis, ui.lpTop(-1, -2, 4));
        // 图例：不穿 App 名字，只穿类别颜色
        legendBox = new LinearLayout(this);
        legendBox.setOrientation(LinearLayout.HORIZONTAL);
        overviewCard.addView(legendBox, ui.lpTop(-1, -2, 10));

        // ── 计划对照（没计划就是空卡片，提示去排一版）──
        LinearLayout planCard = ui.card();
        page.addView(planCard, ui.lpCard());
        planCard.addView(ui.sectionTitle("计划 vs 实际"));
        hintLine = ui.hint("");
        planCard.addView(hintLine, ui.lpTop(-1, -2, 8));
        planBox = new LinearLayout(this);
        planBox.setOrientation(LinearLayout.VERTICAL);
        planCard.addView(planBox);

        // ── 「打断」怎么算：中转过滤 + 时长阈值（默认收起）──
        LinearLayout relayCard = ui.card();
        page.addView(relayCard, ui.lpCard());
        relayCard.addView(ui.sectionTitle("「打断」怎么算"));
        // Takes effect at once: the flag is stored and the day is reloaded, so the segment list is
        // recomputed with or without relay apps.
        final CheckBox ckRelay = ui.check("跳过中转 App（桌面 / 输入法 / 安全中心…）", prefs.insSkipRelay());
        ckRelay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prefs.setInsSkipRelay(((CheckBox) v).isChecked());
                load();
            }
        });
        relayCard.addView(ckRelay, ui.lpTop(-1, -2, 8));
        // ── 折叠条：一行摘要当前设置，点开才改 ──
        final TextView tvFoldSummary = ui.hint("");
        // Starts hidden; tvFold switches it, and tvFoldSummary stands in for it with a one-line
        // summary while it is collapsed.
        final LinearLayout relayBody = new LinearLayout(this);
        relayBody.setOrientation(LinearLayout.VERTICAL);
        relayBody.setVisibility(View.GONE);
        LinearLayout foldRow = ui.row();
        foldRow.setPadding(0, ui.dp(4), 0, 0);
        foldRow.addView(tvFoldSummary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView tvFold = ui.tv("", 12, ui.primaryText());
        tvFold.setPadding(ui.dp(10), 0, 0, 0);
        foldRow.addView(tvFold);
        relayCard.addView(foldRow);

        // Numeric input only, but the text can still be empty, so every reader parses it inside a
        // try.
        final EditText etMin = ui.field(String.valueOf(prefs.insMinSeconds()), android.text.InputType.TYPE_CLASS_NUMBER);
        LinearLayout minRow = ui.row();
        minRow.setPadding(0, ui.dp(10), 0, 0);
        minRow.addView(ui.hint("只算 ≥"));
        etMin.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = ui.lp(ui.dp(76), -2); mp.leftMargin = ui.dp(8); mp.rightMargin = ui.dp(8);
        minRow.addView(etMin, mp);
        minRow.addView(ui.hint("秒的 App 访问（0 = 不限）"));
        relayBody.addView(minRow);

        relayBody.addView(ui.hint("哪些算「中转」（每行一个包名，可增删；这些不计入打断）"), ui.lpTop(-1, -2, 12));
        final EditText etRelay = ui.field(prefs.insRelayList(), 0);
        etRelay.setMinLines(3);
        etRelay.setTextSize(12);
        relayBody.addView(etRelay, ui.lpTop(-1, -2, 6));
        LinearLayout buttonRow = ui.row();
        buttonRow.setPadding(0, ui.dp(10), 0, 0);
        // Writes both settings, then refills both fields from Prefs so they show what was actually
        // stored, refreshes the summary and reloads the day.
        buttonRow.addView(ui.tiny("保存设置", new View.OnClickListener() {
            @Override public void onClick(View v) {
                int sec;
                // Empty or unparsable text falls back to the stored value, so a bad entry leaves
                // the threshold unchanged instead of writing a default.
                try { sec = Integer.parseInt(etMin.getText().toString().trim()); } catch (Throwable t) { sec = prefs.insMinSeconds(); }
                prefs.setInsMinSeconds(sec);
                prefs.setInsRelayList(etRelay.getText().toString());
                etMin.setText(String.valueOf(prefs.insMinSeconds()));
                etRelay.setText(prefs.insRelayList());
                Toast.makeText(UsageActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                tvFoldSummary.setText(foldSummary());
                load();
            }
        }), ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        Button btnReset = ui.tiny("恢复默认名单", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Nothing is reloaded here; the timeline picks the list up on the next save or
                // focus loss.
                prefs.setInsRelayList(Catalog.RELAY_DEFAULT);
                etRelay.setText(Catalog.RELAY_DEFAULT);
                Toast.makeText(UsageActivity.this, "已恢复默认名单，点「保存设置」生效", Toast.LENGTH_SHORT).show();
                tvFoldSummary.setText(foldSummary());
            }
        });
        LinearLayout.LayoutParams lp1 = ui.lp(-2, ui.dp(44)); lp1.leftMargin = ui.dp(8);
        buttonRow.addView(btnReset, lp1);
        relayBody.addView(buttonRow);
        relayBody.addView(ui.hint("默认是桌面 / 系统界面 / 安全中心 / 输入法这些；清空 = 一个都不跳过"), ui.lpTop(-1, -2, 6));
        relayCard.addView(relayBody);
        // The visibility itself is the state: a click opens when the body is not visible and
        // closes otherwise, and the label follows.
        tvFold.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean open = relayBody.getVisibility() != View.VISIBLE;
                relayBody.setVisibility(open ? View.VISIBLE : View.GONE);
                tvFold.setText(open ? "收起 ▴" : "改设置 ▾");
            }
        });
        // Set once here so the label matches the initial GONE body before any click.
        tvFold.setText("改设置 ▾");
        tvFoldSummary.setText(foldSummary());
        // 焦点离开输入框时也保存一次
        etRelay.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                prefs.setInsRelayList(etRelay.getText().toString());
                tvFoldSummary.setText(foldSummary());
                load();
            }
        });
        // Same parse-or-keep rule as the save button, applied when focus leaves the seconds field.
        etMin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                int sec;
                try { sec = Integer.parseInt(etMin.getText().toString().trim()); } catch (Throwable t) { sec = prefs.insMinSeconds(); }
                prefs.setInsMinSeconds(sec);
                etMin.setText(String.valueOf(prefs.insMinSeconds()));
                tvFoldSummary.setText(foldSummary());
                load();
            }
        });

        // ── 打断明细 ──
        LinearLayout listCard = ui.card();
        page.addView(listCard, ui.lpCard());
        listCard.addView(ui.sectionTitle("明细（≥2 分钟的段，默认只列 4 段）"));
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(listBox, ui.lpTop(-1, -2, 6));

        // ── 让 AI 分析：跳去账户页看怎么连 ──
        page.addView(ui.ghost("让 AI 分析这份数据（先看怎么连）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Leaves this page for the account page through BottomNav.
                BottomNav.to(UsageActivity.this, AccountActivity.class);
            }
        }), ui.lpTop(-1, ui.dp(46), 16));

        // The scroll page is wrapped in the bottom navigation frame and background, so the content
        // view is the wrapper, not the scroll view.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, scroll, BottomNav.tabOf(this))));
        load();
    }

    /**
     * Moves the shown day by delta days and reloads, refusing any step that would land after
     * today.
     */
    private void step(int delta) {
        // Days are added on the calendar, so a 23- or 25-hour day is stepped whole.
        long t = UsageLog.dayStart(Timeline.shift(date, delta));
        // Compares day starts, so stepping forward from yesterday to today is allowed while
        // anything later is ignored.
        if (t > UsageLog.dayStart(UsageLog.ymd(System.currentTimeMillis()))) return;  // 别翻到未来
        date = UsageLog.ymd(t);
        load();
    }

    /**
     * Resets the header and clears every dynamic box on the UI thread, then fetches both data sets
     * off the main thread. The old day's band and lists are therefore never left beside the new
     * label.
     */
    private void load() {
        // Today shows only the friendly label; any other day also appends its raw key.
        dateLabel.setText(UsageLog.pretty(date) + (date.equals(UsageLog.ymd(System.currentTimeMillis())) ? "" : "　" + date));
        bigLine.setText("读取中…");
        subLine.setText(""); subLine.setTextColor(ui.sub());   // 上次读取失败的警示色也复原
        planLine.setText("");
        hintLine.setText("");
        bandBox.removeAllViews();
        legendBox.removeAllViews();
        planBox.removeAllViews();
        listBox.removeAllViews();
        // The date is copied now because the field may change before the thread finishes; the copy
        // is both the request and the stale check.
        final String d = date;
        new Thread(new Runnable() { @Override public void run() {
            JSONObject tl = null, pv = null;
            String err = null;
            try {
                JSONObject args = new JSONObject();
                args.put("date", d);
                // Both tools get the same args. If the first throws, the second never runs, pv
                // stays null and render shows the error path.
                tl = Tools.usage_timeline(UsageActivity.this, args);
                pv = Tools.plan_vs_actual(UsageActivity.this, args);
            } catch (Throwable t) {
                // Any throwable, including runtime errors, becomes a short message for the sub
                // line instead of crashing the worker thread.
                err = Mcp.brief(t);
            }
            final JSONObject fTl = tl, fPv = pv;
            final String fErr = err;
            // A load for a day the page has since stepped away from is dropped, so an older day
            // finishing last cannot overwrite the shown one.
            handler.post(new Runnable() { @Override public void run() { if (d.equals(date)) render(fTl, fPv, fErr); } });
        }}).start();
    }

    /**
     * Fills the overview card, then draws the band, the legend, the plan card and the segment list
     * in that order. On an error it stops after the warning, so those areas stay as load() cleared
     * them.
     */
    private void render(JSONObject tl, JSONObject pv, String err) {
        // A null timeline without an exception is reported separately as the system giving no
        // data.
        if (err != null || tl == null) {
            bigLine.setText("读不到使用记录");
            subLine.setText(err == null ? "系统没给数据" : err);
            subLine.setTextColor(th.warn());
            return;
        }

        long screen = tl.optLong("screen_minutes", 0);
        long ent = tl.optLong("risk_minutes", 0);
        long off = tl.optLong("off_minutes", 0);
        bigLine.setText("亮屏 " + dur(screen));
        // A zero stamp means nothing has been recorded today; otherwise it is formatted as hours
        // and minutes.
        long last = UsageLog.todayStamp(this);
        String lastTxt = last == 0 ? "还没抄过"
                : "最近抄于 " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(last));
        subLine.setText("娱乐 App " + dur(ent) + "　·　息屏/锁屏 " + dur(off)
                + "　·　" + tl.optString("source", "")
                + "　·　本机存档 " + UsageLog.days(this).size() + " 天（" + lastTxt + "，守护关着也照抄）");

        // Missing pv, or has_plan absent or false, both count as no plan. The plan line and hint
        // then explain that instead of leaving the card blank.
        boolean hasPlan = pv != null && pv.optBoolean("has_plan", false);
        if (hasPlan) {
            JSONObject s = pv.optJSONObject("summary");
            // Each summary figure defaults to 0 when the summary object is missing, so a partial
            // reply still prints a sentence.
            long inRisk = s == null ? 0 : s.optLong("in_plan_risk_minutes", 0);
            long outRisk = s == null ? 0 : s.optLong("free_risk_minutes", 0);
            long planned = s == null ? 0 : s.optLong("planned_minutes", 0);
            planLine.setText("计划里共 " + dur(planned) + "：其中玩手机 " + dur(inRisk)
                    + "；计划外玩手机 " + dur(outRisk));
        } else {
            planLine.setText("这天没有排过计划，没法对照");
        }

        // ── 亮屏彩带 ──
        String[] apps = Tools.minuteMap(UsageLog.segments(this, date), UsageLog.dayStart(date));
        drawBand(apps);
        drawLegend();

        // ── 计划对照：没计划也留着位置，提示去排 ──
        if (hasPlan) drawPlan(pv);
        else hintLine.setText("用 MCP 让 AI 排一版计划（set_plan），第二天就能看到对照了。");

        // ── 明细 ──
        drawList(tl.optJSONArray("timeline"));
    }

    /** 这一分钟拿什么颜色：红=娱乐、绿=学习、蓝=社交、橙=购物、紫=工具、灰=其它、浅灰=息屏 */
    private int colorOf(String pkg) {
        if (pkg == null) return 0;                                   // 上层拿 0 当透明用
        if (pkg.length() == 0) return 0xFFD5D9E0;                    // 息屏：浅灰
        // The risk check runs before the category lookup, so a package it accepts is painted red
        // whatever category Catalog gives it. The user's extra and exempt lists are passed in on
        // every call.
        if (Catalog.isRisk(pkg, Catalog.lines(prefs.extraPkgs()), Catalog.lines(prefs.exemptPkgs())))
            return 0xFFEF6C6C;                                       // 娱乐：红
        String c = Catalog.cat(pkg);
        if ("学习".equals(c)) return 0xFF66BB6A;                     // 学习：绿
        if ("社交".equals(c)) return 0xFF5B8DEF;                     // 社交：蓝
        if ("购物".equals(c)) return 0xFFFFB74D;                     // 购物：橙
        if ("工具".equals(c)) return 0xFF9575CD;                     // 工具：紫
        return 0xFF8D9AA8;                                           // 其它：灰
    }

    /** 每 15 分钟一格；格内哪种颜色占的分钟多就按哪种染这一格 */
    private void drawBand(String[] apps) {
        // Cleared again here so a direct redraw cannot stack a second band.
        bandBox.removeAllViews();
        for (int slot = 0; slot < 96; slot++) {  // 96 格 = 每 15 分钟一格，整整一天
            int from = slot * 15, to = from + 15;
            // Counts minutes per colour within the slot; the key is the ARGB int that colorOf
            // returns.
            HashMap<Integer, Integer> cnt = new HashMap<Integer, Integer>();
            for (int i = from; i < to; i++) {
                int c = colorOf(apps[i]);
                Integer v = cnt.get(c);
                cnt.put(c, v == null ? 1 : v + 1);
            }
            // bestCount starts at -1, so any counted color wins the first comparison. For example, 9
            // red minutes against 6 grey ones paint the cell red. On a tie, HashMap iteration
            // order decides.
            int bestColor = 0, bestCount = -1;
            for (Integer c : cnt.keySet()) if (cnt.get(c) > bestCount) { bestCount = cnt.get(c); bestColor = c; }
            View cell = new View(this);
            cell.setBackgroundColor(bestColor);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            // A one-pixel gap left of every cell except the first, so the band starts flush.
            if (slot > 0) lp.leftMargin = 1;  // 小缝，别糊成一坨
            bandBox.addView(cell, lp);
        }
    }

    /** 图例：类别颜色 + 对应名称，不列 App 名字 */
    private void drawLegend() {
        legendBox.removeAllViews();
        // 每项 {argb, 类别名}
        String[][] items = new String[][]{
                {"FFEF6C6C", "娱乐"}, {"FF66BB6A", "学习"}, {"FF5B8DEF", "社交"},
                {"FF9575CD", "工具"}, {"FFFFB74D", "购物"}, {"FF8D9AA8", "其它"}, {"FFD5D9E0", "息屏"}};
        for (String[] it : items) {
            LinearLayout one = ui.row();
            View dot = new View(this);
            // Parsed as a long and cast, because "FF..." values exceed Integer.MAX_VALUE and
            // Integer.parseInt would throw. The cast keeps the same 32 bits as the ARGB int.
            dot.setBackground(Ui.round((int) Long.parseLong(it[0], 16), ui.dp(4)));
            one.addView(dot, ui.lp(ui.dp(8), ui.dp(8)));
            TextView lab = ui.tv(it[1], 12, ui.sub());
            lab.setPadding(ui.dp(5), 0, ui.dp(12), 0);
            one.addView(lab);
            legendBox.addView(one);
        }
    }

    /** 「打断」怎么算的折叠条文案：时长阈值 + 中转过滤状态 */
    private String foldSummary() {
        int names = 0;
        for (String ln : prefs.insRelayList().split("\n"))
            if (ln.trim().length() > 0) names++;
        String relay = !prefs.insSkipRelay() ? "不跳过中转 App"
                : names == 0 ? "中转名单是空的（等于不跳过）" : "跳过 " + names + " 个中转 App";
        int sec = prefs.insMinSeconds();
        // Example: 30 seconds with skipping on and 5 names gives "≥30 秒 · 跳过 5 个中转 App"; 0 seconds
        // reads as no limit.
        return (sec > 0 ? "≥" + sec + " 秒" : "不限时长") + " · " + relay;
    }

    // ── 计划对照：逐块列出计划和实际 ──
    private void drawPlan(JSONObject pv) {
        lastPv = pv;
        planBox.removeAllViews();
        JSONArray blocks = pv.optJSONArray("blocks");
        // done counts blocks whose status is anything but "upcoming"; the collapse rules below
        // depend on it.
        int done = 0;
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            if (b != null && !"upcoming".equals(b.optString("status"))) done++;
        }
        // 默认只露最近 3 块已开始的，点开才展全量
        if (!planAll && done > 3) {
            TextView more = ui.tv("…前面还有 " + (done - 3) + " 块 ▾", 12, ui.primaryText());
            more.setPadding(0, 0, 0, 0); more.setMinHeight(ui.dp(44)); more.setMinimumHeight(ui.dp(44));
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { planAll = true; if (lastPv != null) drawPlan(lastPv); }
            });
            planBox.addView(more);
        }
        int total = blocks == null ? 0 : blocks.length();
        int doneSeen = 0, rendered = 0, futn = 0;
        String futFrom = "";
        // Blocks are rendered in array order; the first started blocks are hidden when collapsed,
        // and only the first two upcoming blocks are shown.
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            if (b == null) continue;
            boolean future = "upcoming".equals(b.optString("status"));
            if (future) {                                  // 还没开始的块：只露前两块
                futn++;
                if (futFrom.length() == 0) futFrom = b.optString("start", "");
                if (futn > 2) continue;
            } else {
                doneSeen++;
                // Example: done = 5 while collapsed skips started blocks 1 and 2 and shows 3, 4
                // and 5, matching the "还有 2 块" line above.
                if (!planAll && doneSeen <= done - 3) continue; // 非展开态：只露最近 3 条，其余折叠
            }
            // A divider goes before every rendered row except the first, so skipped blocks leave
            // no stray lines.
            if (rendered > 0) planBox.addView(ui.divider(), ui.lpTop(-1, ui.dp(1), 0));
            long risk = b.optLong("risk_minutes", 0);
            LinearLayout row = ui.row();
            row.setPadding(0, ui.dp(7), 0, ui.dp(7));
            // 左侧色条：fixed=蓝，其余按 kind 上色
            View bar = new View(this);
            // "fixed" is checked before colorOfKind, so it is always blue; the other kinds go
            // through colorOfKind.
            bar.setBackground(Ui.round("fixed".equals(b.optString("kind")) ? 0xFF5B8DEF
                    : colorOfKind(b.optString("kind")), ui.dp(2)));
            row.addView(bar, ui.lp(ui.dp(4), ui.dp(34)));
            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, -2, 1);
            mlp.leftMargin = ui.dp(10);
            mid.addView(ui.tv(b.optString("start") + "–" + b.optString("end") + "　" + b.optString("title"), 13, ui.ink()));
            mid.addView(ui.tv(future ? "还没到" : actualLine(b), 12, ui.sub()), ui.lpTop(-1, -2, 3));
            row.addView(mid, mlp);
            // 右侧：未到 / 玩了 N 分 / 没玩
            String tipTxt = future ? "未到" : (risk > 0 ? "玩了 " + risk + " 分" : "没玩");
            // Upcoming chips are neutral, used minutes turn red, and a started block with none
            // gets the theme's ok colour.
            row.addView(ui.chip(tipTxt, future ? ui.sub() : (risk > 0 ? 0xFFEF6C6C : th.ok())));
            planBox.addView(row);
            rendered++;
        }
        // 只露了下一两块，剩下的没到——给个脚注
        if (futn > 2) {
            TextView more = ui.tv("…还有 " + (futn - 2) + " 块还没到"
                    + (futFrom.length() > 0 ? "（" + futFrom + " 起）" : ""), 12, ui.sub());
            more.setPadding(0, ui.dp(8), 0, 0);
            planBox.addView(more);
        }
        // The collapse link only appears while expanded and only when there were more than three
        // started blocks to hide.
        if (planAll && done > 3) {
            TextView less = ui.tv("收起早上的 ▴", 12, ui.primaryText());
            less.setPadding(0, ui.dp(8), 0, 0);
            less.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { planAll = false; if (lastPv != null) drawPlan(lastPv); }
            });
            planBox.addView(less);
        }
        JSONArray offPlan = pv.optJSONArray("off_plan");
        hintLine.setText(total == 0 ? "这天没排计划。"
                : "共 " + total + " 个计划块（只列已经开始的）；「计划外」是没排到的时间里实际在干嘛。");

        // 计划外使用
        if (offPlan != null && offPlan.length() > 0) {
            // signif counts entries of at least five minutes, the same rule the row loop uses to
            // skip, so the count and the rows agree.
            int signif = 0;
            for (int i = 0; i < offPlan.length(); i++) {
                JSONObject o = offPlan.optJSONObject(i);
                if (o != null && o.optLong("minutes", 0) >= 5) signif++;   // 不到 5 分钟的碎段不当"计划外"信号
            }
            if (signif > 0) {
            planBox.addView(ui.sectionTitle("计划之外"), ui.lpTop(-1, -2, 14));
            // Collapsed shows up to 4 rows; expanded shows up to 40.
            int lim = freeAll ? 40 : Math.min(4, signif);
            int n = 0;
            for (int i = 0; i < offPlan.length() && n < lim; i++) {
                JSONObject o = offPlan.optJSONObject(i);
                if (o == null) continue;
                long m = o.optLong("minutes", 0);
                if (m < 5) continue;                           // 不到 5 分钟的碎段跳过
                n++;
                LinearLayout r = ui.row();
                r.setPadding(0, ui.dp(4), 0, ui.dp(4));
                r.addView(ui.tv(o.optString("start") + "–" + o.optString("end"), 12, ui.sub()), ui.lp(ui.dp(74), -2));
                TextView an = ui.tv(o.optString("app"), 13, "risk".equals(o.optString("kind")) ? 0xFFEF6C6C : ui.ink());
                LinearLayout.LayoutParams anp = new LinearLayout.LayoutParams(0, -2, 1);
                an.setPadding(ui.dp(8), 0, 0, 0);
                r.addView(an, anp);
                r.addView(ui.tv(dur(m), 12, ui.sub()));
                planBox.addView(r);
            }
            // 超出 4 条：默认收起，点开看完；展开后给收起入口
            if (signif > 4) {
                // Captured before the click: a collapsed list expands and an expanded one
                // collapses.
                final boolean more = !freeAll;
                // Example: signif = 7 while collapsed gives lim = 4 and the label "展开另外 3 条".
                TextView tog = ui.tv(more ? "展开另外 " + (signif - lim) + " 条 ▾" : "收起 ▴", 12, ui.primaryText());
                tog.setPadding(0, ui.dp(6), 0, 0); tog.setMinHeight(ui.dp(44)); tog.setMinimumHeight(ui.dp(44));
                tog.setGravity(Gravity.CENTER_VERTICAL);
                tog.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        freeAll = more;
                        if (lastPv != null) drawPlan(lastPv);
                    }
                });
                planBox.addView(tog);
            }
            }
        }
    }

    /**
     * Kinds not named here, including missing ones, fall back to grey.
     */
    private int colorOfKind(String k) {
        if ("rest".equals(k)) return 0xFF66BB6A;     // 休息：绿
        if ("other".equals(k)) return 0xFF8D9AA8;    // 其它：灰
        if ("task".equals(k)) return th.primary;     // 任务：主色
        return 0xFF8D9AA8;
    }

    /**
     * Joins each actual app with its minutes, then any screen-off minutes, using " · " separators.
     */
    private String actualLine(JSONObject b) {
        StringBuilder sb = new StringBuilder("实际：");
        JSONArray apps = b.optJSONArray("actual");
        long off = b.optLong("off_minutes", 0);
        // Returns early only when there are neither apps nor screen-off minutes; with apps missing
        // but some screen-off time, the off part is still written.
        if (apps == null || apps.length() == 0) {
            if (off == 0) return "没有使用记录";
        }
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject a = apps.optJSONObject(i);
            if (a == null) continue;
            // The prefix "实际：" is three characters, so a length above 3 means something was
            // already appended and a separator is needed.
            if (sb.length() > 3) sb.append(" · ");
            sb.append(a.optString("app")).append(" ").append(a.optLong("minutes")).append(" 分");
        }
        if (off > 0) {
            if (sb.length() > 3) sb.append(" · ");
            sb.append("息屏 ").append(off).append(" 分");
        }
        return sb.toString();
    }

    // ── 打断明细 ──
    private void drawList(JSONArray tl) {
        lastList = tl;
        listBox.removeAllViews();
        if (tl == null || tl.length() == 0) {
            listBox.addView(ui.hint("这天没有用机记录。换个日子看看，或确认「记录」页里的自动记录是开着的。"));
            return;
        }
        // 短于 2 分钟的段不单列成一行
        int shown = 0;
        for (int i = 0; i < tl.length(); i++) {
            JSONObject o = tl.optJSONObject(i);
            if (o == null) continue;
            if (o.optLong("minutes", 0) < 2) continue;
            shown++;
        }
        // 默认只列前 4 段；点开才展全量
        int lim = listAll ? 9999 : Math.min(4, shown);
        int drawn = 0;
        for (int i = 0; i < tl.length(); i++) {
            JSONObject o = tl.optJSONObject(i);
            if (o == null) continue;
            long min = o.optLong("minutes", 0);
            if (min < 2) continue;
            if (drawn >= lim) break;
            if (drawn > 0) {
                // 段间细分隔线
                View dv = new View(this);
                dv.setBackgroundColor(ui.line());
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, ui.dp(1));
                dlp.leftMargin = ui.dp(20); dlp.rightMargin = ui.dp(4); dlp.topMargin = ui.dp(4);
                listBox.addView(dv, dlp);
            }
            drawn++;
            // 一段一个容器：上行段头、下行「中间打断」明细
            LinearLayout seg = new LinearLayout(this);
            seg.setOrientation(LinearLayout.VERTICAL);
            LinearLayout r = ui.row();
            r.setPadding(0, ui.dp(6), 0, 0);
            View dot = new View(this);
            String pkg = o.optString("package", "");
            String kind = o.optString("kind", "");
            // Segments of kind "off" are passed as an empty package, so their dot takes the light
            // grey of screen-off time.
            dot.setBackground(Ui.round(colorOf("off".equals(kind) ? "" : pkg), ui.dp(5)));
            r.addView(dot, ui.lp(ui.dp(10), ui.dp(10)));
            r.addView(ui.tv(o.optString("start") + "–" + o.optString("end"), 13, ui.sub()), ui.lp(ui.dp(78), -2));
            TextView an = ui.tv(o.optString("app"), 15, "risk".equals(kind) ? 0xFFEF6C6C : ui.ink());
            an.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams anp = new LinearLayout.LayoutParams(0, -2, 1);
            an.setPadding(ui.dp(8), 0, 0, 0);
            r.addView(an, anp);
            r.addView(ui.tv(dur(min), 13, ui.sub()));
            seg.addView(r);

            // 段内「中间打断」明细：灰行 + 竖线表归属；默认只展开前 2 条、点开见全
            JSONArray inter = o.optJSONArray("interruptions");
            // 没有 interruption_count 时按明细条数算
            int icount = o.optInt("interruption_count", inter == null ? 0 : inter.length());
            if (inter != null && inter.length() > 0) {
                // Segments are identified by their start and end text. expandedKeys is not cleared
                // on a date change, so another day with the same times opens expanded too.
                final String skey = o.optString("start") + "|" + o.optString("end");
                boolean expanded = expandedKeys.contains(skey);
                // Collapsed shows the first two interruptions; expanded shows all of them.
                int visIn = expanded ? inter.length() : Math.min(2, inter.length());
                LinearLayout block = ui.row();
                block.setPadding(0, ui.dp(3), 0, ui.dp(2));
                View rail = new View(this);
                rail.setBackground(Ui.round(ui.line(), ui.dp(1)));
                LinearLayout.LayoutParams rlp = ui.lp(ui.dp(2), -1);
                rlp.leftMargin = ui.dp(26);   // 挂在色点下方
                block.addView(rail, rlp);
                LinearLayout ic = new LinearLayout(this);
                ic.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(0, -2, 1);
                iclp.leftMargin = ui.dp(10); iclp.rightMargin = ui.dp(4);
                block.addView(ic, iclp);

                // 子标题：「中间打断 N 次」——次数取自 interruption_count
                LinearLayout subH = ui.row();
                subH.addView(ui.tv("中间打断 " + icount + " 次", 12, ui.sub()),
                        new LinearLayout.LayoutParams(0, -2, 1));
                // The toggle appears only when there is something to hide, or to let an already
                // expanded segment collapse.
                if (inter.length() > 2 || expanded) {   // 收起时右边给「展开」入口；展开后给「收起」
                    TextView exp = ui.tv(expanded ? "收起 ▴" : "展开 ▾", 12, ui.primaryText());
                    exp.setPadding(ui.dp(8), 0, 0, 0); exp.setMinHeight(ui.dp(44)); exp.setMinimumHeight(ui.dp(44));
                    exp.setGravity(Gravity.CENTER_VERTICAL);
                    exp.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // remove returns false when the key was absent, so one call both
                            // collapses an open segment and opens a closed one.
                            if (!expandedKeys.remove(skey)) expandedKeys.add(skey);
                            drawList(lastList);
                        }
                    });
                    subH.addView(exp);
                }
                ic.addView(subH);

                for (int k = 0; k < visIn; k++) {
                    JSONObject ix = inter.optJSONObject(k);
                    if (ix == null) continue;
                    String ik = ix.optString("kind", "");
                    LinearLayout ir = ui.row();
                    ir.setPadding(0, ui.dp(2), 0, 0);
                    TextView at = ui.tv(ix.optString("at", ""), 12, ui.sub());
                    at.setTypeface(Typeface.MONOSPACE);
                    ir.addView(at, ui.lp(ui.dp(44), -2));
                    // A wake has no app; otherwise the app name is shown, falling back to the
                    // package.
                    String what = "wake".equals(ik) ? "亮屏（没进 App）" : "打开 " + ix.optString("app", ix.optString("package", ""));
                    TextView wt = ui.tv(what, 12, "wake".equals(ik) ? 0xFFE4572E : ui.sub());
                    wt.setPadding(ui.dp(6), 0, ui.dp(6), 0);
                    ir.addView(wt, new LinearLayout.LayoutParams(0, -2, 1));
                    TextView is = ui.tv(briefSec(ix.optLong("seconds", 0)), 12, ui.sub());
                    is.setTypeface(Typeface.MONOSPACE);
                    ir.addView(is);
                    ic.addView(ir);
                }
                // 超出已列条数的"还有几次"说明
                if (icount > visIn) {
                    TextView more = ui.tv("…还有 " + (icount - visIn) + " 次", 12, ui.sub());
                    more.setPadding(0, ui.dp(2), 0, 0);
                    ic.addView(more);
                }
                seg.addView(block);
            }
            listBox.addView(seg);
        }
        // Segments existed but none reached two minutes, so the empty hint differs from the one
        // for no records.
        if (drawn == 0) {
            listBox.addView(ui.hint("这天没有超过 2 分钟的连续使用。"));
            return;
        }
        // 超出 4 段 →「看全部 N 段 ▾」/「只留前 4 段 ▴」开关
        if (shown > 4) {
            final boolean more = !listAll;
            TextView tog = ui.tv(more ? "看全部 " + shown + " 段 ▾" : "只留前 4 段 ▴", 12, ui.primaryText());
            tog.setPadding(0, ui.dp(10), 0, 0);
            tog.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { listAll = more; drawList(lastList); }
            });
            listBox.addView(tog);
        }
    }

    /**
     * Blank for zero or negative seconds. Otherwise whole minutes, with leftover seconds only when
     * nonzero: 125 gives "2 分 5 秒".
     */
    private static String briefSec(long s) {
        if (s <= 0) return "";
        if (s < 60) return s + " 秒";
        long m = s / 60, r = s % 60;
        return r == 0 ? m + " 分" : m + " 分 " + r + " 秒";
    }

    /**
     * Minutes under an hour stay as minutes; 135 gives "2 小时 15 分" and 120 gives "2 小时".
     */
    private static String dur(long m) {
        if (m < 60) return m + " 分";
        long h = m / 60, r = m % 60;
        return r == 0 ? h + " 小时" : h + " 小时 " + r + " 分";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ui == null) return;
        // When the stored theme's signature no longer matches the one this page was built with,
        // the activity is recreated. onCreate then runs again and reopens on today.
        if (!Theme.load(this).signature().equals(ui.th.signature())) recreate();
    }
}
