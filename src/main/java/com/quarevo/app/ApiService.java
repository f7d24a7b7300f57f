/*
 * Keeps HttpSrv running inside a foreground service while the API switch in Prefs is on. start and
 * stop are the entry points; onStartCommand either honours ACTION_STOP by clearing the switch and
 * tearing down, or sets the switch and calls boot, which starts HttpSrv and schedules retries on
 * the main thread if that fails. The same notification id is reused so status text replaces the
 * foreground notification in place, and onDestroy cancels pending retries.
 */
package com.quarevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * AI 接口的常驻前台服务：在本进程里跑 HttpSrv。
 *
 * 开关决定它是否该存活：
 *   - 开 → start() 拉起本服务 → 跑 HttpSrv → 成为前台服务。
 *   - 关 → stop() 发 ACTION_STOP → 本服务停掉 HttpSrv 并自停。
 *   - 被系统回收但开关还开 → START_STICKY 让系统重建，boot() 重新启动。
 */
public class ApiService extends Service {

    public static final String ACTION_STOP = "com.quarevo.app.APISTOP";
    private static final int NOTI = 2001;
    /** true = 本服务正在运行。 */
    public static volatile boolean RUNNING = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int tries = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING = true;
        // The channel must exist before startForeground, because notif builds on the "api_fg"
        // channel.
        makeChannel();
        try { startForeground(NOTI, notif("AI 接口", "正在等外部 AI 连接")); }
        catch (Throwable t) { Log.w(GuardService.TAG, "api startForeground failed", t); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Prefs prefs = new Prefs(this);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // The switch is cleared first so that a later sticky restart with a null intent sees
            // it off and stops at once.
            prefs.setApiOn(false);
            HttpSrv.get().stop();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // 系统重建时传入空 intent：开关已关就不再起来。
        if (intent == null && !prefs.apiOn()) { stopSelf(); return START_NOT_STICKY; }
        prefs.setApiOn(true);
        // Resetting tries gives each explicit start a fresh budget of retries.
        tries = 0;
        boot();
        return START_STICKY;
    }

    private void boot() {
        Prefs prefs = new Prefs(this);
        // 鉴权令牌：就是「AI 接口」页显示、复制、自测和「换一个」用的接口口令。
        String err = HttpSrv.get().start(this, prefs.apiPort(), prefs.apiLan(), prefs.apiToken());
        if (err == null) {
            tries = 0;
            update("已就绪 · 端口 " + prefs.apiPort() + (prefs.apiLan() ? " · 局域网" : " · 仅本机"));
            return;
        }
        // 启动失败：隔 3 秒重试，最多 4 次
        if (tries < 4) {
            tries++;
            update("端口被占，正在重试（第 " + tries + " 次）");
            mainHandler.postDelayed(new Runnable() { public void run() { boot(); } }, 3000);
        } else {
            update("启动失败：" + err);
        }
    }

    @Override
    public void onDestroy() {
        // HttpSrv is stopped on every destroy, not only on ACTION_STOP, and a queued retry is
        // dropped, so the server never outlives the service.
        RUNNING = false;
        mainHandler.removeCallbacksAndMessages(null);
        HttpSrv.get().stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void makeChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel("api_fg", "AI 接口状态", NotificationManager.IMPORTANCE_MIN);
        ch.setShowBadge(false); nm.createNotificationChannel(ch);
    }

    private Notification notif(String title, String text) {
        Intent open = new Intent(this, ApiActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on current Android; tapping the
        // notification opens ApiActivity, with CLEAR_TOP reusing an existing instance.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "api_fg");
        b.setSmallIcon(R.drawable.ic_notify);
        GuardService.setLarge(this, b);
        b.setContentTitle("AI 接口 · " + title);
        b.setContentText(text);
        b.setOngoing(true);
        b.setContentIntent(pi);
        return b.build();
    }

    private void update(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under NOTI, the id given to startForeground, replaces the foreground
            // notification rather than adding a second one; exceptions are swallowed so a status
            // update never interrupts boot.
            if (nm != null) nm.notify(NOTI, notif("开着", text));
        } catch (Throwable ignored) {}
    }

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, ApiService.class);
        // startForegroundService obliges the service to call startForeground promptly, which
        // onCreate does.
        try { ctx.startForegroundService(i); }
        catch (Throwable t) { Log.w(GuardService.TAG, "ApiService.start failed", t); }
    }

    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, ApiService.class);
        i.setAction(ACTION_STOP);
        // If the service is not running this still creates it, so onCreate briefly promotes it to
        // foreground before the stop branch tears it down.
        try { ctx.startService(i); }
        catch (Throwable t) { Log.w(GuardService.TAG, "ApiService.stop failed", t); }
    }
}
