/*
 * Shows one day's plan, starting from the intent's "date" extra when it is ten characters long and
 * from today otherwise. The page holds a header, a date title, prev/today/next buttons, a refresh
 * row and a container for the timeline. render() is the single redraw path. It first runs
 * CourseSync.sync for the date, so course blocks are in the stored plan before it is read back. It
 * then draws the summary card and the timeline rail. Day navigation sets scrollTop before calling
 * render, refresh pulls TickTick data and then re-renders, and onResume either recreates the
 * activity after a theme change or re-renders.
 */
package com.quarevo.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 看计划页：能左右翻天、看这一天被排了什么、手动再拉一次 TickTick 的最新数据。 */
public class DayActivity extends Activity {

    private Prefs prefs;
    private Ui ui;
    private TaskStore store;

    private String date;               // 当前看的那一天
    private LinearLayout box;          // 摆时间轴的容器
    private TextView dateBig;          // 大日期标题
    private TextView sub;              // 日期下方的提示
    private ScrollView scroll;
    /**
     * One-shot flag that render consumes and clears.
     */
    private boolean scrollTop = false;  // 这次翻天 → 滚回顶

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The theme is applied before Ui is built; onResume compares a freshly loaded theme's
        // signature with ui.th's to decide whether to recreate.
        Theme.set(Theme.load(this));
        prefs = new Prefs(this);
        ui = new Ui(this);
        store = new TaskStore(this);

        String dd = getIntent() == null ? null : getIntent().getStringExtra("date");
        // Only the length is checked; any other ten-character string is used as the date as-is.
        date = (dd != null && dd.length() == 10) ? dd : Plan.today();

        scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        scroll.addView(page);

        // 标题条：返回
        LinearLayout head = ui.row();
        Button back = ui.tiny("← 返回", new View.OnClickListener() { public void onClick(View v) { finish(); } });
        // Clearing both minimum heights lets the 44dp height from the layout params govern the
        // button.
        back.setMinHeight(0); back.setMinimumHeight(0);
        head.addView(back, ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        TextView ttl = ui.pageTitle("看计划");
        LinearLayout.LayoutParams lp = ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ui.dp(12);
        head.addView(ttl, lp);
        ((LinearLayout.LayoutParams) ttl.getLayoutParams()).weight = 1;
        page.addView(head);

        // 日期导航区（居中大字）
        dateBig = ui.tv("", 17, ui.ink());
        dateBig.setTypeface(Typeface.DEFAULT_BOLD);
        dateBig.setGravity(Gravity.CENTER);
        dateBig.setPadding(0, ui.dp(16), 0, 0);
        page.addView(dateBig);
        sub = ui.hint("");
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, ui.dp(6), 0, 0);
        page.addView(sub);

        LinearLayout nav = ui.row();
        nav.setPadding(0, ui.dp(10), 0, 0);
        Button prev = ui.plain("‹ 前一天", new View.OnClickListener() {
            // Each navigation button changes date and re-renders immediately; CourseSync runs for
            // the new day inside render.
            public void onClick(View v) { date = Timeline.shift(date, -1); scrollTop = true; render(); } });
        Button next = ui.plain("后一天 ›", new View.OnClickListener() {
            public void onClick(View v) { date = Timeline.shift(date, +1); scrollTop = true; render(); } });
        Button today = ui.tiny("今天", new View.OnClickListener() {
            public void onClick(View v) { date = Plan.today(); scrollTop = true; render(); } });
        prev.setMinHeight(0); prev.setMinimumHeight(0);
        next.setMinHeight(0); next.setMinimumHeight(0);
        // prev and next each get width 0 with weight 1, splitting evenly the space left after the
        // 66dp today button and its 8dp margins.
        LinearLayout.LayoutParams w1 = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
        nav.addView(prev, w1);
        LinearLayout.LayoutParams mid = ui.lp(ui.dp(66), ui.dp(44));
        mid.leftMargin = ui.dp(8); mid.rightMargin = ui.dp(8);
        nav.addView(today, mid);
        LinearLayout.LayoutParams w2 = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
        nav.addView(next, w2);
        page.addView(nav);

