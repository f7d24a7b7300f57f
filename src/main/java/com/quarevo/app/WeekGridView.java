/*
 * Draws one week's timetable: a header of weekday names and dates, a left column of period numbers
 * with start and end labels, dashed grid lines, and a rounded coloured block for each course. Each
 * block sits in its weekday column and spans the rows its start and end minutes fall in. parse
 * turns "day HH:MM-HH:MM name[@weeks]" lines into Items, using Weeks to filter by week, and
 * setItems hands them to the view. setPeriods replaces the rows and setWeekStart replaces the
 * column dates. The Paint objects are shared fields reused for drawing and measuring, so each
 * measuring step sets tBlock's text size again first.
 */
package com.quarevo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 周课表网格:课程块按起止时间落在对应的列与行区间,
 * 块内文字用 StaticLayout 按列宽换行,并裁切在块内。
 */
public class WeekGridView extends View {

    /**
     * Screen density cached in init; dp() multiplies by it, so every size below is in pixels.
     */
    private float density;
    private float gutter;   // 左侧时间列宽
    private float headerH;  // 顶部星期列头高
    /**
     * Height of one period row in pixels; onMeasure and onDraw both multiply it by the row index
     * or count.
     */
    private float rowH;

    // 时间网格:默认节次时间,可由 setPeriods 修改
    private List<Periods.Row> rows = Periods.parse(Periods.DEFAULT);
    /**
     * The view's own list: setItems clears it and copies the caller's elements in, so later
     * changes to the caller's list are not seen.
     */
    private final List<Item> items = new ArrayList<>();

    /**
     * ARGB colours: primary tints today's column and header, ink and sub colour text, lineC the
     * dashes, cardC the background.
     */
    private int primary = 0xFF2F6FED, ink = 0xFF141414, sub = 0xFF8A8A8A;
    private int lineC = 0xFFE6E6E6, cardC = 0xFFFFFFFF;
    // 今天是周几(1..7)
    private int todayDow = 0;
    /**
     * When false, isTodayCol is false for every column and onDraw skips the today tint.
     */
    private boolean hlToday = true;
    /**
     * Indexed 1..7 like DAY; slot 0 is never written or drawn.
     */
    private String[] dayDate = new String[8];

    private final Paint pFill  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLine  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pDash  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tBig   = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tSmall = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tBlock = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tTime  = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Slot 0 is empty so day numbers 1..7 index the array directly.
     */
    private static final String[] DAY = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    /**
     * Set again at the start of each onDraw from the current width, so it is only valid during and
     * after a draw.
     */
    private float cellW;

