/*
 * On any broadcast it receives, restarts the guard, API and cloud services whose Prefs switches
 * are on, then schedules the watchdog and starts an async usage snapshot, ignoring any exception.
 */
package com.quarevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 收到广播后按设置重启各服务，并安排看门狗。 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            Prefs p = new Prefs(ctx);
            if (p.enabled()) GuardService.start(ctx);
            if (p.apiOn()) ApiService.start(ctx);
            if (p.cloudOn()) CloudService.start(ctx);       // 重拉云通道
            Watchdog.schedule(ctx);
            UsageLog.snapshotAsync(ctx);
        } catch (Throwable ignore) {}
    }
}
