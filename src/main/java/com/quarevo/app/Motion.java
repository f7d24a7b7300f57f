/*
 * Applies short entrance, swap, pop and press animations to views through ViewPropertyAnimator,
 * touching only alpha, translation and scale. Every timed animation gets its length from dur,
 * which follows the system animator duration scale. When that scale is zero, each method either
 * snaps the view to its final state or, for staggerChildren and press, does nothing, so callers
 * never need to check first. pre sets the same hidden start state that enter uses, and dp turns
 * the dp offsets into pixels.
 */
package com.quarevo.app;

import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * QuareVo 轻动画系统 · 零第三方依赖，只用系统 Animator。
 *
 * <ul>
 *   <li>时长短（180–240ms），缓动曲线用 EASE / SOFT，不用系统默认线性。</li>
 *   <li>只动 alpha、translationX/Y、scale；<b>不动 margin / width / height / padding</b>（会触发布局重排）。</li>
 *   <li>尊重系统「动画时长缩放」设置：关掉动画时直接显示终态。</li>
 * </ul>
 */
public class Motion {

    /** 标准曲线：自然的减速进入。 */
    public static final Interpolator EASE = new PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f);
    /** 柔和曲线：用于弹出和按压回弹。 */
    public static final Interpolator SOFT = new PathInterpolator(0.2f, 0.0f, 0.2f, 1.0f);

    /** 系统是否关了动画（缩放 <=0）。读取失败时当作没关。 */
    public static boolean off(Context ctx) {
        // A missing setting reads as 1; only a scale of 0 or below counts as animations off.
        try {
            float s = Settings.Global.getFloat(ctx.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            return s <= 0f;
        } catch (Throwable t) { return false; }
    }

    /** 实际时长：基础时长 × 系统缩放（上限 3 倍），下限 60ms；关动画时为 0。 */
    private static int dur(Context ctx, int base) {
        try {
            float s = Settings.Global.getFloat(ctx.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            if (s <= 0f) return 0;
            // Example: base 240 with scale 0.5 gives 120 ms; scale 10 is capped at 3 and gives 720
            // ms; scale 0.1 gives 24 ms, which is raised to 60. If the read fails, base is
            // returned unscaled.
            return Math.max(60, (int)(base * Math.min(s, 3f)));
        } catch (Throwable t) { return base; }
    }

    /** 把一个视图置为「入场起始态」（透明 + 下移 10dp）。 */
    public static void pre(View v) {
        if (v == null) return;
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 10));
    }

    /**
     * 元素入场（从下方 10dp 上浮淡入）——带延迟 (idx*28ms，idx 以 8 封顶) 形成节奏。
     */
    public static void enter(View v, int idx) {
        if (v == null) return;
        Context ctx = v.getContext();
        int t = dur(ctx, 240);
        // With animations off, the final values are set directly, so a view hidden earlier by pre
        // does not stay invisible.
        if (t == 0) { v.setAlpha(1f); v.setTranslationY(0f); return; }
        v.setAlpha(0f);
        v.setTranslationY(dp(ctx, 10));
        // The start delay is idx × 28 ms with idx capped at 8, so the most it can be is 224 ms;
        // idx 3 waits 84 ms. The delay is not scaled by dur.
        v.animate().alpha(1f).translationY(0f)
                .setDuration(t)
                .setStartDelay(Math.min(idx, 8) * 28L)
                .setInterpolator(EASE)
                .start();
    }

    /**
     * 横向入场（从右侧 8dp 滑入淡入）。
     */
    public static void enterX(View v, int idx) {
        if (v == null) return;
        Context ctx = v.getContext();
        int t = dur(ctx, 220);
        if (t == 0) { v.setAlpha(1f); v.setTranslationX(0f); return; }
        v.setAlpha(0f);
        // Same timing as enter, but it slides 8 dp horizontally from the right and uses a 220 ms
        // base.
        v.setTranslationX(dp(ctx, 8));
        v.animate().alpha(1f).translationX(0f)
                .setDuration(t)
                .setStartDelay(Math.min(idx, 8) * 28L)
                .setInterpolator(EASE)
                .start();
    }

    /** 可见的直接子元素逐个入场（带微延），不递归。 */
    public static void staggerChildren(ViewGroup parent) {
        if (parent == null) return;
        // When animations are off the children are left as they are, with no final-state reset.
        if (off(parent.getContext())) return;
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            View ch = parent.getChildAt(i);
            // The index counts hidden children too, so the delay follows child position, not the
            // order among visible children.
            if (ch.getVisibility() == View.VISIBLE) enter(ch, i);
        }
    }

    /** 子视图切换：新视图淡入（不位移，避免父布局抖）。 */
    public static void swapIn(View v) {
        if (v == null) return;
        int t = dur(v.getContext(), 180);
        if (t == 0) { v.setAlpha(1f); return; }
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(t).setInterpolator(EASE).start();
    }

    /**
     * 小组件淡入（可带延迟）。
     * 只动 alpha，尊重系统关动画。
     */
    public static void fadeIn(View v, long delayMs) {
        if (v == null) return;
        int t = dur(v.getContext(), 200);
        if (t == 0) { v.setAlpha(1f); return; }
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(t).setStartDelay(delayMs).setInterpolator(EASE).start();
    }

    /**
     * 弹出（浮窗/卡片展开）：缩放 0.97→1 + 淡入。
     * 只动 alpha+scale，不动 margin。
     * 关动画时直接显示终态。
     */
    public static void pop(View v) {
        if (v == null) return;
        int t = dur(v.getContext(), 200);
        if (t == 0) {
            v.setAlpha(1f); v.setScaleX(1f); v.setScaleY(1f); return;
        }
        // Starts at 97% scale, so the view grows only slightly while it fades in.
        v.setAlpha(0f); v.setScaleX(0.97f); v.setScaleY(0.97f);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setDuration(t).setInterpolator(SOFT).start();
    }

    /**
     * 触感按压：按下轻缩、抬起回弹。
     * 系统动画关闭时跳过。只作用于传入的视图本身（不递归）。
     */
    public static void press(View v) {
        if (v == null) return;
        // The check happens only once, when the listener is attached; changing the setting later
        // has no effect on views already set up.
        if (off(v.getContext())) return;  // 关动画：不挂监听
        // setOnTouchListener replaces any touch listener already on the view. The 90 ms and 160 ms
        // durations are fixed and not scaled by dur.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                // Only down, up and cancel are handled; move events leave the current scale alone.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.97f).scaleY(0.97f)
                                .setDuration(90).setInterpolator(EASE).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(160).setInterpolator(SOFT).start();
                        break;
                }
                return false; // 不消费，点击事件照常走
            }
        });
    }

    /** 递归给一棵视图树挂按压反馈。 */
    public static void pressTree(View v) {
        if (v == null) return;
        // Every view in the tree gets its own listener, including containers, so a touch can
        // shrink a parent and its child together.
        press(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) pressTree(g.getChildAt(i));
        }
    }

    static int dp(Context c, int dp) {
        float d = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5, which gives
        // 28.
        return (int)(dp * d + 0.5f);
    }
}
