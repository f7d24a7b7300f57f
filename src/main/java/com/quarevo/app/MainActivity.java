package com.quarevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * plan is today's plan parsed from preferences; it is re-read in onCreate and after each
     * course sync in onResume, and viewBlocks takes its date from it.
     */
    private Ui ui; private Prefs prefs; private TaskStore store; private Theme th; private Plan plan;
    /**
     * These containers are created once in onCreate and emptied and refilled on every render, so
     * the null checks in the render methods only matter before the page exists.
     */
    private LinearLayout heroBox, timeline, dayBar, todoStrip, courseStrip;
    private TextView dateLine, clockLine; private ImageView clockIcon; private LinearLayout clockRow;
    /**
     * Main-looper handler that carries the 30-second ticker chain.
     */
    private Handler uiHandler;
    /** 英雄区「接下来」那条的标题——课程条的下一节和它是同一节时就只报节数，别啰嗦两遍。 */
    private String heroNextTitle = null;
    private boolean entered = false; // 入场动效只播一次

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The saved theme is installed before Theme.get and before the Ui helper is built, so
        // every view created below uses its colours.
        Theme.set(Theme.load(this)); th = Theme.get(this);
        ui = new Ui(this); prefs = new Prefs(this); store = new TaskStore(this);
        uiHandler = new Handler(Looper.getMainLooper());
        // Each service starts only when its preference is on and it is not already up, so a second
        // onCreate (for example after a theme recreate) does not start it twice.
        if (prefs.apiOn() && !HttpSrv.get().up()) ApiService.start(this);
        if (prefs.cloudOn() && !CloudService.RUNNING) CloudService.start(this);
        if (prefs.enabled() && !GuardService.RUNNING) GuardService.start(this);
        Watchdog.schedule(this); // 挂上兜底闹钟

        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        scroll.addView(page);

        // 标题：左上角一只小猫头 + 日期
        LinearLayout top = ui.row();
        ImageView catFace = new ImageView(this);
        catFace.setImageResource(R.drawable.deco_catface); catFace.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams cfp = ui.lp(ui.dp(30), ui.dp(30)); cfp.rightMargin = ui.dp(8);
        top.addView(catFace, cfp);
        dateLine = ui.pageTitle(""); top.addView(dateLine, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(ui.tv("", 0, 0));
        page.addView(top);

        // 「现在 时间 · 起床 X / 下线 Y」，左边配一个日/夜小图标
        clockRow = ui.row();
        clockIcon = new ImageView(this); clockIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams cki = ui.lp(ui.dp(16), ui.dp(16)); cki.rightMargin = ui.dp(6);
        clockRow.addView(clockIcon, cki);
        clockLine = ui.tv("", 13, ui.sub());
        clockRow.addView(clockLine);
        clockRow.setPadding(0, ui.dp(4), 0, ui.dp(16));
        page.addView(clockRow);

        // 鱼干条：今天过了多少（只在起床后出现）
        dayBar = new LinearLayout(this); dayBar.setOrientation(LinearLayout.HORIZONTAL); dayBar.setGravity(Gravity.CENTER_VERTICAL);
        // The -1 and -2 arguments are the platform values of MATCH_PARENT and WRAP_CONTENT, as in
        // the other layout calls on this page.
        page.addView(dayBar, ui.lpTop(-1, -2, 2));

        // 英雄区：当前 / 接下来 / 睡眠 / 已完成
        heroBox = new LinearLayout(this); heroBox.setOrientation(LinearLayout.VERTICAL);
        page.addView(heroBox);

        // 今天的课——独占一条，点了跳课表
        courseStrip = new LinearLayout(this); courseStrip.setOrientation(LinearLayout.VERTICAL);
        page.addView(courseStrip, ui.lpTop(-1, -2, 14));

        // 待办条：有没勾的待办才露出来——点了跳待办
        todoStrip = new LinearLayout(this); todoStrip.setOrientation(LinearLayout.VERTICAL);
        page.addView(todoStrip, ui.lpTop(-1, -2, 8));

        // 时间表区头：装饰 + 刷新 + Tick 任务
        LinearLayout sec = ui.row(); sec.setPadding(0, ui.dp(24), 0, 0); sec.setGravity(Gravity.CENTER_VERTICAL);
        sec.addView(ui.sectionRow(R.drawable.deco_heart, "今天的时间表"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sec.addView(ui.tiny("↻ 刷新", new View.OnClickListener() { public void onClick(View v) { syncNow(true); } }), ui.lp(-2, ui.dp(44)));
        LinearLayout.LayoutParams bt = ui.lp(-2, ui.dp(44)); bt.leftMargin = ui.dp(8);
        sec.addView(ui.tiny("Tick 任务", new View.OnClickListener() { public void onClick(View v) { BottomNav.to(MainActivity.this, TaskActivity.class); } }), bt);
        page.addView(sec);

        timeline = new LinearLayout(this); timeline.setOrientation(LinearLayout.VERTICAL);
        page.addView(timeline, ui.lpCard());

        // The scroll page is wrapped in the bottom navigation frame, with the tab for this
        // activity selected.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, scroll, BottomNav.tabOf(this))));
        // The plan must be loaded before the first render, which reads it through viewBlocks.
        plan = Plan.fromJson(prefs.planJson(Plan.today()));
        // handleIntent may start services or switch tabs, so it runs before the first render,
        // which then shows any schedule or term start it just saved.
        if (s == null) handleIntent(getIntent());   // a recreate does not run the launch commands again
        render();
    }

    // 返回键：二级页（drill）走默认返回；根页交给 BottomNav 确认退出。
    @Override public void onBackPressed() { if (BottomNav.isDrill(this)) super.onBackPressed(); else BottomNav.confirmExit(this); }

    @Override protected void onResume() {
        super.onResume();
        /* 界面还没建好就先不动 */
        if (ui == null) return;
        /* 主题变了 → 重建换色 */
        if (!Theme.load(this).signature().equals(ui.th.signature())) { recreate(); return; }
        CourseSync.Result cr = CourseSync.sync(prefs, Plan.today());   // 课程同步
        plan = Plan.fromJson(prefs.planJson(Plan.today()));            // 同步后重新读今天的计划
        // cr.line() is shown only when the sync reports a change, so an ordinary resume stays
        // quiet.
        if (cr.changed) Toast.makeText(this, cr.line(), Toast.LENGTH_LONG).show();   // 有改动才提示
        UsageLog.snapshotAsync(this); // 后台记一笔使用快照
        try { Moments.backfill(this); } catch (Throwable ignored) {} // 补存档，出错忽略
        // 5L * 60 * 1000 is 300000 ms, the minimum gap passed to the cloud sync.
        CloudSync.maybeAsync(this, 5L * 60 * 1000);    // 后台云同步，间隔 5 分钟
        autoCheckUpdate();
        /* 云服务不健康就叫醒它 */
        if (prefs.cloudOn() && !CloudService.healthy()) CloudService.poke(this);
        // The page is drawn first from local data; syncNow(false) then fetches quietly and renders
        // again from its callback.
        render(); syncNow(false);
        // The ticker is removed before it is posted, so repeated resumes never leave two chains
        // running. The first tick comes 30 s later.
        uiHandler.removeCallbacks(ticker); uiHandler.postDelayed(ticker, 30000);
    }

    @Override protected void onPause() { super.onPause(); if (uiHandler != null) uiHandler.removeCallbacks(ticker); }

    /**
     * setIntent makes later getIntent calls return this newest intent; the page is re-rendered
     * because the extras may have changed preferences.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handleIntent(i); render(); }

    /**
     * Each extra is checked on its own, so one intent can carry several switches. They run in the
     * order written; for example, cloud and cloudoff together call start and then stop.
     */
    private void handleIntent(Intent i) {
        if (i == null) return;
        /* intent 附带的开关：启动 / 测试守护，开 / 关云服务 */
        if (i.getBooleanExtra("autostart", false)) GuardService.start(this);
        if (i.getBooleanExtra("test", false)) GuardService.test(this);
        if (i.getBooleanExtra("cloud", false)) CloudService.start(this);
        if (i.getBooleanExtra("cloudoff", false)) CloudService.stop(this);
        /* 计划 / 课程表——直接落到对应 tab */
        if (i.getBooleanExtra("plan", false)) BottomNav.go(this, BottomNav.TAB_SETTINGS);
        if (i.getBooleanExtra("sched", false)) BottomNav.go(this, BottomNav.TAB_COURSE);
        /* 学期起点 */
        String ts = i.getStringExtra("termstart");
        // The trimmed term start is stored only when it has at least 8 characters; anything
        // shorter is ignored.
        if (ts != null && ts.trim().length() >= 8) prefs.setTermStart(ts.trim());
        /* 整份作息：分号换成换行后存下 */
        String sched = i.getStringExtra("schedule");
        // Only the schedule text is replaced, and the current wake, offline and free times are
        // passed back unchanged. ASCII and full-width semicolons both become line breaks, so
        // "a;b；c" is stored as three lines.
        if (sched != null && sched.trim().length() > 5) {
            prefs.setSchedule(prefs.wakeTime(), prefs.offlineTime(), prefs.freeTime(),
                    sched.trim().replace(";", "\n").replace("；", "\n"));
            // Clearing today's override lets the new schedule show today, instead of an edit made
            // earlier.
            prefs.setTodayOverride(Plan.today(), "");   // 清掉今天的单独修改
        }
        String tt = i.getStringExtra("tttoken");
        // A token longer than 8 characters after trimming is stored, and the matching sync switch
        // is turned on at the same time.
        if (tt != null && tt.trim().length() > 8) { prefs.setTtToken(tt.trim()); prefs.setTtOn(true); }
    }

    /**
     * Each run re-posts itself 30000 ms later, so the chain continues until onPause or onResume
     * removes it.
     */
    private final Runnable ticker = new Runnable() { public void run() { render(); uiHandler.postDelayed(this, 30000); } };

    private void render() {
        // The widget refresh runs even before the page exists, because the heroBox check comes
        // after it.
        GuardWidget.refresh(this);                 // 顺手刷新桌面小组件
        if (heroBox == null) return; // 界面还没建好
        Calendar now = Calendar.getInstance();
        String[] wk = {"周日","周一","周二","周三","周四","周五","周六"};
        // Calendar.MONTH is zero-based, hence +1. DAY_OF_WEEK runs from 1 for Sunday, so
        // subtracting 1 indexes wk, which starts with Sunday.
        dateLine.setText((now.get(Calendar.MONTH)+1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日 " + wk[now.get(Calendar.DAY_OF_WEEK)-1]);
        clockLine.setText("现在 " + new SimpleDateFormat("HH:mm", Locale.US).format(new Date()) + "　·　" + prefs.wakeTime() + " 起床 / " + prefs.offlineTime() + " 下线");
        int h = now.get(Calendar.HOUR_OF_DAY);
        // The moon icon shows from 23:00 through 05:59, the sparkle icon for the rest of the day.
        clockIcon.setImageResource((h >= 23 || h < 6) ? R.drawable.deco_moon : R.drawable.deco_sparkle);

        // renderHero has to come before renderCourseStrip because it resets and then sets
        // heroNextTitle.
        renderHero();        // 英雄区
        renderDayBar();      // 鱼干条（今天过了多少）
        renderCourseStrip(); // 课程条（今天的课，点开跳课表）
        renderTodoStrip();   // 待办条（待办 N 条 · 点开跳待办）
        renderTimeline();    // 今日时间表
        // The entrance animation runs only on the first render of this instance. A recreate builds
        // a new instance, so the animation plays again there.
        if (!entered) { entered = true; Motion.enter(heroBox, 0); Motion.staggerChildren(timeline); }
    }

    private static String hm(long ms) { return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms)); }

    /** 插画 ImageView：等比缩放、贴合边界。 */
    private ImageView ill(int resId) { ImageView iv = new ImageView(this); iv.setImageResource(resId); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setAdjustViewBounds(true); return iv; }

    /** 鱼干条：只在起床后出来，「今天过了 N%」按起床到下线算。 */
    private void renderDayBar() {
        // Wake and offline times fall back to 07:00 (420) and 23:00 (1380) when they do not parse.
        // With those values, at 15:00 pct is (900-420)*100/960 = 50.
        if (dayBar == null) return;
        dayBar.removeAllViews();
        int now = nowMin(), wake = Plan.Block.hhmm(prefs.wakeTime());
        if (wake < 0) wake = 7 * 60; int off = Plan.Block.hhmm(prefs.offlineTime()); if (off < 0) off = 23 * 60;
        // Math.max(1, ...) keeps the divisor positive. If offline is not after wake, the divisor
        // becomes 1, so pct clamps to 100 for any minute past wake.
        int pct = Math.max(0, Math.min(100, (now - wake) * 100 / Math.max(1, off - wake)));
        // Before wake the whole bar is hidden; pct is computed first, but it is then unused.
        if (now < wake) { dayBar.setVisibility(View.GONE); return; }
        dayBar.setVisibility(View.VISIBLE);
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackground(Ui.round(ui.field(), ui.dp(3)));
        dayBar.addView(bar, new LinearLayout.LayoutParams(0, ui.dp(6), 1));
        View done = new View(this); done.setBackground(Ui.round(Ui.withAlpha(ui.primary(), 184), ui.dp(3)));
        // The weights pct+1 and 101-pct always total 102 and are each at least 1, so both segments
        // stay visible at 0% and 100%; 50% gives 51:51.
        bar.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, pct + 1));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 101 - pct));
        TextView lbl = ui.tv("今天过了 " + pct + "%", 13, ui.sub());
        LinearLayout.LayoutParams lp = ui.lp(-2, -2); lp.leftMargin = ui.dp(10);
        dayBar.addView(lbl, lp);
        dayBar.setContentDescription("今天从 " + prefs.wakeTime() + " 到 " + prefs.offlineTime() + " 已经过了 " + pct + "%");
    }

    /** 待办条：有没勾的待办才露出来，标出逾期和今天到期的条数；点了跳待办。 */
    private void renderTodoStrip() {
        if (todoStrip == null) return;
        todoStrip.removeAllViews();
        // n is the count returned for the true argument. over and dueToday count only the listed
        // items that are not done and have a due date.
        int n = 0; String today = Todos.today(); int over = 0, dueToday = 0;
        try {
            n = Todos.count(this, true);
            if (n > 0) { org.json.JSONArray all = Todos.list(this, true);
                if (all != null) for (int bi = 0; bi < all.length(); bi++) { org.json.JSONObject x = all.optJSONObject(bi);
                    if (x == null || x.optBoolean("done", false)) continue;
                    String dd = Todos.normDue(x.optString("due", "")); if (dd.length() == 0) continue;
                    int c = dd.compareTo(today); if (c < 0) over++; else if (c == 0) dueToday++; } }
        } catch (Throwable ignored) {}
        if (n <= 0) { todoStrip.setVisibility(View.GONE); return; }
        todoStrip.setVisibility(View.VISIBLE);
        LinearLayout card = ui.card(); card.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { BottomNav.go(MainActivity.this, BottomNav.TAB_TODO); } });
        LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(this); ic.setImageResource(R.drawable.deco_catface); ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ip = ui.lp(ui.dp(20), ui.dp(20)); ip.rightMargin = ui.dp(10); row.addView(ic, ip);
        // 有逾期用警示色；只有今天到期用主色
        String dueTag = "";
        // With 2 overdue and 1 due today, the label reads "待办 5 条 · 2 条已逾期 · 1 条今天到期" when n is 5.
        // Any overdue item takes the warning colour, ahead of the due-today colour.
        if (over > 0) dueTag += " · " + over + " 条已逾期"; if (dueToday > 0) dueTag += " · " + dueToday + " 条今天到期";
        TextView t = ui.tv("待办 " + n + " 条" + dueTag, 15, over > 0 ? ui.warn() : (dueToday > 0 ? ui.primaryText() : ui.ink())); t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView go = ui.tv("待办 ›", 13, ui.primaryText());
        LinearLayout.LayoutParams gp = ui.lp(-2, -2); gp.leftMargin = ui.dp(8); row.addView(go, gp);
        card.addView(row); todoStrip.addView(card);
    }

    /** 今天的课（独占一条）：有下一节课就报「下一节 时间 名字」，上完了报「已经上完」，没课说「今天没有课」——点了跳课表。 */
    private void renderCourseStrip() {
        if (courseStrip == null) return;
        courseStrip.removeAllViews();
        Calendar cal = Calendar.getInstance();
        // Calendar gives Sunday as 1, so after -1 Sunday is 0 and is mapped to 7, matching the
        // Monday=1 numbering of it.day.
        int today = cal.get(Calendar.DAY_OF_WEEK) - 1; if (today == 0) today = 7; // 周一=1…周日=7
        List<WeekGridView.Item> all = new ArrayList<>();
        // The week number comes from the term start, and the parse keeps only that week's items;
        // items are then filtered to today. Any exception leaves the list empty, which reads as no
        // classes.
        try { int wk = Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
            List<WeekGridView.Item> src = WeekGridView.parse(prefs.fixedSchedule(), wk);
            if (src != null) for (WeekGridView.Item it : src) if (it.day == today) all.add(it);
        } catch (Throwable ignored) {}
        Calendar c2 = Calendar.getInstance(); int nowMin = c2.get(Calendar.HOUR_OF_DAY) * 60 + c2.get(Calendar.MINUTE);
        String line;
        if (all.isEmpty()) line = "今天没有课";
        else {
            WeekGridView.Item next = null;
            // next is the first item in list order whose end is after now, so a class already in
            // progress counts: at 10:30 a 10:00–11:40 class is picked.
            for (WeekGridView.Item it : all) if (it.end > nowMin) { next = it; break; }
            /* 「下一节课」和英雄区的「接下来」若是同一节，就只报节数（别重复念一遍时间名字） */
            boolean dup = next != null && heroNextTitle != null && heroNextTitle.equals(next.name);
            if (next == null) line = "今天 " + all.size() + " 节课 · 已经上完";
            else if (dup) line = "今天 " + all.size() + " 节课";
            else line = "今天 " + all.size() + " 节课 · 下一节 " + hhmm(next.start) + " " + next.name;
        }
        LinearLayout card = ui.card(); card.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { BottomNav.go(MainActivity.this, BottomNav.TAB_COURSE); } });
        LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(this); ic.setImageResource(R.drawable.prop_clock); ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ip = ui.lp(ui.dp(20), ui.dp(20)); ip.rightMargin = ui.dp(10); row.addView(ic, ip);
        TextView t = ui.tv(line, 15, ui.ink()); t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView go = ui.tv("课表 ›", 13, ui.primaryText());
        LinearLayout.LayoutParams gp = ui.lp(-2, -2); gp.leftMargin = ui.dp(8); row.addView(go, gp);
        card.addView(row); courseStrip.addView(card);
    }

    /** 睡眠卡：pre=还没到起床时间 →「接着睡吧」，看今天；否则已过下线时间 →「该睡了」，看明天。 */
    private void renderNight(int nowMin, int wakeMin, boolean pre) {
        // pre means before wake, so the card looks at today; otherwise the offline time has passed
        // and it looks at the next calendar day.
        String t = pre ? Plan.today() : Timeline.shift(Plan.today(), 1);   // a calendar day, as the pages step
        List<Plan.Block> bl = Timeline.blocksFor(prefs, store, t);
        Plan.Block first = null;
        // Before wake, blocks starting earlier than the wake minute are skipped, so the first item
        // shown is the first block from wake onwards. After offline, the first block of the next
        // day is used.
        for (int bi = 0; bi < bl.size(); bi++) { Plan.Block b = bl.get(bi); if (pre && b.startMin() < wakeMin) continue; first = b; break; }
        String d = pre ? "今天" : "明天";
        LinearLayout card = ui.card(); card.setGravity(Gravity.CENTER_HORIZONTAL); heroBox.addView(card);
        card.addView(ui.chip(pre ? "还没到起床时间" : "已经过下线时间", th.sub()), ui.lpTop(-2, -2, 0));
        card.addView(ill(R.drawable.mood_sleepy), ui.lpTop(ui.dp(120), ui.dp(120), 10));
        TextView msg = ui.tv(Timeline.hhmm(nowMin) + " 了，" + (pre ? "接着睡吧" : "该睡了"), 24, ui.ink());
        msg.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); card.addView(msg, ui.lpTop(-2, -2, 10));
        // With no qualifying block, the card asks the user to make a plan. Otherwise it shows the
        // wake time and the first block's title with its start and end.
        String info = first == null ? d + " 还没排 —— 到「计划与作息」排一版，或者让外面的 AI 排。"
                : d + " " + Timeline.hhmm(wakeMin) + " 起床 · 第一件：" + first.title + "（" + first.start + "–" + first.end + "）";
        TextView sub = ui.tv(info, 13, ui.sub()); sub.setGravity(Gravity.CENTER);
        card.addView(sub, ui.lpTop(-1, -2, 8));
        card.addView(ui.ghost("看看" + d + "的安排", new View.OnClickListener() { public void onClick(View v) { BottomNav.to(MainActivity.this, PlanActivity.class); } }), ui.lpTop(-2, -2, 12));
    }

    private void renderHero() {
        heroBox.removeAllViews(); heroNextTitle = null;   // 英雄区重来一遍，「接下来」的标题清空
        // Same 07:00 and 23:00 fallbacks as the day bar.
        int now = nowMin(), wake = Plan.Block.hhmm(prefs.wakeTime());
        if (wake < 0) wake = 7 * 60; int off = Plan.Block.hhmm(prefs.offlineTime());
        if (off < 0) off = 23 * 60;
        // An offline time after midnight (before wake) makes the night the span between them.
        if (off < wake ? (now < wake && now >= off) : (now < wake || now >= off)) { renderNight(now, wake, now < wake); return; }
        List<Plan.Block> b = viewBlocks();
        if (b.isEmpty()) {
            LinearLayout card = ui.card(); card.setGravity(Gravity.CENTER_HORIZONTAL);
            heroBox.addView(card);
            card.addView(ill(R.drawable.ill_empty), ui.lpTop(-1, ui.dp(200), 2));
            TextView t = ui.tv("今天还没排计划", 17, ui.ink()); t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            card.addView(t, ui.lpTop(-2, -2, 10));
            TextView h = ui.hint("可以点底栏「计划」看每周课表，或者让外面的 AI 排（怎么连在「我的」里）。");
            h.setGravity(Gravity.CENTER); card.addView(h, ui.lpTop(-1, -2, 8));
            card.addView(ui.primary("去添加", new View.OnClickListener() { public void onClick(View v) { BottomNav.to(MainActivity.this, PlanActivity.class); } }), ui.lpTop(-2, -2, 12));
            return;
        }
        // cur is the first block whose half-open range holds now; nxt is the first block in list
        // order that starts strictly later.
        int cur = curIdx(b, now), nxt = nextIdx(b, now);
        String title, time; int left = 0, pct = -1; boolean alldone = false;
        if (cur >= 0) {
            Plan.Block x = b.get(cur); title = x.title; time = x.start + " – " + x.end;
            int s = x.startMin(), e = x.endMin();
            // For a 09:00–10:00 block at 09:15, pct is 15*100/60 = 25 and left is 45. When end is
            // not after start, neither the bar nor a time left is shown.
            if (e > s) { pct = Math.max(0, Math.min(100, (now - s) * 100 / (e - s))); left = Math.max(0, e - now); }
        } else if (nxt >= 0) { Plan.Block x = b.get(nxt); title = "接下来：" + x.title; heroNextTitle = x.title; time = x.start + " – " + x.end; }
        else { title = "今天的事都排完了"; alldone = true; time = ""; }

        // 芯片色：正在做的块按课程 / 类型上色，否则用主题色
        int accent = th.primary;
        if (cur >= 0) { Plan.Block bcur = b.get(cur);
            // Fixed blocks take the colour of their course title; other kinds take the colour for
            // their kind.
            accent = "fixed".equals(bcur.kind) ? WeekGridView.colorOfCourse(bcur.title) : kindColor(bcur.kind); }
        LinearLayout card = ui.card(); card.setGravity(Gravity.CENTER_HORIZONTAL); heroBox.addView(card);
        card.addView(ui.chip(cur >= 0 ? "现在正在做" : "现在没有安排", cur >= 0 ? accent : th.sub()), ui.lpTop(-2, -2, 0));
        if (alldone) {
            card.addView(ill(R.drawable.ill_done), ui.lpTop(-1, ui.dp(190), 10));
            TextView t = ui.tv("已完成！辛苦啦～", 24, ui.ink()); t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            card.addView(t, ui.lpTop(-2, -2, 10));
        } else {
            /* 插画按当前块和时间挑 */
            card.addView(ill(Art.moodFor(prefs, cur >= 0 ? b.get(cur) : null, now, false)), ui.lpTop(ui.dp(140), ui.dp(140), 10));
            TextView t = ui.tv(title, 24, ui.ink()); t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            card.addView(t, ui.lpTop(-2, -2, 10));
        }
        if (time.length() > 0) {
            String meta = time + (cur >= 0 ? "　·　还剩 " + durText(left) : "");
            card.addView(ui.tv(meta, 13, ui.sub()), ui.lpTop(-2, -2, 6));
        }
        if (pct >= 0) {
            // 进度条（已用 / 剩余）
            LinearLayout prog = ui.row();
            View a = new View(this); a.setBackground(Ui.round(th.primary, ui.dp(5)));
            // The remaining segment keeps the primary colour's RGB and replaces its alpha with
            // 0x22.
            View c = new View(this); c.setBackground(Ui.round((th.primary & 0xFFFFFF) | 0x22000000, ui.dp(5)));
            // Both weights are at least 1, so at 0% the split is 1:100 and at 100% it is 100:1.
            prog.addView(a, new LinearLayout.LayoutParams(0, ui.dp(10), Math.max(1, pct)));
            prog.addView(c, new LinearLayout.LayoutParams(0, ui.dp(10), Math.max(1, 100 - pct)));
            card.addView(prog, ui.lpTop(-1, -2, 12));
        }
        // The next line appears only while a block is in progress and a later block exists;
        // tapping it opens the plan page.
        if (cur >= 0 && nxt >= 0 && nxt < b.size()) {
            Plan.Block nb = b.get(nxt);
            TextView n = ui.hint("接下来　" + nb.start + "　" + nb.title + "　›");
            n.setPadding(0, ui.dp(8), 0, ui.dp(8));
            n.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { BottomNav.to(MainActivity.this, PlanActivity.class); } });
            card.addView(n, ui.lpTop(-2, -2, 8));
        }
    }
    private int nowMin() { Calendar c = Calendar.getInstance(); return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE); }

    private void openTickTick() { TaskActions.openTickTick(this); }
    /**
     * The page is re-rendered whether completing the task succeeds or fails, so the timeline
     * always reflects the stored state.
     */
    private void complete(Task t) { TaskActions.complete(this, prefs, store, t, new TaskActions.After() {
        public void done() { render(); }
        public void onFail(String m) { render(); }
    }); }

    private void syncNow(boolean manual) {
        // A manual sync shows a toast before and after the fetch; an automatic one only
        // re-renders.
        if (manual) Toast.makeText(this, "正在拉取 TickTick…", Toast.LENGTH_SHORT).show();
        Sync.request(prefs, store, manual, new Sync.Done() { public void onDone(String error, boolean wrote) {
            if (manual) Toast.makeText(MainActivity.this, error == null ? "已更新" : "同步失败：" + error, Toast.LENGTH_SHORT).show();
            render();
        }});
    }

    // 自动查新版，出错忽略
    private void autoCheckUpdate() {
        try { Updater.autoCheck(this); } catch (Throwable ignored) {}
    }

    // 按当前计划的日期取时间块，没有日期就用今天
    private List<Plan.Block> viewBlocks() {
        // Blocks are read for the loaded plan's date, falling back to today when there is no plan
        // or its date is empty.
        String d = plan == null || plan.date == null || plan.date.length() == 0 ? Plan.today() : plan.date;
        return Timeline.blocksFor(prefs, store, d);
    }

    /** 点空档：填个名字、确认后才排进今天的计划。 */
    private void askFillGap(final int gs, final int ge) {
        // gs and ge are minutes since midnight. A 14:00–15:30 gap is labelled with that range and
        // (ge - gs) = 90 minutes.
        final LinearLayout fr = new LinearLayout(this); fr.setOrientation(LinearLayout.VERTICAL); fr.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), 0);
        fr.addView(ui.tv("这段空档 " + Timeline.hhmm(gs) + " – " + Timeline.hhmm(ge) + "（" + (ge - gs) + " 分钟）", 13, ui.sub()), ui.lpTop(-1, -2, 0));
        final EditText et = new EditText(this); et.setHint("这段时间打算干什么？"); et.setTextSize(15); et.setSingleLine(true);
        LinearLayout.LayoutParams ep = ui.lp(-1, ui.dp(48)); ep.topMargin = ui.dp(10); fr.addView(et, ep);
        fr.addView(ui.tv("排进去只是把这段时间占上，不会替你勾完成。", 12, ui.sub()), ui.lpTop(-1, -2, 8));
        new AlertDialog.Builder(this).setTitle("排进这段空档").setView(fr)
                .setNegativeButton("取消", null)
                .setPositiveButton("排进去", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // An empty or blank name closes the dialog without saving anything.
                    String name = et.getText().toString().trim(); if (name.length() == 0) return;
                    String day = Plan.today();
                    Plan p = Plan.fromJson(prefs.planJson(day));
                    // An empty plan gets today's date and a local source before the block is
                    // added, so the saved JSON is complete.
                    if (p.date == null || p.date.length() == 0) p.date = day;
                    if (p.source == null || p.source.length() == 0) p.source = "local";
                    Plan.Block nb = new Plan.Block(); nb.start = Timeline.hhmm(gs); nb.end = Timeline.hhmm(ge); nb.title = name; nb.kind = "task"; nb.note = "空格排入";
                    p.blocks.add(nb);
                    // Sorting a copy by start minute places the new block among the existing ones
                    // before the plan is saved under today's key.
                    ArrayList<Plan.Block> s = new ArrayList<>(p.blocks);
                    Collections.sort(s, new Comparator<Plan.Block>() { public int compare(Plan.Block a, Plan.Block c) { return a.startMin() - c.startMin(); } });
                    p.blocks = s;
                    prefs.setPlanJson(day, p.toJson().toString());
                    Toast.makeText(MainActivity.this, "已排进 " + nb.start + "–" + nb.end, Toast.LENGTH_SHORT).show();
                    renderTimeline(); renderHero(); renderTodoStrip();
                }}).show();
    }

    private void renderTimeline() {
        timeline.removeAllViews();
        // renderDay draws today's blocks and calls back: finishing a task goes to complete, the
        // header click opens the task app, the Runnable redraws three sections, and a tapped gap
        // opens askFillGap.
        Timeline.renderDay(this, ui, timeline, prefs, store, Plan.today(), new Timeline.Done() { public void onDone(Task t) { complete(t); } },
            new View.OnClickListener() { public void onClick(View v) { openTickTick(); } },
            new Runnable() { public void run() { renderTimeline(); renderHero(); renderTodoStrip(); } },
            new Timeline.Gap() { public void onGap(int s, int e) { askFillGap(s, e); } });
    }

    private static String hhmm(int min) { return Timeline.hhmm(min); }
    private static String durText(int m) { return Timeline.durText(m); }
    /**
     * The range is half-open, so a block ending at 10:00 is not current at 10:00, and one starting
     * then is.
     */
    private static int curIdx(List<Plan.Block> b, int min) {
        for (int i = 0; i < b.size(); i++) if (min >= b.get(i).startMin() && min < b.get(i).endMin()) return i;
        return -1;
    }
    /**
     * Start must be strictly after min; a block starting this minute is found by curIdx instead.
     */
    private static int nextIdx(List<Plan.Block> b, int min) {
        for (int i = 0; i < b.size(); i++) if (b.get(i).startMin() > min) return i;
        return -1;
    }
    private String kindName(String k) { return Timeline.kindName(k); }
    private int kindColor(String k) { return Timeline.kindColor(ui, k); }
}
