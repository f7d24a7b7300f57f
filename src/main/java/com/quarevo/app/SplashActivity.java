/*
 * Shows a full-screen splash image whose bottom fades into the page colour. After HOLD
 * milliseconds it opens onboarding or the main page, depending on the onboarded flag, passing the
 * launch extras on with three of them filtered, and then finishes itself.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 启动页 —— 全屏 splash 图裁切铺满，底部用渐变融入页底。
 * 停留 HOLD 毫秒后跳转（未完成引导→OnboardingActivity，否则 MainActivity）；返回键静默拦截。
 */
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before leaving the splash.
     */
    private static final long HOLD = 1100L;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        // Same colour as the fade's opaque end, so areas the image leaves uncovered blend with the
        // gradient.
        root.setBackgroundColor(0xFFF0F6FD);

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP); // 铺满，画面居中裁切
        img.setImageResource(R.drawable.splash);
        img.setBackgroundColor(0xFFF0F6FD);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(img, ilp);

        View fade = new View(this); // 底部 230dp 渐变，从页底色过渡到透明
        // 230dp converted to pixels; at density 3 this is 690px.
        int h = (int) (getResources().getDisplayMetrics().density * 230);
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFFF0F6FD, 0x00F0F6FD}));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM);
        root.addView(fade, flp);

        setContentView(root, new ViewGroup.LayoutParams(-1, -1));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // Read when the delay fires, not when the page is created.
                boolean done = new Prefs(SplashActivity.this).onboarded();
                Intent it = new Intent(SplashActivity.this, done ? MainActivity.class : OnboardingActivity.class);
                it.putExtras(getIntent()); // 把启动时带的参数转交给下一页
                // The extras that overwrite saved settings are handed on only when this app itself
                // launched the splash, never from another app's launch.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getLaunchedFromUid() != android.os.Process.myUid()) {
                    // getLaunchedFromUid exists only from API 34, so below that the three extras
                    // are always dropped; from 34 on they are dropped whenever the launching uid
                    // differs from this app's uid.
                    it.removeExtra("termstart"); it.removeExtra("schedule"); it.removeExtra("tttoken");
                }
                startActivity(it);
                // Finishing right after starting the next page keeps the splash out of the back
                // stack; the transition override applies to that start.
                overridePendingTransition(R.anim.page_in, R.anim.page_out); finish();
            }
        }, HOLD);
    }

    /**
     * Back is ignored during the hold, and the delayed jump still fires.
     */
    @Override public void onBackPressed() { /* 启动页不可返回 */ }
}
