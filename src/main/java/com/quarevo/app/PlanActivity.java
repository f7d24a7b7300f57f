/*
 * Builds a settings page with three cards: today's plan with a count of unscheduled waking
 * minutes, a count of weekly lessons with a link to the timetable, and fields for wake, offline,
 * free-range and term-start values. onCreate works out the free-minute budget once from prefs and
 * the Timeline blocks, builds every card, calls the SetPage hooks saveBar and done, and then
 * render. save checks the four fields, writes them to prefs, starts a cloud sync and calls render.
 * render rebuilds only planBox from the stored plan, so the budget line written in onCreate keeps
 * its old value after a save.
 */
package com.quarevo.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 「计划与作息」页。三块：今天的时间表 / 每周课表 / 作息锚点。
 */
public class PlanActivity extends SetPage {
    /**
     * Created in onCreate and read back only by save.
     */
    private EditText eWake, eOffline, eFree, eTerm;
    /**
     * Emptied and refilled by render; everything else in the plan card is built once.
     */
    private LinearLayout planBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("计划与作息", "今天的时间表 · 每周课表 · 作息锚点。");

        // 1 今天的时间表
        root.addView(ui.sectionRow(R.drawable.deco_sparkle, "今天的时间表"), ui.lp(-1, -2));
        LinearLayout pCard = ui.card();
        root.addView(pCard, ui.lpCard());
        planBox = new LinearLayout(this); planBox.setOrientation(LinearLayout.VERTICAL);

