/*
 * Builds a four-tab record page with timeline, notes, moments and guard tabs. The field seg picks
 * the tab, and each render call rebuilds both the tab row and the body for it. The timeline tab
 * and dayLocalMinutes turn raw usage segments into minutes by sorting them and sweeping. Each
 * overlap is counted once, with separate running ends for local, other-device and distracting-app
 * time. Tab clicks, onResume and the delayed refresh after toggling the guard all go through
 * render, so the page always shows current stored state.
 */
package com.quarevo.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends SetPage {

    /**
     * Fully opaque ARGB colours, one per tile in the guard tab's rules list.
     */
    private static final int C_RULE   = 0xFF2F6FED;
    private static final int C_APPS   = 0xFF00ACC1;
    private static final int C_STRICT = 0xFF2E9E5B;

    private LinearLayout segBox;
    private LinearLayout bodyBox;
    /**
     * seg is the selected tab index, 0 to 3. shownSeg is the last tab that was animated in; it
     * starts at -1 so the first render always animates.
     */
    private int seg = 0;
    private int shownSeg = -1;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("记录", "用机时间线 · 我记的 · 情况记录 · 守护，都在这页。");

        segBox = ui.row();
        segBox.setPadding(0, ui.dp(10), 0, 0);
        root.addView(segBox);

        bodyBox = new LinearLayout(this);
        bodyBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(bodyBox, ui.lpTop(-1, -2, 6));

        done();
        // render runs before staggerChildren so that segBox already holds the four tab buttons to
        // animate.
        render();
        Motion.staggerChildren(segBox);
    }

    private void render() {
        // Tab buttons are recreated on every render, so their highlight always matches seg; a
        // click only sets seg and renders again.
        segBox.removeAllViews();
        String[] tabs = {"时间线", "我记的", "情况", "守护"};
        int gap = ui.dp(8);
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            boolean on = seg == i;
            Button btn = ui.tiny(tabs[i], new View.OnClickListener() {
                public void onClick(View v) { seg = idx; render(); }
            });
            btn.setTextSize(14);
            // An alpha of 31 out of 255 gives the selected tab a faint primary tint over the
            // normal field colour.
            btn.setBackground(Ui.round(on ? Ui.withAlpha(ui.primary(), 31) : ui.field(), ui.dp(12)));
            btn.setTextColor(on ? ui.primaryText() : ui.sub());
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            if (i > 0) lp.leftMargin = gap;
            segBox.addView(btn, lp);
        }

        bodyBox.removeAllViews();
        if (seg == 0) renderTimeline();
        else if (seg == 1) renderNotes();
        else if (seg == 2) renderMoments();
        else renderGuard();
        // The swap animation plays only when the tab actually changed, so onResume and the guard
        // refresh redraw without animating.
        if (seg != shownSeg) { shownSeg = seg; Motion.swapIn(bodyBox); }
    }

    /** 用机时间线摘要 + 本周柱状图。 */
    private void renderTimeline() {
        String day = Moments.today();
        LinearLayout card = ui.card();
        bodyBox.addView(card, ui.lpCard());

        int entries = 0;
        long localSec = 0, foreignSec = 0, riskSec = 0;
        // Each value is the furthest end time, in ms, seen so far in its own sweep: cur for local,
        // curF for other devices, curR for distracting apps.
        long cur = 0, curF = 0, curR = 0;
        try {
            List<Usage.Seg> segs = UsageLog.segments(this, day);
            entries = segs.size();
            Set<String> extra = Catalog.lines(prefs.extraPkgs());
            Set<String> exempt = Catalog.lines(prefs.exemptPkgs());
            // The sweep needs segments sorted by start. Each segment adds only the part after the
            // running end. Example: [0,10000] then [5000,20000] adds 10 s and then 10 s, 20 s in
            // total rather than 25 s.
            Collections.sort(segs, new Comparator<Usage.Seg>() {
                public int compare(Usage.Seg a, Usage.Seg b) {
                    return Long.compare(a.start, b.start);
                }
            });
            for (Usage.Seg g : segs) {
                // Segments for which off() is true are skipped and add time to none of the three
                // totals.
                if (g.off()) continue;
                // A non-empty dev marks a segment from another device. It is merged on its own and
                // skipped by continue, so it never counts as local or risk time.
                if (g.dev != null && g.dev.length() > 0) {
                    long a = Math.max(g.start, curF);
                    if (g.end > a) foreignSec += (g.end - a) / 1000;
                    if (g.end > curF) curF = g.end;
                    continue;
                }
                long a = Math.max(g.start, cur);
                if (g.end > a) localSec += (g.end - a) / 1000;
                if (g.end > cur) cur = g.end;
                // Risk time is a subset of local time with its own running end, so overlapping
                // risk segments are also counted once.
                if (Catalog.isRisk(g.pkg, extra, exempt)) {
                    long ar = Math.max(g.start, curR);
                    if (g.end > ar) riskSec += (g.end - ar) / 1000;
                    if (g.end > curR) curR = g.end;
                }
            }
        } catch (Throwable ignored) { }

        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        // Seconds are rounded to whole minutes, e.g. 89 s shows 1 and 90 s shows 2.
        stats.addView(statCell("本机屏幕", Math.round(localSec / 60.0), ui.ink()), statLp());
        stats.addView(statCell("分心 App", Math.round(riskSec / 60.0), ui.warn()), statLp());
        // Other-device time of 60 s or less shows as 0; 90 s rounds to 2.
        stats.addView(statCell("其它设备", foreignSec > 60 ? Math.round(foreignSec / 60.0) : 0, ui.sub()), statLp());
        card.addView(stats, ui.lpTop(-1, -2, 2));

        card.addView(ui.hint("记了 " + entries + " 段（息屏也算一段）。点下面看完整时间线和每小时在用什么。"),
            ui.lpTop(-1, -2, 8));
        // The sleeping-cat image appears only when no segments at all were read today.
        if (entries == 0) {
            ImageView sleepCat = new ImageView(this);
            sleepCat.setImageResource(R.drawable.pose_sleep);
            sleepCat.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sleepCat.setAdjustViewBounds(true);
            sleepCat.setContentDescription("还没有用机记录时的一只趴睡小猫");
            card.addView(sleepCat, ui.lpTop(-1, ui.dp(88), 10));
        }
        card.addView(ui.ghost("看完整时间线 / 用机分析", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(RecordActivity.this, UsageActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 12));

        /* 本周用机柱状图 */
        LinearLayout weekCard = ui.card();
        bodyBox.addView(weekCard, ui.lpCard());
        weekCard.addView(ui.sectionRow(R.drawable.deco_moon, "本周用机"));

        // Index 0 is six days ago and index 6 is today.
        int[] dayMin = new int[7];
        String[] dowZh = {"日", "一", "二", "三", "四", "五", "六"};
        String[] label = new String[7];
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        Calendar probe = Calendar.getInstance();
        long weekTotal = 0;
        for (int i = 0; i < 7; i++) {
            // probe is reset to today on each pass, so the offset -(6 - i) counts from today and
            // does not build up.
            probe.setTime(cal.getTime());
            probe.add(Calendar.DATE, -(6 - i));
            dayMin[i] = dayLocalMinutes(df.format(probe.getTime()));
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes dowZh, which starts with
            // Sunday.
            label[i] = dowZh[probe.get(Calendar.DAY_OF_WEEK) - 1];
            weekTotal += dayMin[i];
        }
        // Starting at 1 keeps the bar-height division below from dividing by zero when every day
        // is 0.
        int maxMin = 1;
        for (int v : dayMin) if (v > maxMin) maxMin = v;

        LinearLayout bars = new LinearLayout(this);
        bars.setOrientation(LinearLayout.HORIZONTAL);
        bars.setGravity(Gravity.BOTTOM);
        bars.setBackgroundResource(R.drawable.week_base);
        bars.setPadding(0, 0, 0, ui.dp(1));
        for (int i = 0; i < 7; i++) {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            View bar = new View(this);
            // Today's bar is fully opaque; the other days use alpha 102 of 255.
            bar.setBackground(Ui.round(Ui.withAlpha(ui.primary(), i == 6 ? 255 : 102), ui.dp(4)));
            // Empty days get a 5 dp stub. Other days get 8 dp plus up to 52 dp scaled to the
            // busiest day. Example: maxMin 120 and 60 min gives 8 + 26 = 34 dp.
            int h = dayMin[i] <= 0 ? ui.dp(5) : ui.dp(8 + dayMin[i] * 52 / maxMin);
            col.addView(bar, new LinearLayout.LayoutParams(ui.dp(26), h));
            TextView lb = ui.tv(label[i], 12, i == 6 ? ui.primaryText() : ui.sub());
            lb.setGravity(Gravity.CENTER_HORIZONTAL);
            col.addView(lb, ui.lpTop(-1, -2, 6));
            bars.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        }
        weekCard.addView(bars, ui.lpTop(-1, -2, 12));
        weekCard.addView(ui.hint("本周合计 " + hmText(weekTotal)
            + " · 日均 " + hmText(weekTotal / 7) + "（息屏也算）"), ui.lpTop(-1, -2, 8));
    }

    /** 某天本机在用的分钟数（重叠段只算一次，息屏段和其它设备的段不算）。 */
    private int dayLocalMinutes(String day) {
        long localSec = 0;
        try {
            List<Usage.Seg> segs = UsageLog.segments(this, day);
            Collections.sort(segs, new Comparator<Usage.Seg>() {
                public int compare(Usage.Seg a, Usage.Seg b) {
                    return Long.compare(a.start, b.start);
                }
            });
            long cur = 0;
            for (Usage.Seg g : segs) {
                if (g.off()) continue;
                if (g.dev != null && g.dev.length() > 0) continue;
                long a = Math.max(g.start, cur);
                if (g.end > a) localSec += (g.end - a) / 1000;
                if (g.end > cur) cur = g.end;
            }
        } catch (Throwable ignored) { }
        return (int) Math.round(localSec / 60.0);
    }

    private String hmText(long min) {
        // Example: 135 gives "2 小时 15 分" and 45 gives "45 分"; zero or negative gives "0 分".
        if (min <= 0) return "0 分";
        if (min < 60) return min + " 分";
        return (min / 60) + " 小时 " + (min % 60) + " 分";
    }

    private LinearLayout statCell(String label, long num, int color) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView n = ui.tv(String.valueOf(num), 24, color);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(n);
        TextView l = ui.tv(label, 13, ui.sub());
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(l, ui.lpTop(-1, -2, 3));
        return c;
    }

    private LinearLayout.LayoutParams statLp() {
        return new LinearLayout.LayoutParams(0, -2, 1);
    }

    /** "我记的"摘要（完整编辑在 NotesActivity）。 */
    private void renderNotes() {
        String day = Notes.today();
        LinearLayout card = ui.card();
        bodyBox.addView(card, ui.lpCard());

        // The count sets the heading, but only the array from Notes.list is shown, read from its
        // last element backwards.
        int n = Notes.count(this, day);
        card.addView(ui.tv("我记的 " + n + " 条", 17, ui.ink()));

        int shown = 0;
        if (n > 0) {
            JSONArray arr = Notes.list(this, day, 2);
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String text = o.optString("text", "").replace('\n', ' ').trim();
                // Text is flattened to one line and trimmed before it is cut to 40 characters.
                // Blank notes are then skipped and do not count as shown.
                if (text.length() > 40) text = text.substring(0, 40) + "…";
                if (text.length() == 0) continue;
                card.addView(ui.hint(o.optString("hhmm", "") + "　" + text), ui.lpTop(-1, -2, 8));
                shown++;
            }
        }
        if (n == 0) {
            card.addView(ui.hint("今天还没写。这页只放你自己写的，「情况记录」那些是自动采样记的。"), ui.lpTop(-1, -2, 8));
        } else if (shown == 0) {
            card.addView(ui.hint("最近这几条的内容读不出来，点下面进去看看。"), ui.lpTop(-1, -2, 8));
        }
        card.addView(ui.plain("打开我的记录（写一条 / 改 / 删）", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(RecordActivity.this, NotesActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 12));
    }

    /** 情况记录摘要（完整编辑在 MomentActivity）。 */
    private void renderMoments() {
        String day = Moments.today();
        LinearLayout card = ui.card();
        bodyBox.addView(card, ui.lpCard());
        JSONArray moments = Moments.list(this, day, 0);
        card.addView(ui.tv("今天 " + moments.length() + " 条记录", 17, ui.ink()));
        if (moments.length() == 0) {
            card.addView(ui.hint("还没有。打开「自动记录」后，每隔一阵、以及每次回到桌面都会自动记一笔。"), ui.lpTop(-1, -2, 8));
        } else {
            // Shows at most the last three entries, walking backwards from the end of the array.
            int from = Math.max(0, moments.length() - 3);
            for (int i = moments.length() - 1; i >= from; i--) {
                JSONObject o = moments.optJSONObject(i);
                if (o == null) continue;
                String note = o.optString("note", "");
                String kind = o.optString("kind", "");
                String app = o.optString("app_name", "");
                String line = o.optString("hhmm", "") + "　"
                    + (note.length() > 0 ? note : ("（" + kindName(kind) + "）" + app));
                card.addView(ui.hint(line), ui.lpTop(-1, -2, 8));
            }
        }
        card.addView(ui.plain("打开具体情况记录（按计划时段复盘 / 修改）", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(RecordActivity.this, MomentActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 12));
    }

    private String kindName(String k) {
        if ("ask".equals(k)) return "弹窗答的";
        if ("skip".equals(k)) return "跳过了";
        if ("home".equals(k)) return "回到桌面";
        if ("risk".equals(k)) return "分心 App";
        if ("manual".equals(k)) return "手动/AI 补记";
        // An unknown kind is shown as the raw string, and an empty kind as an empty label.
        return k;
    }

    /** 守护：状态 + 入口。 */
    private void renderGuard() {
        boolean desired = prefs.enabled();
        boolean running = GuardService.RUNNING;

        LinearLayout card = ui.card();
        bodyBox.addView(card, ui.lpCard());
        // Running wins: a running service shows as guarding even if disabled in prefs. Enabled but
        // not running shows a warning, and neither shows off.
        String stTxt = (desired || running) ? (running ? "守护中" : "开着但没在跑") : "守护没开";
        int stColor = running ? ui.ok() : (desired ? ui.warn() : ui.sub());
        TextView st = ui.tv(stTxt, 17, stColor);
        st.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(st);
        card.addView(ui.hint("今天累计 " + (prefs.todaySec() / 60) + " 分钟　·　"
            + (desired ? "超时会弹窗拦一下" : "开了才会拦；用机记录照常记")), ui.lpTop(-1, -2, 8));
        // The button offers stop whenever guarding is either enabled or running, matching the stop
        // condition inside the click.
        card.addView(ui.primary((desired || running) ? "停止守护" : "▶ 启动守护", new View.OnClickListener() {
            public void onClick(View v) {
                // State is re-read at click time instead of using desired and running, which may
                // be stale. The page is re-rendered after a short delay, once the service has
                // written its state.
                if (prefs.enabled() || GuardService.RUNNING) {
                    GuardService.stop(RecordActivity.this); toast("守护已停止");
                } else { GuardService.start(RecordActivity.this); toast("守护已启动"); }
                bodyBox.postDelayed(new Runnable() { public void run() { render(); } }, 700);
            }
        }), ui.lpTop(-1, ui.dp(48), 16));

        bodyBox.addView(ui.sectionRow(R.drawable.deco_sparkle, "规则"), ui.lpTop(-1, -2, 22));
        LinearLayout rules = ui.listCard();
        bodyBox.addView(rules, ui.lpCard());
        row(rules, Glyph.BELL, C_RULE,  "提醒规则", "多久拦一次、深夜减半", RemindActivity.class);
        row(rules, Glyph.EYE, C_APPS,  "盯哪些 App", "内置名单 + 你自己加的", AppsActivity.class);
        row(rules, Glyph.LOCK, C_STRICT, "上课时加严", "上课时段用更短的阈值", StrictActivity.class);

        bodyBox.addView(ui.sectionRow(R.drawable.deco_catface, "权限"), ui.lpTop(-1, -2, 22));
        LinearLayout perm = ui.card();
        bodyBox.addView(perm, ui.lpCard());
        perm.addView(ui.hint("用机记录、拦截弹窗、后台常驻都要系统权限；缺了会在下面提示。"));
        perm.addView(ui.plain("打开权限自检", new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(RecordActivity.this, PermActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 12));
    }

    private void row(LinearLayout card, int icon, int color, String title, String sub, final Class<?> to) {
        // A divider is added before every row except the first in the card.
        if (card.getChildCount() > 0) card.addView(ui.rowDivider());
        card.addView(ui.tileRow(icon, color, title, sub, new View.OnClickListener() {
            public void onClick(View v) { BottomNav.to(RecordActivity.this, to); }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // render uses ui, so the refresh is skipped while ui is still null.
        if (ui == null) return;
        render();
    }

    @Override public void onBackPressed() {
        // When BottomNav.isDrill is true, back behaves normally; otherwise back asks to confirm
        // leaving the app.
        if (BottomNav.isDrill(this)) { super.onBackPressed(); return; }
        BottomNav.confirmExit(this);
    }
}
