/*
 * Builds and manages a full-screen system overlay that interrupts app use with a card. The card
 * shows a title, two text lines, up to three of today's tasks with completion buttons, and two
 * action buttons. show() assembles the view tree once and attaches it through WindowManager; while
 * it stays attached, later show() calls only refresh the body text through updateBody(). hide()
 * detaches the window and clears root and bodyView, and each button calls hide() before running
 * its callback or launching an activity. Task completion makes its call on a worker thread and
 * posts the outcome to the main-looper handler, which updates the views and stored counters.
 */
package com.quarevo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The full-screen intrusive reminder.
 * Shows the reminding illustration, the remaining time/usage, today's
 * TickTick tasks, and the 回桌面，休息 / 再玩 5 分钟 buttons.
 */
public class Overlay {

    private final Context ctx;
    private final TaskStore tasks;
    private final Ui ui;
    private final Prefs prefs;
    /**
     * Bound to the main looper so that results from the completion worker thread are applied to
     * views and stores on the thread that built them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in show() before anything is attached, so hide() can rely on it whenever root is
     * non-null.
     */
    private WindowManager wm;
    /**
     * Non-null only after wm.addView succeeds and until hide() runs; showing() and the re-entry
     * check in show() both depend on this.
     */
    private View root;

    public Overlay(Context c) {
        ctx = c;
        tasks = new TaskStore(c);
        ui = new Ui(c);
        prefs = new Prefs(c);
    }

    public boolean showing() { return root != null; }

