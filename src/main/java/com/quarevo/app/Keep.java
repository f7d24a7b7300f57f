/*
 * Sends the user to system screens that let the app keep running in the background: the
 * battery-optimization exemption request or list, a device maker's auto-start manager, and the
 * app's details page. Each opener catches every Throwable, so a missing screen never crashes the
 * caller. Only openAutoStart reports whether anything opened, which lets callers fall back to
 * another screen.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** 后台常驻：电池优化白名单、厂商自启动管理、应用详情页。 */
public class Keep {

    /** 各家的自启动管理页（包名, 类名），按顺序找第一个装着的。 */
    private static final String[][] AUTO_START = {
        {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
        {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
        {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
        {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
        {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
        {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
        {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
        {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    /** 已在「不优化电池」名单里 */
    public static boolean exempt(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt, so askExempt will try the request dialog.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** 弹系统对话框请求加入白名单；已经在里面或弹不出来就打开电池优化列表。 */
    public static void askExempt(Activity a) {
        // When the app is already exempt the request is skipped, and the user lands straight on
        // the list, where the setting can be reviewed.
        if (!exempt(a)) {
            try {
                a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName())));
                // Returns only once the request dialog has started. If startActivity throws,
                // control falls through to the general list.
                return;
            } catch (Throwable ignored) {}
        }
        try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Throwable ignored) {}
    }

    /**
     * 打开厂商的自启动管理页；打开了才返回 true。直接试着启动而不先 resolveActivity：
     * Android 11 起看不见别家的包（没写 queries），resolve 总是空。
     */
    public static boolean openAutoStart(Activity a) {
        // Order matters, because the first entry that launches wins. A maker listed twice has its
        // second page tried only if the first throws.
        for (String[] pc : AUTO_START) {
            try { a.startActivity(new Intent().setComponent(new ComponentName(pc[0], pc[1]))); return true; }
            catch (Throwable ignored) {} // 没装这一家 / 没导出 → 试下一家
        }
        // Nothing launched. The caller can then fall back, for example to openDetail.
        return false;
    }

    /** 本应用的系统详情页（电池、自启动等在这里也能找到）。 */
    public static void openDetail(Activity a) {
        try {
            // fromParts builds the same package:<name> form that askExempt gets from Uri.parse.
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", a.getPackageName(), null)));
        } catch (Throwable ignored) {}
    }
}
