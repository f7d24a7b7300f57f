/*
 * Builds one day's timeline for an Android screen. It merges the day's stored plan blocks with
 * pending TickTick tasks that have a timed due on that date, and sorts them by start minute.
 * Untimed or all-day TickTick tasks go into a separate list. renderDay clears the host layout,
 * fetches both lists through blocksFor and untimedFor, then adds rows, gap lines, a "now" marker
 * and a footer into one card. A "done" button hands its task to the Done callback through submit.
 * A long press on a hand-added block removes it from the stored plan through askDelete and
 * removeBlock, then runs onChanged so the caller can redraw.
 */
package com.quarevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Timeline {

    // TickTick 待办的标记色
    public static final int TICKTICK_COLOR = 0xffef5350;

    public static String today() { return Plan.today(); }
    /**
     * A null date is never today.
     */
    public static boolean isToday(String date) { return date != null && date.equals(Plan.today()); }

    /** 当天的日程块：Plan 时间块 + 当天有截止时刻的 TickTick 待办，按开始时间排序 */
    public static List<Plan.Block> blocksFor(Prefs pr, TaskStore store, String date) {
        List<Plan.Block> out = new ArrayList<>();
        // Collects the task ids already linked by plan blocks, so the TickTick loop below skips
        // those tasks instead of showing them twice.
        HashSet<String> hasTask = new HashSet<>();
        Plan p = Plan.fromJson(pr.planJson(date));
        for (int i = 0; i < p.blocks.size(); i++) {
            Plan.Block b = p.blocks.get(i);
            // Overwrites whatever the stored plan says, because deletable, srcName and srcColor
            // treat this flag as "came from TickTick".
            b.fromTickTick = false;
            out.add(b);
            if (b.taskId != null && b.taskId.length() > 0) hasTask.add(b.taskId);
        }
        List<Task> items = store.pending();
        for (int i = 0; i < items.size(); i++) {
            Task t = items.get(i);
            // Only TickTick tasks with a clock time are placed here; all-day ones are listed by
            // untimedFor instead.
            if (t == null || !t.fromTickTick || t.allDay) continue;
            // Without a due there is no time slot, and without an id the task cannot be
            // deduplicated against plan blocks.
            if (t.due <= 0 || t.id == null || t.id.length() == 0) continue;
            if (hasTask.contains(t.id)) continue;         // 计划块已接管这条任务
            // The due is formatted in the default time zone and must fall on the shown date.
            if (!date.equals(ymd(t.due))) continue;
            // The start is used only when it is set and earlier than the due; otherwise the block
            // collapses to a point. Example: a start of 09:00 and a due of 10:30 give 09:00–10:30,
            // while a start of 0 gives 10:30–10:30.
            long start = t.start > 0 && t.start < t.due ? t.start : t.due;
            Plan.Block b = new Plan.Block();
            b.kind = "task"; b.title = t.title; b.note = t.note == null ? "" : t.note;
            b.taskId = t.id;
            // A start on an earlier day shows as the shown date's midnight.
            b.start = date.equals(ymd(start)) ? hm(start) : "00:00"; b.end = hm(t.due);
            b.fromTickTick = true;
            out.add(b);
        }
        // Collections.sort is stable, so blocks with equal starts keep their insertion order,
        // which puts plan blocks ahead of TickTick blocks.
        Collections.sort(out, new Comparator<Plan.Block>() {
            @Override public int compare(Plan.Block x, Plan.Block y) { return x.startMin() - y.startMin(); }
        });
        return out;
    }

    /** 当天没定时间的 TickTick 待办：没有 due，或者 due 是全天。 */
    public static List<Task> untimedFor(TaskStore store, String date) {
        List<Task> out = new ArrayList<Task>();
        boolean today = isToday(date);
        // s is the local start of the shown date, and e is exactly 24 hours later; the due is
        // tested against that half-open window.
        long s = UsageLog.dayStart(date);
        long e = s + 24L * 3600000;
        List<Task> items = store.pending();
        for (int i = 0; i < items.size(); i++) {
            Task t = items.get(i);
            // Keeps TickTick tasks that have no due or an all-day due; timed tasks belong to
            // blocksFor.
            if (t == null || !t.fromTickTick || !(t.due <= 0 || t.allDay)) continue;
            if (t.due <= 0) { if (today) out.add(t); continue; }   // 无截止：只挂今天
            // Example: when viewing today, an all-day task due yesterday fails the window test but
            // has due < e, so the else branch keeps it; when viewing tomorrow, the same task is
            // dropped.
            if (t.due >= s && t.due < e) out.add(t);               // 全天待办落在这天
            else if (today && t.due < e) out.add(t);               // 更早没做完的全天待办一直顶着
        }
        return out;
    }

    /**
     * Receives the task whose "done" button was tapped; submit calls it after disabling the
     * button.
     */
    public interface Done { void onDone(final Task t); }

    /** 点空档“排一件事”的回调，参数是空档的起止分钟 */
    public interface Gap { void onGap(int startMin, int endMin); }

    public static void renderDay(final Activity act, Ui ui, LinearLayout host, Prefs pr, TaskStore store, String date, Done done, View.OnClickListener openTt) {
        // Passes a null onChanged, so a deletion still happens but the caller is not told to
        // redraw.
        renderDay(act, ui, host, pr, store, date, done, openTt, null);
    }

    public static void renderDay(final Activity act, Ui ui, LinearLayout host, final Prefs pr, TaskStore store, final String date, Done done, View.OnClickListener openTt, Runnable onChanged) {
        // Passes a null Gap, so gap lines show their length without the "plan something" entry.
        renderDay(act, ui, host, pr, store, date, done, openTt, onChanged, null);
    }

    public static void renderDay(final Activity act, Ui ui, LinearLayout host, final Prefs pr, TaskStore store, final String date, Done done, View.OnClickListener openTt, Runnable onChanged, Gap onGap) {
        // Clearing first makes repeated calls, for example from onChanged, replace the timeline
        // rather than append to it.
        host.removeAllViews();
        final List<Plan.Block> blocks = blocksFor(pr, store, date);
        final List<Task> untimed = untimedFor(store, date);
        boolean today = isToday(date);

        LinearLayout list = ui.card();
        list.setPadding(ui.dp(8), ui.dp(6), ui.dp(10), ui.dp(6));
        host.addView(list);

        // Empty state: a picture and a hint whose wording depends on whether the date is today.
        if (blocks.isEmpty() && untimed.isEmpty()) {
            ImageView pose = new ImageView(act);
            pose.setImageResource(R.drawable.pose_cat);
            pose.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pose.setAdjustViewBounds(true);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ui.dp(80), ui.dp(80));
            pl.gravity = Gravity.CENTER_HORIZONTAL; pl.topMargin = ui.dp(6);
            list.addView(pose, pl);
            list.addView(ui.hint(today
                ? "今天还没有安排。时间表 = 课表 + 待办，可以让外面的 AI 用 set_plan 写进来。"
                : "这天还没有计划。课表上该上的课会自动同步进来；要让 AI 排，把 " + date + " 告诉它。"));
        }

        if (!blocks.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            // Minutes since local midnight, for example 14:35 gives 875.
            int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // cur is the block containing now and nxt is the first block starting after now; both
            // are -1 on other days, so nothing is highlighted and no now line is drawn.
            int cur = today ? curIdx(blocks, nowMin) : -1;
            int nxt = today ? nextIdx(blocks, nowMin) : -1;

            for (int i = 0; i < blocks.size(); i++) {
                final Plan.Block b = blocks.get(i);
                if (i > 0) {
                    // Overlapping blocks give a negative gap and get no line. Example: the
                    // previous block ends at 600 (10:00) and this one starts at 630, so a
                    // 30-minute gap line carries the range 600–630.
                    int gap = b.startMin() - blocks.get(i - 1).endMin();
                    if (gap >= 20) addGapLine(act, ui, list, gap, blocks.get(i - 1).endMin(), b.startMin(), onGap);
                }
                // The now line is placed before the next block only when no block is running, so
                // it sits between the last finished block and the upcoming one.
                if (today && cur < 0 && i == nxt) addNowLine(act, ui, list, nowMin);
                Task bt = taskOf(store, b);
                list.addView(row(act, ui, b, bt, today && i == cur, nowMin, done));
                // The listener goes on the last child, which is the row just added by row().
                if (deletable(b, bt)) {
                    // 只有手加的块可以长按删除
                    list.getChildAt(list.getChildCount() - 1).setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) { askDelete(act, pr, date, b, onChanged); return true; }
                    });
                }
            }
            // No block is running and none starts later, so the marker goes after the last block.
            if (today && cur < 0 && nxt < 0) addNowLine(act, ui, list, nowMin); // 今天已排完
        }

        if (!untimed.isEmpty()) {
            View rule = new View(act);
            rule.setBackgroundColor(ui.line());
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, ui.dp(1));
            rp.topMargin = ui.dp(10); rp.bottomMargin = ui.dp(6);
            list.addView(rule, rp);
            TextView hd = ui.hint("待办 · 没定时间（" + untimed.size() + " 件）");
            hd.setPadding(ui.dp(6), 0, 0, 0);
            list.addView(hd);
            for (int i = 0; i < untimed.size(); i++) list.addView(todoRow(act, ui, untimed.get(i), done));
        }

        LinearLayout foot = ui.row();
        foot.setPadding(ui.dp(6), ui.dp(12), 0, ui.dp(2));
        // Shows the last TickTick sync as HH:mm, or "未同步" when ttSyncAt is not positive.
        foot.addView(ui.hint("课 / 计划 / 待办都在这一条线上　·　长按可删掉手加的块　·　TickTick " + (pr.ttSyncAt() > 0
            ? new SimpleDateFormat("HH:mm", Locale.US).format(new Date(pr.ttSyncAt())) + " 更新" : "未同步")),
            new LinearLayout.LayoutParams(0, -2, 1f));
        if (openTt != null) {
            TextView go = ui.tv("打开 TickTick", 12, ui.primaryText());
            go.setPadding(0, ui.dp(2), ui.dp(4), ui.dp(2));
            go.setOnClickListener(openTt);
            foot.addView(go);
        }
        list.addView(foot);
    }

    /** 只删手加的块：自动生成的块、TickTick 同步来的块、课表块和已关联任务的块都不删。 */
    static boolean deletable(Plan.Block b, Task tasked) {
        // A block that resolves to a task through taskOf is kept, even when it was added by hand.
        if (b == null || tasked != null) return false;
        return !b.auto && !b.fromTickTick && !"fixed".equals(b.kind);
    }

    /** 长按删一块。只改这天的计划，不动课表和 TickTick。 */
    public static void askDelete(final Activity act, final Prefs pr, final String date, final Plan.Block b, final Runnable onChanged) {
        // Shows no dialog for a missing block or an activity that is finishing.
        if (act == null || act.isFinishing() || b == null) return;
        new AlertDialog.Builder(act)
            .setTitle("从时间表里删掉这一块？")
            .setMessage(b.start + " – " + b.end + "　" + b.title + "\n\n只删这天的计划；课表里的课和 TickTick 的任务不受影响。")
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { removeBlock(act, pr, date, b, onChanged); }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    static void removeBlock(Activity act, Prefs pr, String date, Plan.Block target, Runnable onChanged) {
        // Reloads the stored plan rather than using the rendered list, so the edit applies to the
        // latest saved state.
        Plan p = Plan.fromJson(pr.planJson(date));
        int idx = -1;
        for (int i = 0; i < p.blocks.size(); i++) {
            Plan.Block b = p.blocks.get(i);
            // Matches on start, end, title and kind only; among identical blocks the first one in
            // stored order is removed.
            if (b.start.equals(target.start) && b.end.equals(target.end) && b.title.equals(target.title)
                    && b.kind.equals(target.kind)) { idx = i; break; }
        }
        if (idx < 0) { Toast.makeText(act, "这一块已经不在了", Toast.LENGTH_SHORT).show(); }
        else {
            p.blocks.remove(idx);
            pr.setPlanJson(date, p.toJson().toString());
            Toast.makeText(act, "已删掉 " + target.start + "–" + target.end + " 这一块", Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not a block was found, so the caller redraws in both cases.
        if (onChanged != null) onChanged.run();
    }

    // ====================================================================
    //  轨道行：色条  时间段  内容
    // ====================================================================

    public static View row(final Activity act, Ui ui, final Plan.Block b, final Task bt, boolean isCur, int nowMin, final Done done) {
        // "fixed" blocks are course entries, coloured per title by WeekGridView.
        boolean course = "fixed".equals(b.kind);
        // 课用学校那组经典色（按科目）；其它按类型取我们的色
        final int c = course ? WeekGridView.colorOfCourse(b.title) : kindColor(ui, b.kind);

        LinearLayout r = ui.row();
        r.setPadding(ui.dp(4), ui.dp(9), ui.dp(6), ui.dp(9));
        // The current block gets a stronger tint (alpha 34) than course rows (alpha 15); other
        // rows have no background.
        if (isCur) r.setBackground(Ui.round(Ui.withAlpha(c, 34), ui.dp(10)));
        else if (course) r.setBackground(Ui.round(Ui.withAlpha(c, 15), ui.dp(10)));

        if (isCur) { // 「现在」左侧一道主色竖线，整行就浮出来了
            View bar = new View(act);
            bar.setBackground(Ui.round(ui.primary(), ui.dp(1)));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ui.dp(2), -1);
            bp.rightMargin = ui.dp(4);
            r.addView(bar, bp);
        }

        View track = new View(act); // 实心色条，课表颜色语言
        track.setBackground(Ui.round(c, ui.dp(2)));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ui.dp(4), -1);
        tp.rightMargin = ui.dp(10);
        r.addView(track, tp);

        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = ui.row();
        if (isCur) {
            TextView badge = ui.chip("现在", c);
            LinearLayout.LayoutParams cp = ui.lp(-2, -2); cp.rightMargin = ui.dp(8);
            head.addView(badge, cp);
        }
        if (b.parallel) {
            TextView pb = ui.chip("并行", ui.sub());
            LinearLayout.LayoutParams pp = ui.lp(-2, -2); pp.rightMargin = ui.dp(8);
            head.addView(pb, pp);
        }
        // A non-empty note follows the title after an ideographic space.
        TextView what = ui.tv(b.title + ((b.note == null ? "" : b.note).length() > 0 ? "　" + b.note : ""), 15, ui.ink());
        if (course || isCur) what.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(what, new LinearLayout.LayoutParams(0, -2, 1f));
        body.addView(head);

        // Duration in minutes; zero-length blocks, such as TickTick tasks without a start, show no
        // duration text.
        int dm = b.endMin() - b.startMin();
        StringBuilder sb = new StringBuilder();
        sb.append(b.start).append(" – ").append(b.end);
        if (dm > 0) sb.append("　·　").append(durText(dm));
        // The remaining time is shown only while the block's end is still ahead of now.
        if (isCur && b.endMin() > nowMin) sb.append("　·　还剩 ").append(durText(b.endMin() - nowMin));
        TextView when = ui.tv(sb.toString(), 12, isCur ? c : ui.sub());
        if (isCur) when.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(when, ui.lpTop(-1, -2, 3));
        r.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));

        r.addView(ui.chip(srcName(b, bt), srcColor(ui, b, bt)));

        // A done button appears only for a linked task that is not finished and only when a
        // callback exists.
        if (bt != null && !bt.done && done != null) {
            Button ok = ui.tiny("✓ 做完", new View.OnClickListener() {
                @Override public void onClick(View v) { submit((Button) v, bt, done); }
            });
            LinearLayout.LayoutParams op = ui.lp(-2, ui.dp(44)); op.leftMargin = ui.dp(8);
            r.addView(ok, op);
        }
        return r;
    }

    /** “做完”交给 done 回调；按钮先禁用，20 秒后仍未更新就恢复原样。 */
    private static void submit(final Button ok, Task t, Done done) {
        // The button is disabled before the callback, so a second tap cannot resubmit while the
        // first is pending.
        if (ok == null || done == null) return;
        ok.setEnabled(false);
        ok.setText("提交中…");
        ok.postDelayed(new Runnable() { @Override public void run() {
            // Returns early if something has already re-enabled the button, so a newer state is
            // not overwritten.
            if (ok.isEnabled()) return;
            ok.setEnabled(true);
            ok.setText("✓ 做完");
        } }, 20000L);
        done.onDone(t);
    }

    // ====================================================================
    //  待办轨道（没定时间）
    // ====================================================================

    public static View todoRow(Activity act, Ui ui, final Task t, final Done done) {
        LinearLayout r = ui.row();
        r.setPadding(ui.dp(6), ui.dp(8), 0, ui.dp(8));
        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.addView(ui.tv(t.title, 15, ui.ink()));
        // Overdue tasks get the warning colour on their due and priority line.
        boolean lt = t.overdue(System.currentTimeMillis());
        mid.addView(ui.tv(t.dueText() + " · " + t.priName() + "优先", 12, lt ? ui.warn() : ui.sub()));
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        r.addView(ui.chip("待办", TICKTICK_COLOR));
        if (done != null) {
            Button ok = ui.tiny("✓ 做完", new View.OnClickListener() {
                @Override public void onClick(View v) { submit((Button) v, t, done); }
            });
            LinearLayout.LayoutParams p = ui.lp(-2, ui.dp(44)); p.leftMargin = ui.dp(8);
            r.addView(ok, p);
        }
        return r;
    }

    /** 按时间块找对应的任务（拿 taskId / 标题）：taskId 优先，其次弱标题匹配 */
    public static Task taskOf(TaskStore store, Plan.Block b) {
        // Course blocks never link to a task.
        if (b == null || "fixed".equals(b.kind)) return null;
        if (b.taskId != null && b.taskId.length() > 0) {
            Task t = store.get(b.taskId);
            // An exact id match counts only while the task is open; otherwise the code falls
            // through to title matching.
            if (t != null && !t.done) return t;                // taskId 精确匹配
        }
        String key = norm(b.title);
        // Normalised titles under 3 characters are never matched.
        if (key.length() < 3) return null;                     // 太短，避免误合并
        List<Task> items = store.pending();
        for (int i = 0; i < items.size(); i++) {
            Task t = items.get(i);
            if (t == null || !t.fromTickTick) continue;
            String tk = norm(t.title);
            if (tk.length() < 3) continue;
            // Equal titles, or one being a prefix of the other, match; the first pending TickTick
            // task in store order wins. Example: "Read ch 3" becomes "readch3", which starts with
            // the task title "read".
            if (tk.equals(key) || key.startsWith(tk) || tk.startsWith(key)) return t;
        }
        return null;
    }

    /**
     * Drops ASCII space, ideographic space, tab and newline, and lower-cases each remaining char;
     * null gives "".
     */
    private static String norm(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '　' || c == '\t' || c == '\n') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    public static String srcName(Plan.Block b, Task t) {
        String lb = b.label == null ? "" : b.label.trim(); // 自定义来源标签优先，最多 8 个字
        // The trimmed label is cut to 8 UTF-16 units, so "Physics lab group" becomes "Physics ".
        if (lb.length() > 0) return lb.length() > 8 ? lb.substring(0, 8) : lb;
        if ("fixed".equals(b.kind)) return "课";
        if (t != null || b.fromTickTick) return "待办";
        return "计划";
    }

    public static int srcColor(Ui ui, Plan.Block b, Task t) {
        // Follows the same order as srcName, except that a custom label does not change the
        // colour.
        if ("fixed".equals(b.kind)) return WeekGridView.colorOfCourse(b.title); // 课用学校那组色，一眼认科
        if (t != null || b.fromTickTick) return TICKTICK_COLOR;
        return ui.primary();
    }

    // ====================================================================
    //  「现在」线
    // ====================================================================

    public static int curIdx(List<Plan.Block> bs, int nowMin) {
        // The range is half-open, so a block from 600 to 660 is not current at 660; with
        // overlapping blocks the earliest in sorted order wins.
        for (int i = 0; i < bs.size(); i++) {
            Plan.Block b = bs.get(i);
            if (nowMin >= b.startMin() && nowMin < b.endMin()) return i;
        }
        return -1;
    }

    public static int nextIdx(List<Plan.Block> bs, int nowMin) {
        // Strictly after now; because the list is sorted by start, the first hit is the soonest
        // upcoming block.
        for (int i = 0; i < bs.size(); i++) if (bs.get(i).startMin() > nowMin) return i;
        return -1;
    }

    public static void addGapLine(Activity act, Ui ui, LinearLayout host, int gapMin) {
        // Passes -1 for both ends, which the full overload treats as "no range", so no entry is
        // shown.
        addGapLine(act, ui, host, gapMin, -1, -1, null);
    }

    public static void addGapLine(Activity act, Ui ui, LinearLayout host, int gapMin, final int gs, final int ge, final Gap onGap) {
        LinearLayout g = ui.row();
        g.setPadding(ui.dp(18), ui.dp(3), 0, ui.dp(3));
        g.addView(ui.tv("⋯　空档 " + durText(gapMin), 12, ui.sub()));
        // The entry needs a callback and a non-empty range; the whole gap row, not just the label,
        // forwards the click.
        if (onGap != null && gs >= 0 && ge > gs) {
            // 空档上挂一个“排一件事”入口，点整行把起止分钟交给回调
            TextView add = ui.tv("排一件事 ›", 12, ui.primaryText());
            add.setPadding(ui.dp(8), ui.dp(2), ui.dp(9), ui.dp(2));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Ui.withAlpha(ui.primary(), 20));
            bg.setCornerRadius(ui.dp(9));
            bg.setStroke(ui.dp(1), Ui.withAlpha(ui.primary(), 51));
            add.setBackground(bg);
            LinearLayout.LayoutParams lip = ui.lp(-2, -2); lip.leftMargin = ui.dp(10);
            g.addView(add, lip);
            g.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onGap.onGap(gs, ge); }
            });
        }
        host.addView(g);
    }

    public static void addNowLine(Activity act, Ui ui, LinearLayout host, int nowMin) {
        LinearLayout n = ui.row();
        n.setPadding(ui.dp(18), ui.dp(5), 0, ui.dp(5));
        View dot = new View(act);
        dot.setBackground(Ui.round(ui.primary(), ui.dp(4)));
        n.addView(dot, ui.lp(ui.dp(8), ui.dp(8)));
        TextView t = ui.tv("现在 " + hhmm(nowMin), 12, ui.primaryText());
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(ui.dp(7), 0, 0, 0);
        n.addView(t);
        host.addView(n);
    }

    // ====================================================================
    //  配色 / 格式
    // ====================================================================

    public static String hhmm(int min) {
        // Negative input gives "". Example: 875 gives "14:35"; values past a day are not wrapped,
        // so 1500 gives "25:00".
        if (min < 0) return "";
        int h = min / 60, m = min % 60;
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    public static String durText(int dm) {
        // Example: 45 gives "45 分钟", 120 gives "2 小时", and 90 gives "1 小时 30 分".
        if (dm <= 0) return "";
        if (dm < 60) return dm + " 分钟";
        int h = dm / 60, m = dm % 60;
        return m == 0 ? h + " 小时" : h + " 小时 " + m + " 分";
    }

    public static String kindName(String kind) {
        if ("fixed".equals(kind)) return "课";
        if ("task".equals(kind)) return "任务";
        if ("rest".equals(kind)) return "休息";
        if ("other".equals(kind)) return "其他";
        // Unknown kinds, including null, are returned unchanged.
        return kind;
    }

    public static int kindColor(Ui ui, String kind) {
        if ("fixed".equals(kind)) return ui.primary();
        if ("task".equals(kind)) return 0xff7c4dff;
        if ("rest".equals(kind)) return ui.ok();
        if ("other".equals(kind)) return 0xff546e7a;
        // Unknown kinds fall back to the secondary text colour.
        return ui.sub();
    }

    public static String ymd(long ms) {
        // A new formatter on each call, using the default time zone and US locale digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    public static String hm(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    public static String weekday(String date) {
        long s = UsageLog.dayStart(date);
        if (s <= 0) return "";
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(s);
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes an array that starts with
        // 周日.
        return new String[] { "周日", "周一", "周二", "周三", "周四", "周五", "周六" }[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String shift(String date, int days) {
        long s = UsageLog.dayStart(date);
        // If the date cannot be resolved, the shift starts from now. Days are added on the
        // calendar, so -1 gives the previous day across a daylight-saving change too.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(s <= 0 ? System.currentTimeMillis() : s);
        c.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.add rolls over month and year boundaries, so shifting the last day of a month
        // by +1 gives the first day of the next month.
        return ymd(c.getTimeInMillis());
    }
}
