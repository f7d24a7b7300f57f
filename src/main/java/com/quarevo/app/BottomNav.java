/*
 * Builds the five-tab bottom navigation bar and routes between the tab activities. frame() stacks
 * a page body above the bar made by build(), and each tab item's click calls go(). go() brings an
 * existing tab activity forward, or restarts the current one as a plain tab host when it was
 * opened as a drill-down. to() opens a detail page tagged with a "drilldown" flag and the source
 * tab from tabOf(), so that page later reports and highlights the tab it came from. Icons are
 * stroked on a 24-unit grid scaled to the view.
 */
package com.quarevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 底部导航：5 个 tab 页面，切换时复用已有实例；工具详情页以下钻方式打开 */
public class BottomNav {
    /**
     * These indices also index LABEL and pick the Icon shape; tabOf and tabName clamp other values
     * to 0..4.
     */
    public static final int TAB_HOME = 0, TAB_COURSE = 1, TAB_TODO = 2, TAB_RECORD = 3, TAB_SETTINGS = 4;
    private static final String[] LABEL = {"今天", "课表", "待办", "记录", "我的"};

    /**
     * Any value outside the four listed cases falls to MainActivity, e.g. cls(7) returns
     * MainActivity.class.
     */
    private static Class<?> cls(int tab) {
        switch (tab) {
            case TAB_COURSE: return ScheduleActivity.class;
            case TAB_TODO: return TodoActivity.class;
            case TAB_RECORD: return RecordActivity.class;
            case TAB_SETTINGS: return SettingsActivity.class;
            default: return MainActivity.class;
        }
    }

    /** 底部 tab 跳转；当前页即目标且为下钻页时，重开 tab 宿主并关闭自己 */
    public static void go(Activity a, int tab) {
        Class<?> target = cls(tab);
        try {
            // This is an exact class comparison, so only the target class itself counts as already
            // being there.
            if (a.getClass() == target) {
                // Tapping the selected tab on a plain tab host does nothing.
                if (!isDrill(a)) return;
                // The new intent has no extras, so the restarted page is not a drill-down and
                // tabOf falls back to its class.
                a.startActivity(new Intent(a, target));
                a.finish();
                return;
            }
            Intent i = new Intent(a, target);
            // CLEAR_TOP removes activities stacked above an existing instance, and SINGLE_TOP
            // hands the intent to that instance instead of creating a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            a.startActivity(i);
            // This has to run right after startActivity so the tab animations apply to that
            // transition.
            a.overridePendingTransition(R.anim.tab_in, R.anim.tab_out);
        } catch (Throwable t) { /* ignore */ }
    }

    /** 工具下钻：新 Activity 记录来源 tab */
    public static void to(Activity a, Class<?> target) {
        try {
            Intent i = new Intent(a, target);
            // SINGLE_TOP reuses the target if it is already on top rather than stacking a
            // duplicate.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // tabOf runs on the source page, so a drill-down opened from another drill-down keeps
            // the original tab.
            i.putExtra("tab", tabOf(a));
            i.putExtra("drilldown", true);
            a.startActivity(i);
            a.overridePendingTransition(R.anim.page_in, R.anim.page_out);
        } catch (Throwable t) { /* ignore */ }
    }

    public static boolean isDrill(Activity a) {
        // A missing intent or a missing extra both count as not a drill-down.
        return a.getIntent() != null && a.getIntent().getBooleanExtra("drilldown", false);
    }

    public static int tabOf(Activity a) {
        if (isDrill(a)) {
            int t = a.getIntent().getIntExtra("tab", TAB_HOME);
            // Out-of-range extras are clamped, e.g. a stored 9 returns TAB_HOME.
            return (t >= TAB_HOME && t <= TAB_SETTINGS) ? t : TAB_HOME;
        }
        // Plain pages map by type, and any other activity falls back to TAB_HOME.
        if (a instanceof MainActivity) return TAB_HOME;
        if (a instanceof ScheduleActivity) return TAB_COURSE;
        if (a instanceof TodoActivity) return TAB_TODO;
        if (a instanceof RecordActivity) return TAB_RECORD;
        if (a instanceof SettingsActivity) return TAB_SETTINGS;
        return TAB_HOME;
    }

