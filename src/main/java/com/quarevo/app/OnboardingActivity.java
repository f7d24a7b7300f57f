/*
 * Shows a fixed series of full-screen guide images with page dots, a main button and a skip link,
 * paging by button tap or horizontal swipe. idx is the only state: next and prev change it, and
 * render redraws the image, dots, button label and skip visibility from it. Tapping the main
 * button on the last page and tapping skip both go through done. done records onboarding in Prefs,
 * opens PermActivity with first=true, and finishes this activity.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 新手引导：4 张图，可左滑右滑，可「跳过」。看完/跳过都记下已引导，然后进权限页。
 * 要加几页就往 PAGES 里加一行。
 */
public class OnboardingActivity extends Activity {

    /**
     * ARGB colours with full alpha: primary, main text, secondary text, background.
     */
    private static final int PRI = 0xFF7FA6E8, INK = 0xFF3A4252, SUB = 0xFF5F6672, BG = 0xFFF0F6FD;
    /** 引导图，从 res/drawable 读，按顺序翻页。 */
    private static final int[] PAGES = {
        R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4
    };

    private ImageView img;
    private LinearLayout dots;
    private TextView go, skip;
    /**
     * Index into PAGES, kept between 0 and PAGES.length - 1 by next and prev.
     */
    private int idx = 0;
    private float density;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        density = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        // —— 图铺满，不够比例就两边空白（不裁图片）——
        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(img, new FrameLayout.LayoutParams(-1, -1));

        // —— 底部操作层：页点 / 主按钮 / 跳过 ——
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        bottom.setPadding(dp(28), dp(10), dp(28), dp(22));

        dots = new LinearLayout(this);
        dots.setGravity(Gravity.CENTER);
        bottom.addView(dots);

        go = new TextView(this);
        go.setTextSize(17);
        go.setTextColor(Color.WHITE);
        go.setGravity(Gravity.CENTER);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable goBg = new GradientDrawable();
        goBg.setColor(PRI);
        goBg.setCornerRadius(dp(26));
        go.setBackground(goBg);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { next(); } });
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, dp(52));
        glp.topMargin = dp(18);
        bottom.addView(go, glp);

        skip = new TextView(this);
        skip.setText("跳过");
        skip.setTextSize(13);
        skip.setTextColor(SUB);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(dp(16), 0, dp(16), 0);
        skip.setMinHeight(dp(44));
        skip.setMinimumHeight(dp(44));
        skip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { done(); } });
        bottom.addView(skip);

        // —— 按钮底下一片从背景色渐淡的过场 ——
        View fade = new View(this);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{BG, BG & 0x00FFFFFF}));
        // The fade is added before the button layer, so it is drawn underneath the dots and
        // buttons.
        root.addView(fade, new FrameLayout.LayoutParams(-1, dp(300), Gravity.BOTTOM));

        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // 左右滑翻页：滑过 60dp 才算
        root.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            public boolean onTouch(View v, MotionEvent e) {
                // Returning true on ACTION_DOWN is what makes the view receive the matching
                // ACTION_UP.
                if (e.getAction() == MotionEvent.ACTION_DOWN) { downX = e.getX(); return true; }
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    float dx = e.getX() - downX;
                    // A leftward drag gives a negative dx; at density 2 the threshold is 120 px,
                    // and shorter drags change nothing.
                    if (dx < -dp(60)) next();
                    else if (dx > dp(60)) prev();
                    return true;
                }
                return true;
            }
        });

        setContentView(root);
        render();
    }

    private void next() {
        // On the last page, next finishes onboarding instead of advancing.
        if (idx >= PAGES.length - 1) { done(); return; }
        idx++; render();
    }
    private void prev() {
        if (idx > 0) { idx--; render(); }
    }

    private void done() {
        new Prefs(this).setOnboarded(true);
        // 引导完先进权限页，并标明是第一次
        Intent in = new Intent(this, PermActivity.class);
        in.putExtra("first", true);
        startActivity(in);
        overridePendingTransition(R.anim.page_in, R.anim.page_out);
        // Finishing removes this screen, so Back from the permission page does not return to the
        // guide.
        finish();
    }

    private void render() {
        img.setImageResource(PAGES[idx]);
        dots.removeAllViews();
        for (int i = 0; i < PAGES.length; i++) {
            View dot = new View(this);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(4));
            d.setColor(i == idx ? PRI : 0xFFCBD6E8);
            dot.setBackground(d);
            // The current page's dot is a 20dp-wide pill; the others are 8dp circles because the
            // corner radius is half their size.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(i == idx ? 20 : 8), dp(8));
            lp.leftMargin = dp(4); lp.rightMargin = dp(4);
            dots.addView(dot, lp);
        }
        boolean lastPage = (idx == PAGES.length - 1);
        go.setText(lastPage ? "开始使用" : "下一步");
        skip.setVisibility(lastPage ? View.INVISIBLE : View.VISIBLE);   // 看到头了就不劝跳
    }

    /**
     * Rounds to the nearest pixel: 4dp at density 2.625 is 10.5, plus 0.5 gives 11 px.
     */
    private int dp(float v) { return (int) (v * density + 0.5f); }
}
