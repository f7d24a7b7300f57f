/*
 * Shows a full-screen dimmed overlay card at intervals asking what the user was doing. The card
 * has an editable start–end time range, quick-fill tags and a free-text field, and saves the
 * answer into today's moments. due() decides from Prefs timestamps, the snooze time, screen state
 * and the night window whether to ask. ask() posts show() to the main looper, show() builds the
 * views, stamps momentAskedAt and attaches them through the WindowManager, and hide() detaches
 * them. The static wm, root and showing fields track the one live card, so show() refuses to build
 * a second while root is set.
 */
package com.quarevo.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * “猫耳时间”模式：每隔一段时间浮一张小卡片问一句——在做什么。开始/结束时间可调
 * （弹时晚了也能改到真实时段）；下面有常见学习/生活标签可一键填入，也可以自己写一句……
 * 点「记下」写进今日记录。
 */
public class AskOverlay {

    /**
     * Set on every show() and reused by hide() to detach root; root is the attached dim container,
     * or null when no card is on screen.
     */
    private static WindowManager wm;
    private static View root;
    /**
     * Volatile because isShowing(), due() and ask() may read it from other threads while show()
     * and hide() write it.
     */
    private static volatile boolean showing = false;

    /**
     * Nine labels, which show() lays out three per row; clicking one appends its text to the input
     * field.
     */
    private static final String[] CHIPS = {"学习","上课","看书/笔记","休息","吃饭","运动","路上","分心刷手机","睡觉"};

    public static boolean isShowing() { return showing; }

    /** 现在该不该问（总开关+问句开关+间隔+没在弹+没在静默/夜里/息屏）。 */
    public static boolean due(Context ctx, Prefs p, long now) {
        // Both the master switch and the ask switch must be on.
        if (!p.momentOn() || !p.momentAsk()) return false;
        if (showing) return false;
        // momentSnooze is an absolute time in milliseconds; until it passes, nothing is asked.
        if (now < p.momentSnooze()) return false;
        // The interval is in minutes with a floor of 10, e.g. momentEvery 5 gives 600,000 ms and
        // 30 gives 1,800,000 ms.
        long everyMs = Math.max(10, p.momentEvery()) * 60_000L;
        // Counts from the last ask, or from momentAt before any ask has happened; skip resets
        // momentAt.
        long last = p.momentAskedAt() > 0 ? p.momentAskedAt() : p.momentAt();
        // A snooze set after the last ask ("10 分钟后再问") asks again as soon as it ends.
        if (now - last < everyMs && p.momentSnooze() <= last) return false;
        if (!Usage.screenOn(ctx)) return false;           // 你不在屏幕前就不打扰
        // Any exception from the night check is ignored and treated as not night.
        try { if (GuardService.inNight(p, GuardService.minutesOfDay(now))) return false; } catch (Throwable ignore) {}
        return true;
    }