        // 从现在（或起床时间）到下线时间，还剩多少分钟没被安排
        int nowMin = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) * 60
                + java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE);
        // Unparseable times fall back to 23:00 for offline and 07:00 for wake.
        int offMin = Plan.Block.hhmm(prefs.offlineTime()); if (offMin < 0) offMin = 23 * 60;
        int wakeMin = Plan.Block.hhmm(prefs.wakeTime());  if (wakeMin < 0) wakeMin = 7 * 60;
        // An offline time before wake-up falls after midnight, at the end of the same waking day.
        if (offMin < wakeMin) offMin += 24 * 60;
        // Before wake time the window starts at wake, not at the current minute.
        int startMin = Math.max(nowMin, wakeMin);
        int used = 0;
        try {
            java.util.List<Plan.Block> tl = Timeline.blocksFor(prefs, new TaskStore(this), Plan.today());
            for (int i = 0; i < tl.size(); i++) {
                Plan.Block k = tl.get(i);
                // Each block is clipped to the window. With now 14:00 and offline 23:00, a
                // 13:30–15:00 block adds 60 minutes, and a block that ended before 14:00 adds
                // nothing.
                int sm = Math.max(k.startMin(), startMin), em = Math.min(k.endMin(), offMin);
                if (em > sm) used += em - sm;   // 夹在当下→下线之间的、被占用的分钟
            }
        } catch (Throwable ignored) {}
        // The floor at 0 covers blocks whose summed minutes exceed the window. For example, 840 to
        // 1380 with 90 used gives 450.
        int freeLeft = Math.max(0, (offMin - startMin) - used);
        String head = (nowMin < wakeMin)
                ? (prefs.wakeTime() + " 起床到 " + prefs.offlineTime() + " 下线")
                : ("现在到 " + prefs.offlineTime() + " 下线");
        // Past the offline minute, the budget line becomes a bedtime note in the muted colour.
        String budget = (nowMin >= offMin)
                ? ("已经过了 " + prefs.offlineTime() + " 的下线时间，早点睡。")
                : (head + "，还有 " + Timeline.durText(freeLeft) + " 没被安排");
        pCard.addView(ui.tv(budget, 13, (nowMin >= offMin) ? ui.sub() : ui.primaryText()), ui.lpTop(-1, -2, 4));
        pCard.addView(ui.hint("只算醒着这段时间里没被课和计划占掉的分钟数（睡觉不算「自由」）。"), ui.lpTop(-1, -2, 2));
        pCard.addView(planBox);
        pCard.addView(ui.ghost("时间安排", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(PlanActivity.this, DayActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 12));

        // 2 每周课表
        root.addView(ui.sectionRow(R.drawable.deco_heart, "每周课表"), ui.lpTop(-1, -2, 22));
        LinearLayout tCard = ui.card(); root.addView(tCard, ui.lpCard());
        int lessons = 0;
        { String fx = prefs.fixedSchedule() == null ? "" : prefs.fixedSchedule().trim();
          // Each non-blank line of fixedSchedule counts as one lesson; 0 switches the text to the
          // warning colour.
          if (fx.length() > 0) for (String s : fx.split("\n")) if (s.trim().length() > 0) lessons++; }
        tCard.addView(ui.tv(lessons == 0 ? "还没填课表 —— 排计划时会把上课时间当成空闲" : ("已填 " + lessons + " 节常规课"), 13,
                lessons == 0 ? ui.warn() : ui.ink()));
        tCard.addView(ui.hint("周表决定每天几点有课；某天的临时调课（停课/换教室）在课表页里单独改。"), ui.lpTop(-1, -2, 6));
        tCard.addView(ui.plain("打开课表", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.go(PlanActivity.this, BottomNav.TAB_COURSE); }
        }), ui.lpTop(-1, ui.dp(46), 12));

        // 3 作息锚点（时间写成 HH:MM，24 小时制）
        root.addView(ui.sectionRow(R.drawable.deco_moon, "作息锚点"), ui.lpTop(-1, -2, 22));
        LinearLayout scd = ui.card();
        root.addView(scd, ui.lpCard());
        LinearLayout r1 = ui.row();
        eWake = mini(r1, "起床", prefs.wakeTime(), 14);
        eOffline = mini(r1, "屏幕下线", prefs.offlineTime(), 14);
        eFree = mini(r1, "自由时段", prefs.freeTime(), 14);
        scd.addView(r1);
        scd.addView(ui.hint("起床 = 一天从几点算起；屏幕下线 = 到这个点手机该放下；自由时段 = 可以自己支配的那段（写成 21:00-22:30）。这些会跟着账号同步到其它设备。"), ui.lpTop(-1, -2, 12));
        LinearLayout r2 = ui.row();
        r2.setPadding(0, ui.dp(12), 0, 0);
        r2.addView(ui.hint("开学第一周的周一"));
        eTerm = ui.field(prefs.termStart(), 0);
        eTerm.setHint("2026-09-07");
        LinearLayout.LayoutParams tlp = ui.lp(ui.dp(140), -2); tlp.leftMargin = ui.dp(10);
        r2.addView(eTerm, tlp);
        scd.addView(r2);
        scd.addView(ui.hint("课表按第几周显示靠它算；留空 = 不按周过滤。"), ui.lpTop(-1, -2, 6));
        saveBar();
        done();
        // Runs after planBox was added to the card, so the list fills the space between the hints
        // and the button.
        render();
    }

    /** 格式不对时提示并放弃保存；silent=true 时保存成功不提示。 */
    @Override
    protected void save(boolean silent) {
        String wk = trimmed(eWake.getText().toString());
        String off = trimmed(eOffline.getText().toString());
        // Spaces are stripped, so "21:00 - 22:30" passes rangeOk.
        String fr = trimmed(eFree.getText().toString()).replace(" ", "");
        String term = trimmed(eTerm.getText().toString());
        // An empty term is allowed, which the hint describes as no week filter. The patterns check
        // only the digit layout, so "99:99" still passes.
        boolean bad = !timeOk(wk) || !timeOk(off) || !rangeOk(fr) || (term.length() > 0 && !term.matches("\\d{4}-\\d{2}-\\d{2}"));
        if (bad) { toast("时间格式不对：起床/下线写成 07:20，自由时段写成 21:00-22:30，开学日写成 2026-09-07"); return; }
        // fixedSchedule is passed back unchanged because this page does not edit it.
        prefs.setSchedule(wk, off, fr, prefs.fixedSchedule());
        prefs.setTermStart(term);
        // A sync failure is ignored; the values are already in prefs.
        try { CloudSync.maybeAsync(this, 8000L); } catch (Throwable ignored) {}
        if (!silent) toast("已保存"); render();
    }
    /**
     * One or two hour digits and exactly two minute digits: "7:20" passes, "07:2" does not.
     */
    private boolean timeOk(String s) { return s.matches("\\d{1,2}:\\d{2}"); }
    private boolean rangeOk(String s) { return s.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"); }

    private void render() {
        planBox.removeAllViews();
        Plan p = Plan.fromJson(prefs.planJson(Moments.today()));
        // An empty plan shows the picture and the text and returns early, so the later summary and
        // row code sees at least one block.
        if (p.blocks == null || p.blocks.size() == 0) {
            // 空计划：放一张图 + 指路文案
            ImageView pic = new ImageView(this);
            pic.setImageResource(R.drawable.pose_think);
            pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pic.setAdjustViewBounds(true);
            LinearLayout.LayoutParams ip = ui.lp(ui.dp(88), ui.dp(88));
            ip.gravity = Gravity.CENTER_HORIZONTAL;
            planBox.addView(pic, ip);
            TextView t = ui.hint("今天还没排计划。让外面的 AI 排最省事（怎么连在「我的 → 账号 · AI · 同步」）；想看别的日子或改某天，用下面那颗「时间安排」。");
            t.setGravity(Gravity.CENTER_HORIZONTAL);
            planBox.addView(t);
            return;
        }
        // 已有计划：列出来（最多 12 块）
        if (p.summary == null) p.summary = "";
        // Trimmed so a summary of only whitespace adds no empty line.
        p.summary = p.summary.trim();
        if (p.summary.length() > 0) planBox.addView(ui.tv(p.summary, 13, ui.sub()), ui.lpTop(-1, -2, 0));
        // At most 12 rows are shown. With 15 blocks, 12 rows appear, followed by a hint that names
        // 15.
        int shown = Math.min(p.blocks.size(), 12);
        for (int i = 0; i < shown; i++) {
            Plan.Block b = p.blocks.get(i);
            LinearLayout rw = ui.row();
            rw.setPadding(0, ui.dp(8), 0, 0);
            TextView tm = ui.tv(b.start + "–" + b.end, 12, ui.sub());
            tm.setTypeface(android.graphics.Typeface.MONOSPACE);
            rw.addView(tm, ui.lp(ui.dp(94), -2));
            rw.addView(ui.tv(b.title == null ? "" : b.title, 15, ui.ink()),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            planBox.addView(rw);
        }
        if (p.blocks.size() > shown) planBox.addView(
                ui.hint("…共 " + p.blocks.size() + " 块，点下面看全部"), ui.lpTop(-1, -2, 8));
    }

}
