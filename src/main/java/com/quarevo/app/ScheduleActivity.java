/*
 * Builds, entirely in code, a scrollable screen for editing a fixed weekly timetable, a one-day
 * override for today and the period time slots, and shows them on a week grid. onCreate builds the
 * views and then calls load, which fills the seven day editors, the period editor and today's
 * editor from Prefs and attaches text watchers. Each edit to a day editor or to today's editor,
 * and each toggle of the follow checkbox, rebuilds a preview schedule and redraws the grid. save
 * turns the editors back into "day body" lines, writes them and today's override to Prefs, runs
 * CourseSync and closes the screen.
 */
package com.quarevo.app;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends Activity {
    /**
     * Index 0 is empty so that indexes 1 to 7 map straight to Monday through Sunday, matching
     * todayDow and the day numbers in stored lines.
     */
    private static final String[] DAY = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

    private Ui ui;
    private Prefs prefs;
    /**
     * Slot 0 stays unused; editors exist only at indexes 1 to 7.
     */
    private EditText[] eWeek = new EditText[8];
    private EditText eToday;
    private EditText ePeriods;
    private CheckBox cFollowWeek;
    /**
     * Both values are fixed when the screen is created and are not recomputed if it stays open
     * past midnight.
     */
    private String todayDate;
    private int todayDow;
    private Theme th;

    private WeekGridView grid;
    private TextView gridHint;
    private TextView weekLabel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.set(Theme.load(this));
        th = Theme.get(this);
        ui = new Ui(this);
        prefs = new Prefs(this);

        // Calendar reports Sunday as 1 and Saturday as 7, so subtracting 1 gives Monday 1 and
        // Sunday 0, and Sunday is then moved to 7; for a Wednesday, 4 - 1 = 3.
        todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        if (todayDow == 0) {
            todayDow = 7;
        }
        // Locale.US keeps the date digits ASCII whatever the device locale, so the string works as
        // a stable per-day key.
        todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        scroll.addView(root);

        LinearLayout head = ui.row();
        if (BottomNav.isDrill(this)) {
            Button back = ui.tiny("← " + BottomNav.tabName(BottomNav.tabOf(this)),
                new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                }
            });
            head.addView(back, ui.lp(WRAP, ui.dp(44)));
        }
        TextView t = ui.pageTitle("课表");
        LinearLayout.LayoutParams tp = ui.lp(0, WRAP);
        tp.leftMargin = ui.dp(12);
        head.addView(t, tp);
        ((LinearLayout.LayoutParams) t.getLayoutParams()).weight = 1;
        root.addView(head);

        TextView iHint = ui.tv(
            "一行一节，写成「14:00-15:40 课程名」。\n"
                + "排计划时会避开这些时间，所以调课、停课都改这里。",
            13, ui.sub());
        iHint.setLineSpacing(ui.dp(4), 1.0f);
        iHint.setPadding(0, ui.dp(6), 0, ui.dp(16));
        root.addView(iHint);

        // 课表为空时：插画加填写提示
        if (prefs.fixedSchedule() == null || prefs.fixedSchedule().trim().length() == 0) {
            LinearLayout emptyCard = ui.card();
            root.addView(emptyCard, ui.lpTop(MATCH, WRAP, 4));
            ImageView poster = new ImageView(this);
            poster.setImageResource(R.drawable.pose_course);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.setAdjustViewBounds(true);
            poster.setContentDescription("课表为空时的插画：站在空课表前的猫耳少女");
            if (Theme.get(this).dark) {
                // In dark theme the illustration is darkened and slightly faded so it does not
                // glare against the dark background.
                poster.setColorFilter(0xA6000000, PorterDuff.Mode.SRC_ATOP);
                poster.setAlpha(0.9f);
            }
            emptyCard.addView(poster, ui.lpTop(MATCH, ui.dp(150), 8));
            TextView eHint = ui.tv("课表还是空的 —— 下面按「14:00-15:40 课程名」一行一节填；"
                + "\n也可以让 AI 帮你填（下面有入口）。", 13, ui.sub());
            eHint.setGravity(Gravity.CENTER);
            eHint.setLineSpacing(ui.dp(4), 1.0f);
            emptyCard.addView(eHint, ui.lpTop(MATCH, WRAP, 6));
        }

        // ---- 可视化周表 ----
        LinearLayout gBox = ui.card();
        gBox.setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
        root.addView(gBox, ui.lpCard());

        LinearLayout weekBar = ui.row();
        weekBar.setPadding(0, ui.dp(4), 0, ui.dp(10));
        weekBar.addView(ui.tiny("‹ 上一周", new View.OnClickListener() {
            @Override public void onClick(View v) {
                stepWeek(-1);
            }
        }), ui.lp(WRAP, ui.dp(44)));
        weekLabel = ui.tv("", 15, ui.ink());
        weekLabel.setGravity(Gravity.CENTER);
        weekLabel.setTypeface(Typeface.DEFAULT_BOLD);
        weekBar.addView(weekLabel, new LinearLayout.LayoutParams(0, WRAP, 1));
        weekBar.addView(ui.tiny("下一周 ›", new View.OnClickListener() {
            @Override public void onClick(View v) {
                stepWeek(1);
            }
        }), ui.lp(WRAP, ui.dp(44)));
        Button resetWeek = ui.tiny("本周", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing the override to 0 makes effectiveWeek fall back to the week computed
                // from the term start.
                prefs.setWeekOverride(0);
                refreshGrid();
            }
        });
        LinearLayout.LayoutParams rwp = ui.lp(WRAP, ui.dp(44));
        rwp.leftMargin = ui.dp(8);
        weekBar.addView(resetWeek, rwp);
        gBox.addView(weekBar);

        grid = new WeekGridView(this);
        // Theme colors are handed to the grid once here; the grid is not re-colored later.
        grid.setColors(th.primary, th.ink(), th.sub(), th.line(), th.card());
        gBox.addView(grid, ui.lp(MATCH, WRAP));

        gridHint = ui.hint("");
        gridHint.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0);
        gBox.addView(gridHint);

        // ---- AI 识别入口 ----
        LinearLayout aBox = ui.card();
        root.addView(aBox, ui.lpCard());
        aBox.addView(ui.hint(
            "课表识别交给外面的 AI 了：把课表截图或一段文字发给它，让它调 "
                + "replace_schedule（整表替换）或 add_course（一节一节加）写进来，"
                + "格式和下面手填的完全一样，写完这里立刻就能看到。"));
        aBox.addView(ui.ghost("让 AI 填课表（复制地址给它）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                BottomNav.to(ScheduleActivity.this, AccountActivity.class);
            }
        }), ui.lpTop(MATCH, WRAP, 10));

        // ---- 今天 ----
        root.addView(ui.sectionTitle("今天（" + todayDate.substring(5) + " " + DAY[todayDow] + "）"),
            ui.lp(MATCH, WRAP));
        LinearLayout tBox = ui.card();
        root.addView(tBox, ui.lpCard());

        // This listener only updates today's editor; watchGrid later replaces it with one that
        // also redraws the grid.
        cFollowWeek = ui.check("今天按周表（不单独安排）", true);
        cFollowWeek.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                applyFollowState();
            }
        });
        tBox.addView(cFollowWeek);

        eToday = ui.field("", 0);
        eToday.setMinLines(3);
        eToday.setTextSize(15);
        tBox.addView(eToday, ui.lpTop(MATCH, WRAP, 10));
        tBox.addView(ui.hint("取消勾选后，这里写什么今天就按什么算：\n"
            + "　· 调课 → 改成新的时间和课名\n"
            + "　· 停课/放假 → 全部清空，一行都不留\n"
            + "　· 加课 → 直接加一行"), ui.lpTop(MATCH, WRAP, 8));

        // ---- 周表 ----
        root.addView(ui.sectionTitle("常规周表"), ui.lpTop(MATCH, WRAP, 22));
        for (int d = 1; d <= 7; d++) {
            LinearLayout box = ui.card();
            root.addView(box, ui.lpCard());
            // Today's day name is drawn in the primary color so it stands out among the seven
            // cards.
            box.addView(ui.tv(DAY[d], 15, d == todayDow ? th.primary : ui.ink()));
            eWeek[d] = ui.field("", 0);
            eWeek[d].setMinLines(2);
            eWeek[d].setTextSize(15);
            box.addView(eWeek[d], ui.lpTop(MATCH, WRAP, 8));
        }

        // ---- 节次时间 ----
        root.addView(ui.sectionTitle("节次时间"), ui.lpTop(MATCH, WRAP, 24));
        LinearLayout pBox = ui.card();
        root.addView(pBox, ui.lpCard());
        pBox.addView(ui.hint("第几节课从几点到几点，一行一节，写成「1 08:00-08:45」（序号可以省）。"
            + "上面的网格按这个画；改完点最下面的「保存课表」。"));
        ePeriods = ui.field("", 0);
        ePeriods.setMinLines(4);
        ePeriods.setTextSize(15);
        ePeriods.setTypeface(Typeface.MONOSPACE);
        pBox.addView(ePeriods, ui.lpTop(MATCH, WRAP, 10));
        pBox.addView(ui.plain("恢复默认（45 分钟一节 + 10 分钟课间）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Restoring the defaults only changes the editor; nothing is stored until save
                // runs.
                ePeriods.setText(Periods.DEFAULT);
            }
        }), ui.lpTop(MATCH, WRAP, 8));
        pBox.addView(ui.hint("外面的 AI 也能改这个：MCP 的 set_settings 里传 periods。"),
            ui.lpTop(MATCH, WRAP, 8));

        root.addView(ui.primary("保存课表", new View.OnClickListener() {
            @Override public void onClick(View v) {
                save();
            }
        }), ui.lpTop(MATCH, ui.dp(48), 24));

        root.addView(ui.plain("清空全部课表", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the editors are cleared, and the stored timetable stays until the user
                // saves. Re-checking follow copies today's now-empty week row into today's editor,
                // and the text watchers redraw the grid.
                for (int d = 1; d <= 7; d++) {
                    eWeek[d].setText("");
                }
                cFollowWeek.setChecked(true);
                applyFollowState();
                Toast.makeText(ScheduleActivity.this, "已清空，记得点保存", Toast.LENGTH_SHORT).show();
            }
        }), ui.lpTop(MATCH, ui.dp(48), 10));

        // load runs after every view exists, because it writes into the editors and the grid.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, scroll, BottomNav.tabOf(this))));
        load();
    }

    /**
     * Stored lines look like "3 14:00-15:40 Course", where the first token is the day. Lines with
     * no space, a non-integer day or a day outside 1 to 7 are skipped, and several lines for the
     * same day are joined with newlines in that day's editor.
     */
    private void load() {
        for (int i = 1; i <= 7; i++) {
            // Editors are emptied first because the loop below appends to their current text.
            eWeek[i].setText("");
        }
        String week = prefs.fixedSchedule();
        if (week != null) {
            for (String raw : week.split("\n")) {
                String line = raw.trim();
                if (line.length() == 0) {
                    continue;
                }
                int sp = line.indexOf(' ');
                if (sp <= 0) {
                    continue;
                }
                int d;
                try {
                    d = Integer.parseInt(line.substring(0, sp).trim());
                } catch (Throwable e) {
                    continue;
                }
                if (d < 1 || d > 7) {
                    continue;
                }
                String body = line.substring(sp + 1).trim();
                String old = eWeek[d].getText().toString();
                eWeek[d].setText(old.length() == 0 ? body : old + "\n" + body);
            }
        }

        String ptext = prefs.periods();
        // The editor shows Periods.DEFAULT when nothing is stored, but the grid receives the
        // stored text as it is, even when null or blank.
        if (ePeriods != null) {
            ePeriods.setText(ptext == null || ptext.trim().length() == 0
                ? Periods.DEFAULT : ptext);
        }
        grid.setPeriods(ptext);

        String ov = prefs.todayOverride(todayDate);
        // A blank override counts as none, so clearing it brings back the week row.
        boolean hasOv = ov != null && ov.trim().length() > 0;
        cFollowWeek.setChecked(!hasOv);
        // With no override, today's editor shows the week row just loaded for today.
        eToday.setText(hasOv ? ov.trim() : weekRow(todayDow));
        applyFollowState();

        // The watchers are attached only after all the setText calls above, so loading triggers no
        // per-field redraw; one explicit refreshGrid follows instead.
        watchGrid();
        refreshGrid();
    }

    private String weekRow(int d) {
        // The null check covers calls made before the day editors are built; the result is
        // trimmed.
        return eWeek[d] == null ? "" : eWeek[d].getText().toString().trim();
    }

    /**
     * When following the week table, today's editor is overwritten with today's week row, disabled
     * and dimmed. Unchecking leaves that copied text in place as the editable starting point.
     */
    private void applyFollowState() {
        boolean follow = cFollowWeek.isChecked();
        if (follow) {
            eToday.setText(weekRow(todayDow));
        }
        eToday.setEnabled(!follow);
        eToday.setAlpha(follow ? 0.55f : 1.0f);
    }

    /**
     * Lines are written day by day in Monday-to-Sunday order, and blank lines are dropped. If
     * period normalization throws, its message is shown and nothing is stored.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (int d = 1; d <= 7; d++) {
            for (String raw : eWeek[d].getText().toString().split("\n")) {
                String ln = raw.trim();
                if (ln.length() > 0) {
                    sb.append(d).append(' ').append(ln).append('\n');
                }
            }
        }
        // The trim removes the trailing newline; with no courses the stored timetable is an empty
        // string.
        String week = sb.toString().trim();

        String norm;
        try {
            norm = Periods.normalize(ePeriods.getText().toString());
        } catch (Throwable e) {
            Toast.makeText(this, "节次时间有问题：" + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        prefs.setPeriods(norm);
        // Wake, offline and free times are passed back unchanged, so only the timetable text is
        // replaced.
        prefs.setSchedule(prefs.wakeTime(), prefs.offlineTime(), prefs.freeTime(), week);
        if (cFollowWeek.isChecked()) {
            // An empty override is what load treats as "follow the week table".
            prefs.setTodayOverride(todayDate, "");
        } else {
            // 全部清空 = 停课/放假：存一行不成课的「停课」，空白会被当成按周表
            String ov = eToday.getText().toString().trim();
            prefs.setTodayOverride(todayDate, ov.length() == 0 ? "停课" : ov);
        }

        // The sync runs only after the periods, the timetable and the override are all written.
        CourseSync.sync(prefs, todayDate);

        Toast.makeText(this, "课表已保存", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Uses the same "day body" format as save, but unsaved editor text is used, and today's row
     * comes from today's editor when follow is unchecked.
     */
    private String previewWeekly() {
        StringBuilder sb = new StringBuilder();
        for (int d = 1; d <= 7; d++) {
            String src = d == todayDow && !cFollowWeek.isChecked()
                ? eToday.getText().toString() : eWeek[d].getText().toString();
            for (String raw : src.split("\n")) {
                String ln = raw.trim();
                if (ln.length() > 0) {
                    sb.append(d).append(' ').append(ln).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private void refreshGrid() {
        if (grid == null) {
            return;
        }
        // A week of 0 or less means no usable term start, and the label then says all courses are
        // shown.
        int week = effectiveWeek();
        List<WeekGridView.Item> items = WeekGridView.parse(previewWeekly(), week);
        if (weekLabel != null) {
            // The date range is appended only when Weeks returns a non-empty string.
            String range = Weeks.rangeOfWeek(prefs.termStart(), week);
            weekLabel.setText(week > 0
                ? "第 " + week + " 周" + (range.length() > 0 ? "　" + range : "")
                : "显示全部（未设开学日期）");
        }
        grid.setItems(items);
        int cur = Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
        // The grid marks the current week only when the shown week is positive and equals the week
        // computed for the current time.
        grid.setWeekStart(Weeks.mondayOf(prefs.termStart(), week), week > 0 && week == cur);

        if (gridHint == null) {
            return;
        }
        // The count is the number of items parse kept for the shown week.
        gridHint.setText(items.isEmpty()
            ? "还没有课。下面按天填，或者让外面的 AI 通过接口写进来。"
            : "本周共 " + items.size() + " 处安排已画在图上（每块都标了时间段）；"
                + "改下面的文字，图会实时跟着变");
    }

    /** 下面的文字一改，网格就跟着刷新 */
    private void watchGrid() {
        // Only afterTextChanged does work, so the grid redraws once per completed edit.
        TextWatcher w = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }

            @Override public void afterTextChanged(Editable s) {
                refreshGrid();
            }
        };
        for (int d = 1; d <= 7; d++) {
            if (eWeek[d] != null) {
                eWeek[d].addTextChangedListener(w);
            }
        }
        if (eToday != null) {
            eToday.addTextChangedListener(w);
        }
        if (cFollowWeek != null) {
            // Replaces the listener set in onCreate so that toggling follow also redraws the grid.
            cFollowWeek.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    applyFollowState();
                    refreshGrid();
                }
            });
        }
    }

    /** 网格当前显示的周：临时覆盖优先，其次按开学日自动算 */
    private int effectiveWeek() {
        // Any positive stored override wins; 0 or a negative value means the week is computed
        // automatically.
        int o = prefs.weekOverride();
        if (o > 0) {
            return o;
        }
        return Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
    }

    /**
     * The result is clamped to weeks 1 to 30, and when no week is known the step starts from week
     * 1. With no term start, stepping -1 gives max(1, 0) = 1 and stepping +1 gives 2; from week
     * 30, +1 stays at 30.
     */
    private void stepWeek(int delta) {
        int cur = effectiveWeek();
        if (cur <= 0) {
            cur = Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
        }
        int next = Math.max(1, Math.min(30, (cur <= 0 ? 1 : cur) + delta));
        prefs.setWeekOverride(next);
        refreshGrid();
    }

    @Override public void onBackPressed() {
        // Screens opened as a drill-down close normally; a top-level tab asks for exit
        // confirmation instead.
        if (BottomNav.isDrill(this)) {
            super.onBackPressed();
        } else {
            BottomNav.confirmExit(this);
        }
    }
}
