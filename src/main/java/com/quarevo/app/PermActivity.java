/*
 * Builds a scrollable page that checks four permissions and shows each one as a row with its state
 * and a button that opens the matching system screen. onCreate builds the fixed frame and an empty
 * list container. onResume calls render, which throws away and rebuilds the card, so every state
 * is read again whenever the user comes back from a settings screen. The static checks, together
 * with Keep.exempt, are summed by missing, which needs only a Context and no activity. The "first"
 * extra changes the heading and makes the bottom button open MainActivity before the page closes.
 */
package com.quarevo.app;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 四个关键权限的"一站式检查页"。
 * 每个权限一行：名字、做什么用、状态（已开 / 未开）、去开启按钮。
 * 带 first=true 进来时显示「完成」按钮进入 MainActivity。
 * 否则只是个状态页，开完权限回来刷新一下。
 */
public class PermActivity extends Activity {
    private Ui ui;
    private LinearLayout list;
    /**
     * Read once in onCreate; it picks both the heading text and whether the bottom button starts
     * MainActivity.
     */
    private boolean first = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ui = new Ui(this);
        // The extra defaults to false when absent, so a plain launch gives the status-page
        // variant.
        first = getIntent().getBooleanExtra("first", false);

        ScrollView sc = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(18), ui.dp(16), ui.dp(24));
        sc.addView(root);

        TextView h = ui.tv(first ? "还差几个权限" : "权限检查", 24, ui.ink());
        h.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(h);
        root.addView(ui.hint("这几个是它干活的前提，缺一个都会「看着在跑、其实没效果」。点右边的按钮去开，开完回到这里会自动打勾。"), ui.lpTop(-1, -2, 8));

        // Kept as a field because render empties and refills it on every resume, while onCreate
        // only creates it.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, ui.lpTop(-1, -2, 16));

        // 「完成」按钮：首次引导里是进主页，之后只是关页
        root.addView(ui.primary(first ? "完成，进入 App" : "回到设置", new View.OnClickListener() {
            public void onClick(View v) {
                if (first) startActivity(new android.content.Intent(PermActivity.this, MainActivity.class));
                // finish runs in both modes, so this page always closes after the tap.
                finish();
            }
        }), ui.lpTop(-1, ui.dp(50), 20));

        setContentView(sc);
    }

    /**
     * onResume also runs right after onCreate, so the first display is covered without a separate
     * render call there.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        // Without this, each return from a settings screen would stack another card under the old
        // one.
        list.removeAllViews();
        LinearLayout card = ui.card();
        list.addView(card);
        // 1 使用情况访问
        card.addView(row("使用情况访问", "记录每个 App 用了多久", usage(this), new View.OnClickListener() {
            // Usage access has no per-app data URI here, so this opens the general list of apps.
            public void onClick(View v) { jump(new android.content.Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), null); }
        }));
        // 2 悬浮窗
        card.addView(row("悬浮窗", "超时提醒要浮在最上层", overlay(this), new View.OnClickListener() {
            public void onClick(View v) {
                // The package URI asks for this app's own overlay toggle, not the list of all
                // apps.
                jump(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), null);
            }
        }));
        // 3 通知
        card.addView(row("通知", "提醒和常驻状态都靠它", notif(this), new View.OnClickListener() {
            public void onClick(View v) {
                android.content.Intent it = new android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // EXTRA_APP_PACKAGE picks this app's notification page; without it the action has
                // no target app.
                it.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                jump(it, null);
            }
        }));
        // 4 后台不被冻结（省电例外）
        card.addView(row("后台不被冻结", "云通道要一直在线就得靠它", Keep.exempt(this), new View.OnClickListener() {
            // Both the state for this row and the request go through Keep, not through the local
            // checks.
            public void onClick(View v) { Keep.askExempt(PermActivity.this); }
        }));
    }

    /**
     * The left column gets weight 1 and zero width, so it takes all spare width and pushes status
     * and button to the right edge. The button is wired to go even when ok is true, then labelled
     * as a view action.
     */
    private View row(String name, String use, boolean ok, View.OnClickListener go) {
        LinearLayout r = ui.row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, ui.dp(12), 0, ui.dp(12));
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        TextView t = ui.tv(name, 17, ui.ink());
        t.setTypeface(Typeface.DEFAULT_BOLD);
        left.addView(t);
        left.addView(ui.hint(use), ui.lpTop(-1, -2, 2));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1f);
        r.addView(left, lp1);
        TextView stt = ui.tv(ok ? "已开" : "未开", 13, ok ? ui.ok() : ui.warn());
        r.addView(stt);
        TextView btn = ui.tv(ok ? "　查看" : "　去开启", 13, ui.primaryText());
        btn.setPadding(ui.dp(10), 0, 0, 0);
        // 保证按钮的可点区域至少 44dp 高
        btn.setMinHeight(ui.dp(44));
        btn.setMinimumHeight(ui.dp(44));
        btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(go);
        r.addView(btn);
        return r;
    }

    /**
     * Any Throwable, such as a device with no activity for the settings action, is swallowed, so
     * the tap does nothing instead of crashing. Every caller here passes null for data.
     */
    private void jump(android.content.Intent it, Uri data) {
        try {
            if (data != null) it.setData(data);
            startActivity(it);
        } catch (Throwable ignored) {}
    }

    // ---- 状态检测 ----

    /** 还缺几个权限 */
    public static int missing(Context c) {
        // Result runs from 0 to 4. For example, with overlay and the battery exemption both off,
        // it returns 2.
        int n = 0;
        if (!usage(c)) n++;
        if (!overlay(c)) n++;
        if (!notif(c)) n++;
        if (!Keep.exempt(c)) n++;
        return n;
    }

    public static boolean usage(Context c) {
        try {
            AppOpsManager a = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            if (a == null) return false;
            // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
            // MODE_DEFAULT or MODE_IGNORED read as not granted.
            int mode = a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), c.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) { return false; }
    }

    public static boolean overlay(Context c) {
        // An exception from the platform call reads as not granted.
        try { return Settings.canDrawOverlays(c); } catch (Throwable e) { return false; }
    }

    public static boolean notif(Context c) {
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The reverse of the other checks: a missing service or an exception reads as enabled,
            // so missing does not count this row in those cases.
            return nm == null || nm.areNotificationsEnabled();
        } catch (Throwable e) { return true; }
    }
}