    /**
     * Without this permission, adding a TYPE_APPLICATION_OVERLAY window throws, which show()
     * catches, leaving root null.
     */
    public boolean canShow() { return Settings.canDrawOverlays(ctx); }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 14 dp at density 2.75 gives
     * 38.5 + 0.5 = 39 px.
     */
    private int dp(float v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Replaces the platform button background with a rounded fill, and turns all-caps off so the
     * text appears exactly as passed.
     */
    private Button mkBtn(String text, int bg, int fg) {
        Button b = new Button(ctx);
        b.setText(text); b.setTextSize(16); b.setTextColor(fg); b.setAllCaps(false);
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(bg); bgd.setCornerRadius(dp(14));
        b.setBackground(bgd);
        return b;
    }

    /**
     * Points at the body text of the overlay currently attached; it is cleared in hide() so
     * updateBody() becomes a no-op.
     */
    private TextView bodyView;

    public void updateBody(String text) {
        // Null or empty text is ignored so a blank update never wipes the current message.
        if (bodyView != null && text != null && text.length() > 0) bodyView.setText(text);
    }

    /**
     * Hides first so the overlay does not cover the app it launches. If the TickTick package has
     * no launch intent, it falls back to the in-app TaskActivity. NEW_TASK lets the start work
     * from a non-activity context. Any failure is swallowed, leaving the overlay hidden with
     * nothing opened.
     */
    private void openTasks() {
        hide();
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage("com.ticktick.task");
            if (i == null) i = new Intent(ctx, TaskActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(i);
        } catch (Throwable ignored) {}
    }

    public void show(String title, String line1, String line2,
                     final Runnable snooze, final Runnable home) {
        // On re-entry only line2 changes; the title, line1 and both callbacks from the first call
        // stay in effect.
        if (root != null) { updateBody(line2); return; }
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // With no window service nothing is built and root stays null.
        if (wm == null) return;

        FrameLayout scrim = new FrameLayout(ctx);
        scrim.setBackgroundColor(ui.th.scrim());

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(ui.cardColor()); cb.setCornerRadius(dp(22));
        card.setBackground(cb);
        int pad = dp(22);
        card.setPadding(pad, pad, pad, pad);

        ImageView ill = new ImageView(ctx);
        ill.setImageResource(R.drawable.ill_reminding);
        ill.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ill.setAdjustViewBounds(true);
        // Fixed 180 dp height; FIT_CENTER with adjusted bounds scales the drawable inside it
        // without cropping.
        card.addView(ill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));

        TextView t1 = new TextView(ctx);
        t1.setText(title); t1.setTextSize(23); t1.setTextColor(ui.ink());
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(t1);

        TextView t2 = new TextView(ctx);
        t2.setText(line1); t2.setTextSize(14); t2.setTextColor(ui.sub());
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l2.topMargin = dp(8);
        card.addView(t2, l2);

        // Kept in a field rather than a local so updateBody() can rewrite it while the overlay is
        // up.
        bodyView = new TextView(ctx);
        bodyView.setText(line2); bodyView.setTextSize(18); bodyView.setTextColor(ui.ink());
        bodyView.setLineSpacing(dp(7), 1f);
        LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l3.topMargin = dp(20);
        card.addView(bodyView, l3);

        // Embedded task checklist (today only).
        List<Task> todayTasks = tasks.today();
        // The whole task section, including the divider and the open button, is left out when
        // there are no tasks today.
        if (!todayTasks.isEmpty()) {
            View line = new View(ctx);
            line.setBackgroundColor(ui.line());
            LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            ld.topMargin = dp(20);
            card.addView(line, ld);

            TextView taskHead = new TextView(ctx);
            taskHead.setText("你现在该做的事（TickTick 今天 " + todayTasks.size() + " 件）");
            taskHead.setTextSize(13); taskHead.setTextColor(ui.primaryText());
            taskHead.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams taskHeadLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            taskHeadLp.topMargin = dp(14);
            card.addView(taskHead, taskHeadLp);

            // Caps the rows at three, e.g. five tasks give three rows plus a "还有 2 件" line below.
            int shown = Math.min(3, todayTasks.size());
            for (int i = 0; i < shown; i++) {
                final Task task = todayTasks.get(i);
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lr.topMargin = dp(8);
                row.setLayoutParams(lr);

                // Final so the completion callback can restyle this row's text after the request
                // returns.
                final TextView tx = new TextView(ctx);
                tx.setText("· " + task.shortLine()); tx.setTextSize(15); tx.setTextColor(ui.ink());
                tx.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { openTasks(); }
                });
                row.addView(tx, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                final Button tick = mkBtn("✓ 做完", ui.field(), ui.primary());
                tick.setTextSize(12);
                tick.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Disabling the button first blocks a second submission while a request is
                        // in flight; the token is read here on the main thread before the worker
                        // starts.
                        tick.setEnabled(false); tick.setText("提交中…");
                        final String token = prefs.ttToken();
                        // The completion request runs off the main thread so the overlay stays
                        // responsive while it waits.
                        new Thread(new Runnable() {
                            public void run() {
                                String err = null;
                                // A false reply or any Throwable counts as failure. A null message
                                // still becomes the non-null string "null", so err is non-null on
                                // every failure.
                                try { if (!new TickTick(token).complete(task.projectId, task.id)) err = "TickTick 没标成完成"; }
                                catch (Throwable e) { err = String.valueOf(e.getMessage()); }
                                final String fe = err;
                                // The outcome is handed back to the main handler because the
                                // views, the task store and the prefs counter are updated there.
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (fe == null) {
                                            // Finished for real → pull the task and pay out.
                                            tasks.remove(task.id);
                                            // Counts one per confirmed completion. The button is
                                            // left disabled, so the same row cannot be counted
                                            // twice.
                                            prefs.setTtDoneToday(prefs.ttDoneToday() + 1);
                                            // Swaps the short line for the full title in the ok
                                            // colour to mark the row as done.
                                            tx.setText("· " + task.title);
                                            tx.setTextColor(ui.ok());
                                            tick.setText("已赚 " + prefs.quotaPerTask() + " 分钟");
                                        } else {
                                            // Re-enables the button for a retry; the error text in
                                            // fe is not shown to the user.
                                            tick.setEnabled(true); tick.setText("失败，重试");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
                row.addView(tick);

                card.addView(row);
            }
            if (todayTasks.size() > shown) {
                TextView more = new TextView(ctx);
                more.setText("…还有 " + (todayTasks.size() - shown) + " 件");
                more.setTextSize(13); more.setTextColor(ui.sub());
                LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lm.topMargin = dp(6);
                card.addView(more, lm);
            }
            // The filled background from mkBtn is replaced below by an outlined one, so only its
            // text settings are kept.
            Button open = mkBtn("打开 TickTick，先做第一件", ui.cardColor(), ui.primary());
            GradientDrawable ob = new GradientDrawable();
            ob.setColor(ui.cardColor()); ob.setCornerRadius(dp(14));
            ob.setStroke(dp(2), ui.primary());
            open.setBackground(ob);
            open.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { openTasks(); }
            });
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lo.topMargin = dp(14);
            card.addView(open, lo);
        }

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons call hide() before their callback, and either callback may be null.
        Button rest = mkBtn("回桌面，休息", ui.primary(), Color.WHITE);
        Button snz = mkBtn("再玩 5 分钟", ui.field(), ui.ink());
        rest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { hide(); if (home != null) home.run(); }
        });
        snz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { hide(); if (snooze != null) snooze.run(); }
        });
        // With zero widths, the weights split the row at 1.15 : 1, so the rest button takes about
        // 53% of the width left after the 10 dp gap.
        row.addView(rest, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
        LinearLayout.LayoutParams r2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        r2.leftMargin = dp(10);
        row.addView(snz, r2);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(20);
        card.addView(row, rp);

        TextView tip = new TextView(ctx);
        tip.setText("「猫耳时间」拦下了这次使用");
        tip.setTextSize(12); tip.setTextColor(ui.sub()); tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lt.topMargin = dp(14);
        card.addView(tip, lt);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        cp.leftMargin = dp(20); cp.rightMargin = dp(20);
        // The card sits centred vertically with 20 dp side margins, and its height follows its
        // content.
        scrim.addView(card, cp);

        // The window is full screen, and because FLAG_NOT_FOCUSABLE is absent it can take focus.
        // The TRANSLUCENT format lets a scrim colour with alpha blend over the app beneath.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.TOP | Gravity.LEFT;
        // root is set only after a successful add, so a refused window leaves showing() false and
        // hide() a no-op.
        try { wm.addView(scrim, wp); root = scrim; } catch (Throwable e) { root = null; }
    }

    public void hide() {
        if (root == null) return;
        // A failed removal is swallowed and the state below is cleared anyway, so the next show()
        // builds a fresh view tree.
        try { wm.removeView(root); } catch (Throwable ignored) {}
        root = null; bodyView = null;
    }
}