    /**
     * Returns early if a card is already up; otherwise defers to the main thread, where views must
     * be built. reason ends up in the footer.
     */
    public static void ask(final Context ctx, final String reason) {
        if (showing) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { show(ctx, reason); }
        });
    }

    private static void show(final Context ctx, String reason) {
        // Checked again on the main thread because two posts can be queued before either has
        // attached its card.
        if (root != null) return;
        // Without overlay permission nothing is shown and momentAskedAt is left alone, so due()
        // can keep returning true.
        if (!Settings.canDrawOverlays(ctx)) return;
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        final Prefs fp = new Prefs(ctx);
        final Ui ui = new Ui(ctx);
        long now = System.currentTimeMillis();

        // 开始/结束时间默认：上次回答（或上次问）那刻 → 现在
        long start = fp.momentAnsweredAt();
        // Default start: last answer, else last ask, else momentAt. A missing or future value
        // falls back to one interval before now, e.g. every 30 gives now minus 30 minutes.
        if (start <= 0) start = fp.momentAskedAt();
        if (start <= 0) start = fp.momentAt();
        if (start <= 0 || start >= now) start = now - Math.max(10, fp.momentEvery()) * 60_000L;
        final long fStart = start;
        // Stamped before the views are built, so due() restarts its interval even if attaching the
        // card fails below.
        fp.setMomentAskedAt(now);

        FrameLayout dim = new FrameLayout(ctx);
        dim.setBackgroundColor(ui.th.scrim());

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(ui.cardColor()); cb.setCornerRadius(ui.dp(22));
        card.setBackground(cb);
        int pad = ui.dp(20);
        card.setPadding(pad, pad, pad, pad);

        // 标题 + 时间段（可改）
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(ctx);
        title.setText("这段时间在做什么？");
        title.setTextSize(20); title.setTextColor(ui.ink());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Weight 1 lets the title take the width left over by the two fixed-width time fields.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The fields hold only HH:mm; the date is worked out again when 记下 is pressed.
        final EditText eStart = timeField(ctx, ui, fmt(fStart));
        final EditText eEnd = timeField(ctx, ui, fmt(now));
        head.addView(eStart);
        TextView dash = new TextView(ctx); dash.setText("–"); dash.setTextSize(16);
        dash.setTextColor(ui.sub()); dash.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        head.addView(dash); head.addView(eEnd);
        card.addView(head);

        TextView hint = new TextView(ctx);
        hint.setText("上面那段时间可以改（弹晚了/想补记别的时段都行）");
        hint.setTextSize(12); hint.setTextColor(ui.sub());
        LinearLayout.LayoutParams lpH = new LinearLayout.LayoutParams(-1, -2);
        lpH.topMargin = ui.dp(6); card.addView(hint, lpH);

        // 上下文（可选）：当前计划块和最近两小时用得最多的应用
        StringBuilder ctxSb = new StringBuilder();
        // planLine and appLine both return an empty string on any failure, so the context line is
        // left out when neither has text.
        String plan = planLine(ctx, fp);
        if (plan.length() > 0) ctxSb.append("计划里：").append(plan);
        String actv = appLine(ctx);
        // The separator is added only when plan text is already present.
        if (actv.length() > 0) ctxSb.append(ctxSb.length() > 0 ? "　·　" : "").append("手机记录：").append(actv);
        if (ctxSb.length() > 0) {
            TextView ctxT = new TextView(ctx); ctxT.setText(ctxSb.toString());
            ctxT.setTextSize(13); ctxT.setTextColor(ui.sub());
            LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(-1, -2);
            lpC.topMargin = ui.dp(8); card.addView(ctxT, lpC);
        }

        // 标签
        final List<Button> chips = new ArrayList<>();
        LinearLayout grid = new LinearLayout(ctx); grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < CHIPS.length; i++) {
            // A new row starts at i = 0, 3 and 6, giving three rows of three; row is never null
            // here because i = 0 creates it.
            if (i % 3 == 0) {
                row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(-1, -2);
                lpR.topMargin = ui.dp(10); grid.addView(row, lpR);
            }
            final Button chip = chip(ctx, ui, CHIPS[i]);
            // Width 0 with weight 1 splits each row evenly among its chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(40), 1);
            lp.rightMargin = ui.dp(8); row.addView(chip, lp); chips.add(chip);
        }
        card.addView(grid);

        // 输入
        final EditText input = new EditText(ctx);
        input.setHint("也可以自己写一句（选上面的标签就不用写）");
        input.setTextSize(15); input.setTextColor(ui.ink()); input.setHintTextColor(ui.sub());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackground(Ui.round(ui.field(), ui.dp(12)));
        input.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        input.setSingleLine(false); input.setMinLines(1);
        LinearLayout.LayoutParams lpI = new LinearLayout.LayoutParams(-1, -2);
        lpI.topMargin = ui.dp(12); card.addView(input, lpI);

        // 选中标签 → 填入输入框（追加）
        for (int i = 0; i < chips.size(); i++) {
            final Button chipBtn = chips.get(i);
            chipBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Appends the label unless the text already contains it, e.g. 学习 then 休息 gives "学习
                // 休息", and clicking 学习 again leaves the text as it is.
                String cur = input.getText().toString().trim();
                if (cur.length() == 0) input.setText(chipBtn.getText().toString());
                else if (!cur.contains(chipBtn.getText().toString())) input.setText(cur + " " + chipBtn.getText());
                input.setSelection(input.getText().length());
                // Only the chip clicked last is highlighted, even when several labels are in the
                // text.
                for (int j = 0; j < chips.size(); j++) {
                    Button b = chips.get(j);
                    b.setBackground(Ui.round(j == chips.indexOf(chipBtn) ? ui.primary() : ui.field(), ui.dp(12)));
                    b.setTextColor(j == chips.indexOf(chipBtn) ? Color.WHITE : ui.ink());
                }
            }});
        }

        // 记下 / 稍后 / 跳过
        LinearLayout btns = new LinearLayout(ctx); btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(-1, -2);
        lpB.topMargin = ui.dp(16); card.addView(btns, lpB);

        Button ok = bigBtn(ctx, ui, "记下", ui.primary(), Color.WHITE);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // An empty text is stored as it is.
            String text = input.getText().toString().trim();
            // 用户在卡片上改过的时间段（容错）
            String date = Moments.today();
            // Both fields are read as times on today's date; a start after the end is read on the
            // default start's day when that is earlier (the last answer yesterday evening).
            long s = Moments.at(date, eStart.getText().toString());
            long e = Moments.at(date, eEnd.getText().toString());
            // Example: the default start is yesterday 22:30 and the end is 08:00 today. Read on
            // today's date the start is later than the end, so it is read again on yesterday's
            // date.
            if (e > 0 && s > e && !date.equals(Moments.ymd(fStart))) s = Moments.at(Moments.ymd(fStart), eStart.getText().toString());
            // The swap runs only when both values are positive and still reversed.
            if (e > 0 && s > 0 && e < s) { long t = s; s = e; e = t; }
            Moments.add(v.getContext(), "ask", text, s, e);
            hide();
        }});
        // Weights 1.2, 1 and 0.7 make 记下 the widest button and 跳过 the narrowest.
        btns.addView(ok, new LinearLayout.LayoutParams(0, ui.dp(48), 1.2f));

        Button snooze = bigBtn(ctx, ui, "10 分钟后再问", ui.field(), ui.ink());
        snooze.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // This only pushes momentSnooze. due() stays false for 10 minutes, then asks again
            // without waiting out the interval; momentAskedAt is untouched.
            fp.setMomentSnooze(System.currentTimeMillis() + 10 * 60_000L);
            hide();
        }});
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(0, ui.dp(48), 1);
        lpS.leftMargin = ui.dp(10); btns.addView(snooze, lpS);

        Button skip = bigBtn(ctx, ui, "跳过", ui.field(), ui.sub());
        skip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A skip is logged with empty text and no time range.
            Moments.add(v.getContext(), "skip", "");
            fp.setMomentAt(System.currentTimeMillis());     // 重新进入间隔计时
            hide();
        }});
        LinearLayout.LayoutParams lpK = new LinearLayout.LayoutParams(0, ui.dp(48), 0.7f);
        lpK.leftMargin = ui.dp(10); btns.addView(skip, lpK);

        TextView foot = new TextView(ctx);
        // reason is appended after a separator only when it is non-empty.
        foot.setText("「猫耳时间」每隔一阵问你一句" + (reason != null && reason.length() > 0 ? "　·　" + reason : ""));
        foot.setTextSize(12); foot.setTextColor(ui.sub()); foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpF = new LinearLayout.LayoutParams(-1, -2);
        lpF.topMargin = ui.dp(12); card.addView(foot, lpF);

        FrameLayout.LayoutParams lpCard = new FrameLayout.LayoutParams(-1, -2);
        lpCard.gravity = Gravity.CENTER;
        lpCard.leftMargin = ui.dp(18); lpCard.rightMargin = ui.dp(18);
        dim.addView(card, lpCard);

        // Only FLAG_LAYOUT_IN_SCREEN is set, so the window is focusable: the text fields can get
        // the keyboard, and the dim layer covers touches on apps behind it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                -1, -1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // root and showing are set only after addView succeeds; on any failure both are cleared,
        // so later asks can try again.
        try { wm.addView(dim, lp); root = dim; showing = true; Motion.pop(dim); }
        catch (Throwable t) { root = null; showing = false; }
    }

    private static String fmt(long ms) {
        // 24-hour time such as 14:05; Locale.US keeps the digits ASCII so Moments.at can read the
        // field back.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    private static String planLine(Context ctx, Prefs p) {
        try {
            Plan plan = Plan.fromJson(p.planJson(Moments.today()));
            // An index outside the block list, such as -1 when no block is current, gives an empty
            // string.
            int idx = plan.currentIndex();
            if (idx >= 0 && idx < plan.blocks.size()) {
                Plan.Block b = plan.blocks.get(idx);
                return b.title + "（" + b.start + "-" + b.end + "）";
            }
        } catch (Throwable ignore) {}
        return "";
    }

    private static String appLine(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            // Usage segments from the last two hours.
            List<Usage.Seg> tl = Usage.timeline(ctx, now - 2 * 3600_000L, now);
            // LinkedHashMap keeps first-seen order, and Collections.sort is stable, so apps with
            // equal totals stay in that order.
            java.util.Map<String, Long> agg = new java.util.LinkedHashMap<>();
            for (int i = 0; i < tl.size(); i++) {
                Usage.Seg s = tl.get(i);
                if (s.pkg.length() == 0) continue;
                Long a = agg.get(s.pkg);
                // Sums seconds per package and skips segments whose package name is empty.
                agg.put(s.pkg, (a == null ? 0L : a) + s.sec());
            }
            List<java.util.Map.Entry<String, Long>> order = new ArrayList<>(agg.entrySet());
            java.util.Collections.sort(order, new java.util.Comparator<java.util.Map.Entry<String, Long>>() {
                @Override public int compare(java.util.Map.Entry<String, Long> x, java.util.Map.Entry<String, Long> y) {
                    // Sorts by total seconds, largest first.
                    return y.getValue().compareTo(x.getValue());
                }
            });
            StringBuilder sb = new StringBuilder();
            // At most three apps, with minutes truncated, e.g. 359 s shows as 5 分.
            for (int i = 0; i < order.size() && i < 3; i++) {
                if (sb.length() > 0) sb.append("、");
                sb.append(Catalog.name(order.get(i).getKey())).append(" ")
                        .append(order.get(i).getValue() / 60).append(" 分");
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    private static EditText timeField(Context ctx, Ui ui, String text) {
        EditText t = new EditText(ctx);
        t.setText(text); t.setTextSize(15); t.setTextColor(ui.ink());
        // The datetime input type only changes the keyboard; any text can still be typed and is
        // parsed when 记下 is pressed.
        t.setGravity(Gravity.CENTER); t.setInputType(InputType.TYPE_CLASS_DATETIME);
        t.setBackground(Ui.round(ui.field(), ui.dp(10)));
        t.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        t.setLayoutParams(new LinearLayout.LayoutParams(ui.dp(66), -2));
        return t;
    }

    private static Button chip(Context ctx, Ui ui, String label) {
        Button b = new Button(ctx);
        b.setText(label); b.setTextSize(13); b.setAllCaps(false);
        b.setTextColor(ui.ink());
        b.setBackground(Ui.round(ui.field(), ui.dp(12)));
        return b;
    }

    private static Button bigBtn(Context ctx, Ui ui, String text, int bg, int fg) {
        Button b = new Button(ctx);
        b.setText(text); b.setTextSize(15); b.setAllCaps(false);
        b.setTextColor(fg);
        b.setBackground(Ui.round(bg, ui.dp(14)));
        return b;
    }

    public static void hide() {
        // Can be called when no card is shown; in that case it only clears the flag.
        if (root == null) { showing = false; return; }
        // Errors while removing the view are ignored, and the state is cleared either way.
        try { wm.removeView(root); } catch (Throwable ignore) {}
        root = null; showing = false;
    }

    public static void reset() { hide(); }
}
