/*
 * Periodic fallback broadcast receiver. schedule points a repeating inexact 15-minute alarm at
 * this receiver. onReceive restarts whichever of the guard, local API and cloud services is
 * enabled but not running, then snapshots usage. Only when the guard service is not running does
 * it also backfill moments and decide whether to show the ask overlay.
 */
package com.quarevo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 兜底闹钟：每 15 分钟（不精确）醒一次，按设置把该跑没跑的服务拉起来，
 * 抄一次使用记录；守护没开时顺便补存档、看要不要问一句「在干嘛」。
 */
public class Watchdog extends BroadcastReceiver {

    /** 挂上闹钟。同一个 PendingIntent，重复调用只会替换同一个闹钟。 */
    public static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Watchdog.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME, not the WAKEUP variant, so a sleeping device is not woken; a
            // missed alarm fires once the device is awake again.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        } catch (Throwable ignored) {}
    }

    /** 每一步各自 try，一步出错不耽误后面。 */
    @Override public void onReceive(Context c, Intent i) {
        Prefs p = new Prefs(c);
        // The running checks keep an already-live service from being started again.
        try { if (p.enabled() && !GuardService.RUNNING) GuardService.start(c); } catch (Throwable ignored) {}
        try { if (p.apiOn() && !HttpSrv.get().up()) ApiService.start(c); } catch (Throwable ignored) {}
        try { if (p.cloudOn() && !CloudService.RUNNING) CloudService.start(c); } catch (Throwable ignored) {}
        try { UsageLog.snapshotAsync(c); } catch (Throwable ignored) {}
        if (GuardService.RUNNING) return; // 守护在跑：补存档和问句它每分钟自己做
        try { Moments.backfill(c); } catch (Throwable ignored) {}
        try { if (Moments.dueAsk(c, p, System.currentTimeMillis())) AskOverlay.ask(c, ""); } catch (Throwable ignored) {}
    }
}