    public WeekGridView(Context c) { super(c); init(); }
    public WeekGridView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        gutter = dp(40);
        headerH = dp(42);
        rowH = dp(42);
        // 列头日期:本周周一~周日
        Calendar cal = Calendar.getInstance();
        // Calendar counts Sunday=1..Saturday=7; the next line shifts it to Monday=1..Sunday=7,
        // e.g. Sunday 1 → 0 → 7, Wednesday 4 → 3.
        int dow = cal.get(Calendar.DAY_OF_WEEK); // 周日=1..周六=7
        todayDow = (dow - 1); if (todayDow == 0) todayDow = 7; // 1..7
        SimpleDateFormat f = new SimpleDateFormat("MM-dd", Locale.US);
        for (int i = 1; i <= 7; i++) {
            Calendar c = (Calendar) cal.clone();
            // Offset i - todayDow days from today: on a Wednesday (3) column 1 goes back 2 days to
            // Monday and column 7 forward 4 to Sunday.
            c.add(Calendar.DAY_OF_YEAR, i - todayDow);
            dayDate[i] = f.format(c.getTime());
        }
    }

    private float dp(float v) { return v * density; }

    /** 本周周一日期(让列头按真实日期),<=0 时保留当前日期 */
    public void setWeekStart(long mondayMs, boolean highlightToday) {
        // Each later column adds 24h to noon of the given Monday, so a 23- or 25-hour day on the
        // way keeps each column on its own date. todayDow still comes from the device clock in init.
        if (mondayMs > 0) {
            // Formats in the device's default time zone, like init.
            SimpleDateFormat f = new SimpleDateFormat("MM-dd", Locale.US);
            for (int i = 1; i <= 7; i++)
                dayDate[i] = f.format(new Date(mondayMs + 12 * 3600000L + (i - 1) * 86400000L));
        }
        hlToday = highlightToday;
        invalidate();
    }

    private boolean isTodayCol(int day) { return hlToday && day == todayDow; }

    public void setColors(int primary, int ink, int sub, int line, int card) {
        this.primary = primary; this.ink = ink; this.sub = sub;
        this.lineC = line; this.cardC = card; invalidate();
    }

    /**
     * A null list just empties the grid.
     */
    public void setItems(List<Item> list) {
        items.clear();
        if (list != null) items.addAll(list);
        requestLayout();
        invalidate();
    }

    public boolean isEmpty() { return items.isEmpty(); }

    /** 设置时间网格(课表格式解析出的 idx/起止),解析失败/空时不改动 */
    public void setPeriods(String text) {
        // A null or empty result keeps the current rows, so bad text never leaves the grid with
        // zero rows.
        List<Periods.Row> p = Periods.parse(text);
        if (p != null && !p.isEmpty()) {
            rows = p;
            requestLayout();
            invalidate();
        }
    }

    /** 网格节数 */
    public int rowCount() { return rows.size(); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Height is header plus every row plus 2dp; width is the spec size whatever its mode.
        // Example at density 2 with 12 rows: 84 + 84×12 + 4 = 1096 px.
        int h = (int) (headerH + rowH * rows.size() + dp(2));
        setMeasuredDimension(w, h);
    }

    // 找时间 s 所在的行索引。
    // 先找包含 s 的行;没有则取第一个起始晚于 s 的行(isEnd=true 时取其前一行,用于课程结束时间);
    // 仍没有则取最后一行。
    private int rowOf(int s, boolean isEnd) {
        // Example with rows 480–525 and 535–580: s=530 lies in the gap, so the second loop returns
        // row 1 for a start but row 0 for an end. A time after every row gives the last row; an
        // end before the first row gives max(0, -1) = 0.
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            Periods.Row r = rows.get(i);
            if (s >= r.start && s <= r.end) return i;
        }
        for (int i = 0; i < n; i++) {
            if (s < rows.get(i).start) return Math.max(0, isEnd ? i - 1 : i);
        }
        return Math.max(0, n - 1);
    }

    // 每门课程固定颜色(同名同色)
    private static final int[] PALETTE = new int[]{
            0xFF5B8DEF, 0xFF66BB6A, 0xFFEF6C6C, 0xFFFFB74D,
            0xFF9575CD, 0xFF4DB6AC, 0xFFF06292, 0xFF8D9AA8};
    public static int colorOfCourse(String name) {
        // Equal names get equal colours on every draw; a null name takes the first palette entry.
        int h = name == null ? 0 : name.hashCode();
        return PALETTE[Math.abs(h) % PALETTE.length];
    }

    @Override protected void onDraw(Canvas canvas) {
        final float w = getWidth(), h = getHeight();
        // Seven equal columns share the width left of the gutter.
        cellW = (w - gutter) / 7f;

        canvas.drawColor(cardC);

        // 今天所在列底色(从列头到底)
        if (hlToday && todayDow >= 1 && todayDow <= 7) {
            // Alpha 26 of 255 gives a faint tint of primary behind the whole column.
            pFill.setColor(withAlpha(primary, 26));
            canvas.drawRect(gutter + (todayDow - 1) * cellW, 0, gutter + todayDow * cellW, h, pFill);
        }

        // 列头:顶行周几 + 下方日期
        tBig.setColor(ink); tBig.setTextSize(dp(12)); tBig.setTextAlign(Paint.Align.CENTER);
        tSmall.setColor(sub); tSmall.setTextSize(dp(9)); tSmall.setTextAlign(Paint.Align.CENTER);
        for (int i = 1; i <= 7; i++) {
            // Horizontal centre of column i, used for both the weekday name and the date.
            float cx = gutter + (i - 0.5f) * cellW;
            tBig.setColor(isTodayCol(i) ? primary : ink);
            tBig.setFakeBoldText(isTodayCol(i));
            canvas.drawText(DAY[i], cx, dp(16), tBig);
            tSmall.setColor(isTodayCol(i) ? primary : sub);
            canvas.drawText(dayDate[i], cx, dp(30), tSmall);
        }
        tBig.setFakeBoldText(false);

        // 左侧时间列:节次序号 + 起止时间
        tSmall.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < rows.size(); i++) {
            // Top of row i; the index, start label and end label sit at fixed dp offsets below it.
            float cy = headerH + i * rowH;
            Periods.Row r = rows.get(i);
            tBig.setColor(ink); tBig.setTextSize(dp(11));
            canvas.drawText(String.valueOf(r.idx), gutter / 2f, cy + dp(15), tBig);
            tSmall.setColor(sub); tSmall.setTextSize(dp(8));
            canvas.drawText(r.startLabel, gutter / 2f, cy + dp(26), tSmall);
            tSmall.setColor(withAlpha(sub, 170)); tSmall.setTextSize(dp(8));
            canvas.drawText(r.endLabel, gutter / 2f, cy + dp(36), tSmall);
        }

        // 网格虚线
        pDash.setStyle(Paint.Style.STROKE);
        pDash.setStrokeWidth(dp(0.8f));
        pDash.setColor(lineC);
        pDash.setPathEffect(new DashPathEffect(new float[]{dp(3), dp(3)}, 0));
        // Draws rows.size()+1 lines, so both the top of the first row and the bottom of the last
        // are included.
        for (int r = 0; r <= rows.size(); r++) {
            float y = headerH + r * rowH;
            Path p = new Path(); p.moveTo(gutter, y); p.lineTo(w, y);
            canvas.drawPath(p, pDash);
        }
        // Lines at each column's right edge only; the gutter border at x = gutter gets no vertical
        // line.
        for (int i = 1; i <= 7; i++) {
            float x = gutter + i * cellW;
            Path p = new Path(); p.moveTo(x, headerH); p.lineTo(x, h);
            canvas.drawPath(p, pDash);
        }

        tBlock.setTextSize(dp(10));
        tBlock.setColor(0xFFFFFFFF);
        tBlock.setTextAlign(Paint.Align.LEFT);

        // 按课的起止时间算所在列与行区间
        for (int ii = 0; ii < items.size(); ii++) {
            Item it = items.get(ii);
            // Items with a day outside 1..7 are not drawn at all.
            if (it.day < 1 || it.day > 7) continue;
            int r0 = rowOf(it.start, false);
            int r1 = rowOf(it.end, true);
            // Both times can fall in one gap, e.g. 530 and 532 give r0=1, r1=0; clamping keeps the
            // block one row tall instead of inverted.
            if (r1 < r0) r1 = r0;
            float left = gutter + (it.day - 1) * cellW + dp(2);
            float right = gutter + it.day * cellW - dp(2);
            float top = headerH + r0 * rowH + dp(2);
            float bottom = headerH + (r1 + 1) * rowH - dp(2);
            RectF cell = new RectF(left, top, right, bottom);
            final int fillC = colorOfCourse(it.name);
            pFill.setColor(fillC);
            canvas.drawRoundRect(cell, dp(5), dp(5), pFill);
            // 按底色深浅自适应墨水:浅色底用深字、深色底用白字
            useBlockInk(fillC);
            float padX = dp(3), padY = dp(2);
            float innerW = cell.width() - 2 * padX;
            float innerH = cell.height() - 2 * padY;
            // The coloured block is still drawn; only the text is skipped when the inside is under
            // 5dp.
            if (innerW < dp(5) || innerH < dp(5)) continue;

            StaticLayout sl = blockLayout(it, innerW, innerH, true);
            // 文字块在格内垂直居中
            float bh = sl.getHeight();
            // Centres the laid-out text, but never starts it higher than padY below the block top.
            float ty = cell.top + Math.max(padY, (cell.height() - bh) / 2f);
            canvas.save();
            // Clipping to the block keeps long or ellipsized text from painting over neighbouring
            // blocks.
            canvas.clipRect(cell);              // 内容不越出本课格子
            canvas.translate(cell.left + padX, ty);
            sl.draw(canvas);
            canvas.restore();
        }
    }

    // blockInk:按卡片底色自适应的主墨水;blockInkSoft:附注/时间用的半透明墨水
    private int blockInk = 0xFFFFFFFF, blockInkSoft = 0xCCFFFFFF;

    /** 白字与深字中,对卡片底色对比度更高的一方作为块内墨水 */
    private void useBlockInk(int fill) {
        // Theme.contrast is called for both candidates; ties go to white.
        int white = 0xFFFFFFFF, dark = 0xFF1A1D22;
        double l = Theme.contrast(white, fill), dk = Theme.contrast(dark, fill);
        blockInk = (l >= dk) ? white : dark;
        // Soft ink keeps the chosen RGB and sets alpha to 0xCC, about 80% opacity.
        blockInkSoft = (blockInk & 0x00FFFFFF) | 0xCC000000;
        tBlock.setColor(blockInk);
    }

    /** 在 (innerW×innerH) 框内排版课名,放得下时附带括号内附注与上课时间;
     *  行数不够时依次丢弃上课时间、附注 */
    private StaticLayout blockLayout(Item it, float innerW, float innerH, boolean allowRich) {
        // Example at density 2 with innerW 40: 40/4 = 10 is below the 12.4 minimum, so tsz = 12.4,
        // lineH = ceil(13.89) = 14, and innerH 80 allows 5 lines.
        float tsz = blockFontSize(innerW);
        tBlock.setTextSize(tsz);
        int lineH = Math.max(1, (int) Math.ceil(tsz * 1.12f));
        int maxLines = Math.max(1, (int) (innerH / lineH));

        // 课名按第一个括号拆成主名 + 括号内附注;无括号则只显示主名
        String full = it.name == null ? "" : it.name.trim();
        String main = full, note = "";
        // Full-width parenthesis is looked for first. lp > 0 needs text before it, so "高等数学（实验）"
        // gives main "高等数学" and note "实验", while a leading parenthesis keeps the whole name as
        // main.
        int lp = full.indexOf('（');
        if (lp < 0) lp = full.indexOf('(');
        if (lp > 0) {
            // Uses the later closing bracket of either width; if none follows lp, the rest of the
            // string becomes the note.
            int rp = Math.max(full.lastIndexOf('）'), full.lastIndexOf(')'));
            note = ((rp > lp) ? full.substring(lp + 1, rp) : full.substring(lp + 1)).trim();
            main = full.substring(0, lp).trim();
        }
        if (main.length() == 0) { main = full; note = ""; }
        String timeStr = allowRich ? Periods.hhmm(it.start) + "–" + Periods.hhmm(it.end) : null;
        // 附注与时间用较小字号,依次尝试三档,取第一档放得下的
        float subSize = 0f;
        if (note.length() > 0 || timeStr != null) {
            // 80%, 72%, then 64% of the title size. If none lets both note and time fit the width,
            // subSize stays 0.
            float[] sizes = {tsz * 0.8f, tsz * 0.72f, tsz * 0.64f};
            for (float ts : sizes) {
                // Copying tBlock first means the note and time are measured with the same typeface
                // and flags, only smaller.
                tTime.set(tBlock); tTime.setTextSize(ts);
                boolean fitN = note.length() == 0 || tTime.measureText(note) <= innerW;
                boolean fitT = timeStr == null || tTime.measureText(timeStr) <= innerW;
                if (fitN && fitT) { subSize = ts; break; }
            }
        }
        // Note and time are dropped together when neither fits on one line at the smallest size.
        if (subSize <= 0f) { note = ""; timeStr = null; }   // 太窄实在塞不下就整行均丢
        // Balancing runs before counting lines so the count includes any inserted line break.
        main = balanceTitle(main, tsz, innerW);

        int needLines = linesOf(main, tsz, innerW) + (note.length() > 0 ? 1 : 0) + (timeStr != null ? 1 : 0);
        // Drops the time first, then the note; the main name is never removed. If it alone exceeds
        // maxLines, the layout's end ellipsis cuts it.
        while (needLines > maxLines) {
            if (timeStr != null) timeStr = null;
            else if (note.length() > 0) note = "";
            else break;
            needLines = linesOf(main, tsz, innerW) + (note.length() > 0 ? 1 : 0) + (timeStr != null ? 1 : 0);
        }
        // 附注 + 时间合成一个次级块(主名后紧接换行,小字号淡色);无次级项则省略
        String subText = (note.length() > 0 ? note : "") + (timeStr != null ? (note.length() > 0 ? "\n" : "") + timeStr : "");
        CharSequence text;
        if (subText.length() > 0) {
            SpannableString span = new SpannableString(main + "\n" + subText);
            // n0 is the first char after the main name's newline and n1 the end of the note; with
            // no note the two are equal and the note spans cover nothing.
            int n0 = main.length() + 1, n1 = n0 + note.length();
            // AbsoluteSizeSpan(int) is in pixels, matching subSize; the cast truncates.
            span.setSpan(new AbsoluteSizeSpan((int) subSize), n0, n1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(blockInkSoft), n0, n1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (timeStr != null) {                      // 时间同小字号淡色,在附注之下
                int t1 = span.length(), t0 = t1 - timeStr.length();
                span.setSpan(new AbsoluteSizeSpan((int) subSize), t0, t1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(blockInkSoft), t0, t1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text = span;
        } else {
            text = main;
        }
        // Centred lines, capped at maxLines with an ellipsis on the last; width is at least 1 px
        // so a tiny block cannot produce a zero-width layout.
        return StaticLayout.Builder.obtain(text, 0, text.length(),
                        tBlock, Math.max(1, (int) innerW))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    /** 课名平衡折行:按列宽折行后若最后一行只剩一个字,
     *  就在末尾两个字前插入手动换行,避免孤字行 */
    private String balanceTitle(String main, float tsz, float innerW) {
        // Names under 4 chars, or already containing a manual break, are returned unchanged.
        if (main == null || main.length() < 4 || main.indexOf('\n') >= 0) return main;
        tBlock.setTextSize(tsz);
        StaticLayout b = StaticLayout.Builder.obtain(main, 0, main.length(), tBlock,
                        Math.max(1, (int) innerW))
                .setIncludePad(false).setLineSpacing(0f, 1f).build();
        int bl = b.getLineCount();
        if (bl < 2) return main;
        // Characters on the last wrapped line. Example: "计算机网络原理" wrapping 3+3+1 leaves 1, so it
        // becomes "计算机网络\n原理".
        int lastPiece = main.length() - b.getLineStart(bl - 1);
        if (lastPiece != 1) return main;                       // 只收拾“只剩一个字”这一种
        return main.substring(0, main.length() - 2) + "\n" + main.substring(main.length() - 2);
    }

    /** 主名字号:列宽的 1/4,限制在 6.2dp~10.5dp */
    private float blockFontSize(float innerW) {
        // A quarter of the inside width, clamped to between 6.2dp and 10.5dp.
        float ts = innerW / 4.0f;
        float max = dp(10.5f), min = dp(6.2f);
        return ts > max ? max : (ts < min ? min : ts);
    }

    /**
     * Same builder settings as balanceTitle, so both agree on how the name wraps at this width.
     */
    private int linesOf(String main, float tsz, float innerW) {
        if (main == null || main.length() == 0) return 0;
        tBlock.setTextSize(tsz);
        StaticLayout sl = StaticLayout.Builder.obtain(main, 0, main.length(),
                        tBlock, Math.max(1, (int) innerW))
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .build();
        return sl.getLineCount();
    }

    /**
     * Replaces only the alpha byte, keeping the RGB of the given colour.
     */
    private static int withAlpha(int rgb, int a) { return (rgb & 0x00FFFFFF) | (a << 24); }

    /** 课程块:day 为星期(1..7),start/end 为当日分钟数,weeks 为上课周描述 */
    public static class Item {
        /**
         * start and end are minutes since midnight; weeks is filled in by parse with the line's
         * "@" spec.
         */
        public int day, start, end; public String name = "", weeks = "";
        public Item(int d, int s, int e, String n) { day = d; start = s; end = e; name = n; }
    }

    /**
     * 解析课表文本,每行格式:「星期(1..7) HH:MM-HH:MM 课名[@周数]」,字段用空格分隔。
     * targetWeek>0 只保留覆盖该周的课;<=0 不过滤(全量)。
     */
    public static List<Item> parse(String text, int targetWeek) {
        // Example: "3 08:00-09:40 高等数学@1-8" gives weeks "1-8", day 3, start 480, end 580, name
        // "高等数学". Lines failing any check are skipped, not reported.
        List<Item> out = new ArrayList<Item>();
        if (text == null) return out;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.length() == 0) continue;
            String weeks = Weeks.weeksOf(line);          // 本行的上课周,如 "1-8,10"
            String body = Weeks.stripWeeks(line);       // 去掉 @周数 后的主行
            if (!Weeks.matches(weeks, targetWeek)) continue;
            int sep = body.indexOf(' ');
            // A line with no space, or starting with one, has no day field.
            if (sep <= 0) continue;
            int d;
            try {
                d = Integer.parseInt(body.substring(0, sep).trim());
                if (d < 1 || d > 7) continue;
            } catch (Throwable ex) { continue; }
            String after = body.substring(sep + 1).trim();
            int nx = after.indexOf(' ');
            String tm = (nx > 0 ? after.substring(0, nx) : after).trim();   // HH:MM-HH:MM
            // With nothing after the time the course name is empty.
            String name = nx > 0 ? after.substring(nx + 1).trim() : "";         // 课名
            int dash = tm.indexOf('-');
            if (dash <= 0) continue;
            int s = hhmm(tm.substring(0, dash));
            int e = hhmm(tm.substring(dash + 1));
            // End must be strictly after start; hours and minutes are not range-checked.
            if (s < 0 || e <= s) continue;
            Item it = new Item(d, s, e, name);
            it.weeks = weeks;
            out.add(it);
        }
        return out;
    }

    // HH:MM → 当日分钟数(解析失败 -1)
    private static int hhmm(String t) {
        // "8:05" → 485. No range check: "7:75" gives 495.
        int c = t.indexOf(':');
        if (c <= 0) return -1;
        try {
            return Integer.parseInt(t.substring(0, c).trim()) * 60
                    + Integer.parseInt(t.substring(c + 1).trim());
        } catch (Throwable ex) { return -1; }
    }

    /** 不过滤周 */
    public static List<Item> parse(String text) { return parse(text, 0); }
}