    public static String tabName(int tab) {
        // Invalid indices return the home label, e.g. tabName(-1) gives LABEL[0].
        return (tab >= 0 && tab < LABEL.length) ? LABEL[tab] : LABEL[TAB_HOME];
    }

    public static void confirmExit(Activity a) {
        try {
            // If building or showing the dialog throws, the catch sends the task to the background
            // directly.
            new AlertDialog.Builder(a)
                    .setTitle("要离开吗？").setMessage("守护还在后台跑着，随时回来。")
                    .setNegativeButton("再看看", null)
                    .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                        // moveTaskToBack(true) backgrounds the whole task without finishing its
                        // activities.
                        public void onClick(DialogInterface d, int w) { a.moveTaskToBack(true); }
                    })
                    .show();
        } catch (Throwable t) { a.moveTaskToBack(true); }
    }

    /** 构建底部导航条 */
    public static View build(final Activity a, Ui ui, int current) {
        final Theme th = ui.th;
        // The vertical layout puts a 1dp divider line on top of the horizontal tab row.
        LinearLayout nav = new LinearLayout(a); nav.setOrientation(LinearLayout.VERTICAL);
        nav.setBackgroundColor(th.card());
        View line = new View(a); line.setBackgroundColor(th.line());
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT in these layout params.
        nav.addView(line, new LinearLayout.LayoutParams(-1, ui.dp(1)));

        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(th.card());
        row.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
        nav.addView(row, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < LABEL.length; i++) {
            final int tab = i;
            // If current is outside 0..4, no item is drawn as selected.
            boolean sel = i == current;
            LinearLayout it = new LinearLayout(a);
            it.setOrientation(LinearLayout.VERTICAL);
            it.setGravity(Gravity.CENTER);
            it.setPadding(0, ui.dp(6), 0, ui.dp(6));
            it.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { go(a, tab); }
            });
            // The selected item gets a rounded pill of primary color at alpha 0x26, while others
            // are transparent; presses ripple at alpha 0x33.
            it.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Ui.withAlpha(th.primary, 0x33)),
                    Ui.round(sel ? Ui.withAlpha(th.primary, 0x26) : Color.TRANSPARENT, ui.dp(16)), null));
            // Passing the loop index picks the icon shape matching that tab constant.
            Icon ic = new Icon(a, i);
            ic.tint(sel ? th.primaryText() : th.sub());
            it.addView(ic, new LinearLayout.LayoutParams(ui.dp(23), ui.dp(23)));
            TextView tv = new TextView(a); tv.setText(LABEL[i]); tv.setTextSize(12); tv.setGravity(Gravity.CENTER);
            tv.setTextColor(sel ? th.primaryText() : th.sub());
            if (sel) tv.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = ui.dp(3);
            it.addView(tv, tp);
            // A width of 0 with weight 1 splits the row equally among the five items.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
            p.leftMargin = ui.dp(4); p.rightMargin = ui.dp(4);
            row.addView(it, p);
        }
        return nav;
    }

    /** 把内容区 + 底部导航装配为一个窗口根视图 */
    public static View frame(Activity a, Ui ui, View body, int current) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        // fitsSystemWindows pads the root so the body and bar stay clear of the system bars.
        root.setFitsSystemWindows(true);
        // Height 0 with weight 1 lets the body take all space left above the wrap-content bar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(build(a, ui, current), new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /** 底部图标（纯自绘，统一描边风格） */
    private static class Icon extends View {
        /**
         * The color stays gray until tint() is called.
         */
        private final int idx; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private int color = Color.GRAY;
        Icon(Context c, int idx) {
            super(c); this.idx = idx;
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * invalidate() is needed so a color change is redrawn.
         */
        void tint(int c) { color = c; invalidate(); }
        protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // u is one design unit scaled to the shorter side. For example, a 46px square view
            // gives u = 46/24 ≈ 1.92, and the offsets centre the 24u box in non-square views.
            float u = Math.min(w, h) / 24f;
            float left = (w - 24f * u) / 2f, top = (h - 24f * u) / 2f;
            cv.save(); cv.translate(left, top);
            // Style is reset to STROKE on every draw because earlier branches switch the shared
            // Paint to FILL.
            p.setColor(color); p.setStrokeWidth(1.9f * u); p.setStyle(Paint.Style.STROKE);
            if (idx == TAB_HOME) {
                cv.drawRoundRect(new RectF(3f * u, 5.6f * u, 21f * u, 21f * u), 3f * u, 3f * u, p);
                Path ears = new Path();
                ears.moveTo(6.4f * u, 5.8f * u); ears.lineTo(7.7f * u, 2.3f * u); ears.lineTo(9.9f * u, 5.6f * u);
                cv.drawPath(ears, p);
                ears = new Path();
                ears.moveTo(14.1f * u, 5.6f * u); ears.lineTo(16.3f * u, 2.3f * u); ears.lineTo(17.6f * u, 5.8f * u);
                cv.drawPath(ears, p);
                cv.drawLine(3.4f * u, 10.4f * u, 20.6f * u, 10.4f * u, p);
                p.setStyle(Paint.Style.FILL); cv.drawCircle(12f * u, 15.6f * u, 1.9f * u, p);
            } else if (idx == TAB_COURSE) {
                cv.drawRoundRect(new RectF(3.4f * u, 4.4f * u, 20.6f * u, 20.4f * u), 3f * u, 3f * u, p);
                cv.drawLine(9.1f * u, 4.7f * u, 9.1f * u, 20.1f * u, p);
                cv.drawLine(14.9f * u, 4.7f * u, 14.9f * u, 20.1f * u, p);
                cv.drawLine(3.7f * u, 9.6f * u, 20.3f * u, 9.6f * u, p);
                cv.drawLine(3.7f * u, 15.2f * u, 20.3f * u, 15.2f * u, p);
                p.setStyle(Paint.Style.FILL); cv.drawCircle(6.4f * u, 7f * u, 1.2f * u, p);
            } else if (idx == TAB_TODO) {
                Path ck = new Path();
                ck.moveTo(4.2f * u, 12.6f * u); ck.lineTo(9.1f * u, 17.6f * u); ck.lineTo(19.6f * u, 6.4f * u);
                cv.drawPath(ck, p);
            } else if (idx == TAB_RECORD) {
                cv.drawLine(3.5f * u, 6.5f * u, 14f * u, 6.5f * u, p);
                cv.drawLine(3.5f * u, 12f * u, 20.5f * u, 12f * u, p);
                cv.drawLine(3.5f * u, 17.5f * u, 11f * u, 17.5f * u, p);
                p.setStyle(Paint.Style.FILL); cv.drawCircle(18.5f * u, 17.5f * u, 1.9f * u, p);
            } else {
                cv.drawCircle(12f * u, 13.9f * u, 7.1f * u, p);
                Path e = new Path();
                e.moveTo(6.1f * u, 8.9f * u); e.lineTo(6.5f * u, 3.4f * u); e.lineTo(10.6f * u, 6.9f * u);
                cv.drawPath(e, p);
                e = new Path();
                e.moveTo(13.4f * u, 6.9f * u); e.lineTo(17.5f * u, 3.4f * u); e.lineTo(17.9f * u, 8.9f * u);
                cv.drawPath(e, p);
                p.setStyle(Paint.Style.FILL);
                cv.drawCircle(9.4f * u, 13.4f * u, 1.45f * u, p);
                cv.drawCircle(14.6f * u, 13.4f * u, 1.45f * u, p);
                // Style switches back to STROKE after the filled eyes so the side strokes are
                // lines.
                p.setStyle(Paint.Style.STROKE);
                cv.drawLine(2.2f * u, 16.4f * u, 5.6f * u, 17.4f * u, p);
                cv.drawLine(18.4f * u, 17.4f * u, 21.8f * u, 16.4f * u, p);
            }
            // restore() undoes the centring translate so later drawing on this canvas is not
            // offset.
            cv.restore();
        }
    }
}