        // 手动刷新 TickTick
        LinearLayout refreshRow = ui.row();
        refreshRow.setPadding(0, ui.dp(12), 0, 0);
        refreshRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView tk = ui.tv("这一天的时间表", 13, ui.sub());
        refreshRow.addView(tk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button sync = ui.tiny("↻ 刷新", new View.OnClickListener() {
            public void onClick(View v) { refresh(); } });
        refreshRow.addView(sync, ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        page.addView(refreshRow);

        // 轨道
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        page.addView(box, ui.lpCard());

        // render runs once here after the views exist, and again in the onResume that follows
        // onCreate.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, scroll, BottomNav.tabOf(this))));
        render();
    }

    /** 手动刷新：拉 TickTick → 重画这一天 */
    private void refresh() {
        Toast.makeText(this, "正在拉取 TickTick…", Toast.LENGTH_SHORT).show();
        // The callback re-renders on both success and failure; the changed flag is not used.
        Sync.request(prefs, store, true, new Sync.Done() {
            @Override public void onDone(String err, boolean changed) {
                Toast.makeText(DayActivity.this, err == null ? "已更新" : ("同步失败：" + err), Toast.LENGTH_SHORT).show();
                render();
            }
        });
    }

    private void render() {
        // Must run before planJson is read below, so the displayed plan already contains the day's
        // courses; because sync only writes on a change, repeated renders cost no writes.
        CourseSync.sync(prefs, date);   // 先按课表同步这一天
        dateBig.setText(date + "　" + Timeline.weekday(date) + " · " + dayTag());
        sub.setText("课表上的课会自动同步进来；要让 AI 排这一天，把日期告诉它");

        box.removeAllViews();
        Plan p = Plan.fromJson(prefs.planJson(date));
        // The rail gets a 12dp top margin only when a summary card sits above it.
        boolean hasSummary = p.summary != null && p.summary.length() > 0;
        if (hasSummary) {
            LinearLayout card = ui.card();
            card.addView(ui.tv(p.summary, 15, ui.ink()));
            if (p.advice != null && p.advice.length() > 0)
                card.addView(ui.hint(p.advice), ui.lpTop(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6));
            box.addView(card);
        }
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        box.addView(rail, ui.lpTop(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, hasSummary ? 12 : 0));
        // Completing a task re-renders whether it succeeds or fails, and the trailing Runnable
        // gives Timeline another way to request a redraw.
        Timeline.renderDay(this, ui, rail, prefs, store, date, new Timeline.Done() {
            public void onDone(Task t) {
                TaskActions.complete(DayActivity.this, prefs, store, t, new TaskActions.After() {
                    public void done() { render(); } public void onFail(String why) { render(); }
                });
            }
        }, new View.OnClickListener() {
            public void onClick(View v) { TaskActions.openTickTick(DayActivity.this); }
        }, new Runnable() { public void run() { render(); } });
        Motion.staggerChildren(box);   // 摆进来的卡片依次入场

        if (scrollTop) {
            scrollTop = false;
            // 等布局完成后再滚回顶部
            scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, 0); } });
        }
    }

    /** 离「今天」的距离标：0 今天、±1 明天/昨天、±2、再远给个数字 */
    private String dayTag() {
        long t = UsageLog.dayStart(Plan.today());
        long d = UsageLog.dayStart(date);
        if (t <= 0 || d <= 0) return "";
        // Math.round absorbs days that are 23 or 25 hours long; a 25-hour gap gives about 1.04,
        // which rounds to 1. Three days back gives -3, which becomes "3 天前".
        int diff = (int) Math.round((d - t) / 86400000.0);
        if (diff == 0) return "今天";
        if (diff == 1) return "明天";
        if (diff == 2) return "后天";
        if (diff == -1) return "昨天";
        if (diff == -2) return "前天";
        return diff > 0 ? (diff + " 天后") : ((-diff) + " 天前");
    }

    @Override protected void onResume() {
        super.onResume();
        // 主题变了：这页还是按旧主题画的——就地重建
        if (ui != null && !Theme.load(this).signature().equals(ui.th.signature())) { recreate(); return; }
        // Re-rendering on every resume picks up changes made on other screens, such as a plan
        // edited elsewhere.
        if (store != null) render();   // 回到这页时就地刷新
    }
}
