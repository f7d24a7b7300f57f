/*
 * Gives the settings sub-pages a shared skeleton. onCreate applies the stored theme and builds a
 * padded vertical column, `root`, inside a scroll view, `sc`; subclasses fill `root` and then call
 * done(), which frames `sc` with the bottom navigation and background, sets it as content and
 * animates the children in. Saving goes through save(boolean), which subclasses override: the save
 * button calls it with prompts and onPause calls it silently. onResume recreates the page when the
 * stored theme no longer matches the one in ui.th.
 */
package com.quarevo.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 设置类二级页的公共骨架：顶部标题（钻入时带返回钮）、底部保存栏、离开页面时自动保存。
 */
public abstract class SetPage extends Activity {

    protected Prefs prefs;
    protected Ui ui;
    /**
     * Scroll container that done() frames; it holds `root` as its only child.
     */
    protected ScrollView sc;
    /**
     * Column that page content is added to, in display order.
     */
    protected LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.set(Theme.load(this));   // 先于 Ui 构造
        prefs = new Prefs(this);
        ui = new Ui(this);
        sc = new ScrollView(this);
        sc.setFitsSystemWindows(true);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16dp on the sides and top, 40dp at the bottom.
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        sc.addView(root);
    }

    /** 顶部本页标题 +（可选一句）说明；二级钻入时标题左侧带「返回」钮 */
    protected void topBar(String title, String hint) {
        LinearLayout row = ui.row();
        if (BottomNav.isDrill(this)) {
            Button back = ui.tiny("← 返回", new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
            // Clearing both minimum heights lets the 44dp height in the layout params take effect
            // instead of the button's default minimum.
            back.setMinHeight(0); back.setMinimumHeight(0);
            row.addView(back, ui.lp(-2, ui.dp(44)));
        }
        // 标题占满剩余宽度；有返回钮时与之隔开 12dp
        TextView titleView = ui.pageTitle(title);
        // Zero width plus the weight of 1 set below makes the title take all width left over after
        // the optional back button.
        LinearLayout.LayoutParams tp = ui.lp(0, -2);
        if (BottomNav.isDrill(this)) tp.leftMargin = ui.dp(12);
        row.addView(titleView, tp);
        ((LinearLayout.LayoutParams) titleView.getLayoutParams()).weight = 1;
        root.addView(row);
        // A null or empty hint adds no view at all.
        if (hint != null && hint.length() > 0) {
            TextView h = ui.hint(hint);
            h.setPadding(0, ui.dp(6), 0, ui.dp(16));
            root.addView(h);
        }
    }

    /** 二级钻入时系统原生后退；顶层页走退出确认 */
    @Override public void onBackPressed() {
        // In drill mode back just closes this page; on a top-level tab it asks before exiting.
        if (BottomNav.isDrill(this)) super.onBackPressed(); else BottomNav.confirmExit(this);
    }

    /** 内容区子项依次入场 */
    protected void animateIn() { Motion.staggerChildren(root); }

    /** 收尾：套上底栏框架和背景，再播入场动画 */
    protected void done() {
        // Must run after content is added: setContentView happens here and animateIn staggers the
        // children of `root` present at this moment.
        View framed = BottomNav.frame(this, ui, sc, BottomNav.tabOf(this));
        setContentView(ui.wrapBackground(framed));
        animateIn();
    }

    /** 底部保存栏：按钮保存，返回时也会存一次 */
    protected void saveBar() {
        Button b = ui.primary("保存", new View.OnClickListener() { @Override public void onClick(View v) { save(false); } });
        b.setMinHeight(0); b.setMinimumHeight(0);
        // Full width, 48dp tall, with 24 passed as the top spacing.
        root.addView(b, ui.lpTop(-1, ui.dp(48), 24));
        root.addView(ui.hint("按返回时也会自动存一次，不点也不会丢。"), ui.lpTop(-1, -2, 8));
    }

    /** 子类实现：把编辑状态写进 prefs；silent=不弹提示 */
    protected void save(boolean silent) {}

    protected void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 一小格：小注 + 输入（半宽并排用） */
    protected EditText mini(LinearLayout row, String label, String hintText, float sp) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView l = ui.hint(label);
        l.setGravity(Gravity.CENTER);
        box.addView(l);
        EditText e = ui.field(hintText, 0);
        e.setGravity(Gravity.CENTER);
        e.setTextSize(sp);
        box.addView(e, ui.lpTop(-1, -2, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = ui.dp(6);
        row.addView(box, lp);
        return e;
    }

    /** 解析整数并夹在 1..600；解析失败返回 def */
    protected int parseInt(String s, int def) {
        try { int v = Integer.parseInt(s.trim()); return v < 1 ? 1 : (v > 600 ? 600 : v); }
        catch (Throwable t) { return def; }
    }

    protected static String trimmed(String s) { return s == null ? "" : s.trim(); }

    @Override protected void onResume() {
        super.onResume();
        // 主题变了 → 重建页面以换肤
        if (ui != null && !Theme.load(this).signature().equals(ui.th.signature())) recreate();
    }

    @Override protected void onPause() {
        super.onPause();
        // 切走等打断也存一次：输入一半最怕丢
        try { save(true); } catch (Throwable ignored) {}
    }
}
