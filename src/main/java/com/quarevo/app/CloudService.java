/*
 * Keeps a foreground service holding an outbound WebSocket to a relay, running MCP tool requests
 * from it on the phone and sending each result back under the request's rid. onStartCommand starts
 * runLoop on a daemon thread. runLoop connects, checks the connection each second, pings, and
 * redials with a delay that doubles from 2 up to 60 seconds. A watchdog thread per connection, the
 * network callback and poke all call forceReconnect, which breaks the loop so it redials after 300
 * ms. Messages run on exec and tool calls on mcpExec with a 40-second limit, while the static
 * fields publish status and health.
 */
package com.quarevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * 手机主动向中转服务建 WebSocket，收下 MCP 请求，本机执行后回传。
 * 前台服务 + START_STICKY + 无数据自愈 + 网络回来立刻重连。
 */
public class CloudService extends Service {

    /**
     * One id is shared by startForeground and notify, so every status update replaces the same
     * foreground notification instead of adding another.
     */
    private static final int NOTI = 2002;
    public static final String ACTION_STOP = "com.quarevo.app.CLOUDSTOP";
    public static final String ACTION_POKE = "com.quarevo.app.CLOUDPOKE";

    /**
     * True from onCreate to onDestroy, whether or not a connection is currently open.
     */
    public static volatile boolean RUNNING = false;
    /** 当前状态文字 */
    public static volatile String STATUS = "未开启";
    /**
     * Both are set in handleOne after a reply goes out; the counter is incremented under the class
     * lock because up to four exec threads may finish at once.
     */
    public static volatile long LAST_OK = 0;
    public static volatile long OK_COUNT = 0;

    /**
     * Tells runLoop and the watchdogs to keep going; onStartCommand also reads it so a second
     * start never spawns a second loop thread.
     */
    private volatile boolean alive = false;
    /**
     * Set only by forceReconnect and cleared by runLoop, both when a connection begins and after
     * the quick retry.
     */
    volatile boolean reconnectNow = false;
    /**
     * Lets the static healthy and poke reach the live service; it is null before onCreate and
     * after onDestroy.
     */
    private static volatile CloudService INSTANCE;
    /** 最近一次收到服务端任何数据（含 pong）的时间 */
    public static volatile long LAST_RX = 0;
    private Thread loop;
    /**
     * The current connection, replaced on every attempt and nulled by closeWs; watchdogs compare
     * their own client to it by identity to learn they are stale.
     */
    private WsClient ws;
    private ExecutorService exec;
    private ExecutorService mcpExec;
    private ConnectivityManager.NetworkCallback netCb;
    private Prefs prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING = true;
        INSTANCE = this;
        prefs = new Prefs(this);
        exec = Executors.newFixedThreadPool(4);
        // MCP 工具调用单独一池，慢工具不占收包处理的线程
        mcpExec = Executors.newFixedThreadPool(3);
        makeChannel();
        watchNetwork();
        safeForeground("正在连中转服务…");
        // 还没有同步码时先注册账号
        exec.execute(new Runnable() { public void run() {
            try {
                if (prefs.syncCode().length() == 0) CloudSync.ensureAccount(CloudService.this);
            } catch (Throwable ignored) { }
        }});
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing the cloudOn preference matters: a later system restart with a null intent then
        // hits the check below and stops instead of reconnecting.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            prefs.setCloudOn(false);
            alive = false;
            closeWs();
            unregisterNet();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean poke = intent != null && ACTION_POKE.equals(intent.getAction());
        // A null intent means the system restarted the sticky service; it is honoured only while
        // the user still has the cloud channel switched on.
        if (intent == null && !prefs.cloudOn()) { stopSelf(); return START_NOT_STICKY; }
        prefs.setCloudOn(true);
        if (alive) {
            // 已经在跑：戳一下就立刻重连
            if (poke) forceReconnect();
            return START_STICKY;
        }
        alive = true;
        loop = new Thread(new Runnable() { public void run() { runLoop(); } });
        loop.setDaemon(true);
        loop.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alive = false;
        closeWs();
        unregisterNet();
        if (exec != null) try { exec.shutdownNow(); } catch (Throwable ignored) { }
        if (mcpExec != null) try { mcpExec.shutdownNow(); } catch (Throwable ignored) { }
        RUNNING = false;
        STATUS = "未开启";
        INSTANCE = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void runLoop() {
        // attempt only feeds the status text, for example "attempt 3" after two failures; it and
        // backoff are reset once connect returns without throwing.
        int attempt = 0;
        int backoff = 2;
        while (alive) {
            attempt++;
            try {
                String url = url();
                final WsClient mine = new WsClient();
                ws = mine;
                // Clears any reconnectNow set before this connection existed, for example by onAvailable.
                // Otherwise the new connection would be dropped on its first tick.
                reconnectNow = false;
                setStatus(attempt <= 1 ? "连接中…" : "连接中…（第 " + attempt + " 次尝试）");
                startWatchdog(mine);
                mine.connect(url, new WsClient.Listener() {
                    public void onOpen() { setStatus("已连接"); }
                    public void onMessage(String text) { dispatch(text); }
                    public void onClosed(String reason) { setStatus("已断开：" + reason); }
                    public void onError(Throwable t) { }
                });
                LAST_RX = mine.lastRx();
                attempt = 0;
                backoff = 2;
                // 每秒看一次连接，约 25 秒发一个 ping
                notify("已连接");
                int tick = 0;
                while (alive && mine.isOpen()) {
                    sleep(1000);
                    LAST_RX = mine.lastRx(); // 供 healthy() 判断
                    // 接入地址变了就立刻用新地址重连
                    if (!url.equals(url())) {
                        setStatus("接入信息已改，正在用新地址重连…");
                        break;
                    }
                    if (reconnectNow) {
                        // 看门狗判定死连接 / 网络回来了，立刻重连
                        setStatus("手动重连…");
                        break;
                    }
                    // tick grows once per one-second pass, so a ping goes out about every 25
                    // seconds; if the send throws, the loop exits and the socket is redialled.
                    if (++tick % 25 == 0) {
                        try { JSONObject ping = new JSONObject(); ping.put("type", "ping"); mine.send(ping.toString()); } catch (Throwable ignored) { break; }
                    }
                    if (!mine.isOpen()) break;
                }
            } catch (Throwable t) {
                setStatus("连不上：" + brief(t) + "，正在重试");
            } finally {
                // Runs on every exit path, so ws is null before the next attempt and this
                // connection's watchdog sees c != ws and ends.
                closeWs();
            }
            if (!alive) break;
            // reconnectNow comes from forceReconnect. The retry happens after 300 ms and leaves backoff
            // unchanged, so network events and the watchdog never push the delay up.
            if (reconnectNow) {   // 看门狗/网络事件要求的立即重连，不等退避、不升等级。
                reconnectNow = false;
                sleep(300);
                continue;
            }
            // 刚从已连接断开的，状态改成重连中
            setStatus(STATUS.startsWith("已连接") ? "已断开，重连中…" : STATUS);
            // Waits grow 2, 4, 8, 16, 32, 60, 60 seconds across consecutive failures, and a
            // successful connect starts again at 2.
            sleep(backoff * 1000L);
            backoff = Math.min(60, backoff * 2);
        }
    }

    /**
     * 看门狗：每 25 秒查一次"最近一次收到服务端任何数据"（含 pong），
     * 超过 75 秒就是僵尸连接（发包不报错但收不到），强踢重连。
     */
    private void startWatchdog(final WsClient c) {
        Thread w = new Thread(new Runnable() { public void run() {
            // Each watchdog lives only as long as its own client is the current one, so a replaced
            // connection's watchdog ends after at most one 25-second sleep.
            while (c == ws && alive) {
                sleep(25000);
                if (c != ws || !alive) return;
                long now = System.currentTimeMillis();
                long rx = c.lastRx();
                // A zero lastRx never triggers the kick. With data last seen 80 seconds ago, 80000
                // > 75000 and the connection is closed.
                if (rx > 0 && now - rx > 75000) {
                    HttpSrv.note("☁ 75 秒没收到服务端数据（僵尸连接），正在重连");
                    forceReconnect();
                    return;
                }
                // 主动发 ping，让服务端有数据回来
                try {
                    c.send("{\"type\":\"ping\",\"t\":" + now + "}");
                } catch (Throwable e) { forceReconnect(); return; }
            }
        }});
        w.setDaemon(true);
        w.start();
    }

    /** 强制立刻重连（踢掉当前连接；runLoop 因连接关闭自动重拨） */
    private void forceReconnect() {
        // The flag must be set before the close, so that when runLoop leaves its inner loop it
        // already sees reconnectNow and skips the backoff.
        reconnectNow = true;
        WsClient c = ws;
        if (c != null) try { c.close(); } catch (Throwable ignored) { }
    }

    /** 给"检测功能"用：判定此刻云通道是否真在工作。 */
    public static boolean healthy() {
        CloudService s = INSTANCE;
        if (s == null || !s.alive) return false;
        WsClient c = s.ws;
        if (c == null || !c.isOpen()) return false;
        long rx = LAST_RX;
        // Data seen 60 seconds ago counts as healthy, 95 seconds ago does not; LAST_RX is
        // refreshed once a second by runLoop.
        return rx > 0 && System.currentTimeMillis() - rx < 90_000; // 90 秒没数据即判不健康
    }

    /** 外部戳它：没在跑就启动，活着就强制重连一次 */
    public static void poke(Context ctx) {
        CloudService s = INSTANCE;
        if (s == null || !s.alive) {
            // With no running instance this starts the service, unless ctx is null, in which case
            // nothing happens.
            if (ctx != null) start(ctx);
        } else {
            s.forceReconnect();
        }
    }

    /** 网络可用时立刻触发重连，不用等超时 */
    private void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netCb = new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network n) {
                    // 网络回来了：无论如何立刻重连一次
                    HttpSrv.note("☁ 网络可用，马上重连");
                    forceReconnect();
                }
                public void onLost(Network n) {
                    setStatus("网络断了，等网络回来");
                }
            };
            // The default-network callback reports changes of the network the app's traffic uses,
            // and every onAvailable forces a reconnect.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Throwable t) { Log.w(GuardService.TAG, "cloud net callback failed", t); }
    }

    private void unregisterNet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null && netCb != null) cm.unregisterNetworkCallback(netCb);
        } catch (Throwable ignored) { }
        // Cleared so the second call, when STOP is followed by onDestroy, does not unregister the
        // same callback again.
        netCb = null;
    }

    private String url() {
        // 优先用 CloudSync 给的地址
        String syncUrl = CloudSync.wsUrl(prefs);
        if (syncUrl.length() > 0) return syncUrl;
        // 没有就用本地配置兜底（http→ws）
        String base = prefs.cloudBase();
        if (base.startsWith("https://")) base = "wss://" + base.substring(8);
        else if (base.startsWith("http://")) base = "ws://" + base.substring(7);
        return base + "/u/" + prefs.cloudUid() + "/connect?token=" + prefs.cloudToken();
    }

    /**
     * Interrupts are swallowed, so a sleeping loop or watchdog ends only when alive or ws changes,
     * not when interrupted.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (Throwable ignored) { } }

    private void closeWs() {
        WsClient c = ws;
        // ws is nulled before the close so watchdogs and handleOne stop using this client as soon
        // as possible.
        ws = null;
        if (c != null) try { c.close(); } catch (Throwable ignored) { }
    }

    /** 把收到的消息丢线程池处理，收包线程不堵。 */
    private void dispatch(final String text) {
        // After shutdownNow in onDestroy, execute throws and the message is dropped silently.
        if (exec == null) return;
        try { exec.execute(new Runnable() { public void run() { handleOne(text); } }); }
        catch (Throwable ignored) { }
    }

    private void handleOne(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("type", "");
            if ("pong".equals(type)) return;
            // 服务端推来的同步通知交给 CloudSync
            if ("sync".equals(type)) {
                CloudSync.onPeerChange(this, msg.optString("kind", ""), msg.optString("key", ""));
                return;
            }
            if ("ping".equals(type)) {
                if (ws != null) try { ws.send("{\"type\":\"pong\",\"t\":" + System.currentTimeMillis() + "}"); } catch (Throwable ignored) { }
                return;
            }
            String rid = msg.optString("rid", "");
            // Anything that is not pong, sync or ping and has no rid is ignored, because a reply
            // without rid could not be matched by the relay.
            if (rid.length() == 0) return;
            String body = msg.optString("body", "");
            String out = runTool(body);
            JSONObject reply = new JSONObject();
            reply.put("rid", rid);
            reply.put("body", out);
            // The reply uses whichever connection is current when the tool finishes. If none is
            // open, the result is not sent.
            WsClient c = ws;
            if (c != null) c.send(reply.toString());
            LAST_OK = System.currentTimeMillis();
            synchronized (CloudService.class) { OK_COUNT++; }
            HttpSrv.note("☁ 云通道处理了一次请求（累计 " + OK_COUNT + " 次）");
        } catch (Throwable t) {
            Log.w(GuardService.TAG, "cloud handle failed", t);
        }
    }

    /** 在独立线程池里执行 MCP 请求，超过 40 秒就先回错误，别让对面干等。 */
    private String runTool(final String body) {
        // 工具名只用于超时提示
        String name = "";
        try {
            // The name is read from params.name for the timeout message and stays blank when the
            // body is not JSON or has no params.
            JSONObject p = new JSONObject(body).optJSONObject("params");
            if (p != null) name = p.optString("name", "");
        } catch (Throwable ignored) { }

        final int timeoutSec = 40;
        try {
            Future<String> f = mcpExec.submit(new Callable<String>() {
                public String call() {
                    String r = Mcp.handle(body, CloudService.this);
                    // A null result from Mcp.handle becomes an empty JSON-RPC result, so the relay
                    // always receives a body.
                    return r == null ? "{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":{}}" : r;
                }
            });
            // On timeout the task is not cancelled; it keeps running and holds one of the three
            // mcpExec threads until it finishes.
            return f.get(timeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            HttpSrv.note("☁ 工具 " + name + " 跑超过 " + timeoutSec + " 秒，已提前返回错误（它可能还卡在 TickTick 上）");
            // -32603 is the JSON-RPC internal-error code. The message goes through esc so the
            // hand-built JSON stays valid.
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\""
                    + esc("工具 " + name + " 跑了 " + timeoutSec + " 秒还没结束，先返回了。"
                        + "常见原因：等 TickTick 超时。稍后重试，或先用不带 TickTick 的参数。") + "\"}}";
        } catch (Throwable t) {
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32603,\"message\":\""
                    + esc(brief(t)) + "\"}}";
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Keeps at most 200 characters, escapes quotes and backslashes and turns control
        // characters into spaces, so a"b becomes a\"b and a newline becomes a space.
        for (int i = 0; i < s.length() && i < 200; i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }

    static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        // An exception with no message reports its simple class name, for example
        // SocketTimeoutException.
        if (m == null || m.length() == 0) m = t.getClass().getSimpleName();
        return m;
    }

    /**
     * Every status change goes to three places at once: the static STATUS read by other code, the
     * global log and the notification text.
     */
    private void setStatus(String s) {
        STATUS = s;
        HttpSrv.note("☁ " + s); // 同步进全局日志
        try { notify(s); } catch (Throwable ignored) { }
    }

    // ---- foreground notification ----
    private void makeChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Minimum importance and no badge keep the always-on status notification quiet.
        NotificationChannel nc = new NotificationChannel("cloud_fg", "云通道状态", NotificationManager.IMPORTANCE_MIN);
        nc.setShowBadge(false);
        nm.createNotificationChannel(nc);
    }

    private Notification notif(String text) {
        Intent open = new Intent(this, ApiActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The PendingIntent is marked immutable; newer Android versions require each PendingIntent
        // to declare its mutability.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "cloud_fg");
        b.setSmallIcon(R.drawable.ic_notify);
        GuardService.setLarge(this, b);
        b.setContentTitle("云通道");
        b.setContentText(text);
        b.setOngoing(true);
        b.setContentIntent(pi);
        return b.build();
    }

    private void safeForeground(String text) {
        // After startForegroundService the service must call startForeground promptly; a failure
        // here is only logged.
        try { startForeground(NOTI, notif(text)); }
        catch (Throwable t) { Log.w(GuardService.TAG, "cloud fg failed", t); }
    }

    private void notify(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTI, notif(text));
        } catch (Throwable ignored) { }
    }

    // ---- public helpers for the page ----
    public static String mcpUrl(Prefs p) {
        // Uses the same preference order as url(), but keeps the http or https base as it is,
        // because this address is for plain HTTP MCP calls.
        String syncUrl = CloudSync.mcpUrl(p);
        if (syncUrl.length() > 0) return syncUrl;
        return p.cloudBase() + "/u/" + p.cloudUid() + "/mcp?token=" + p.cloudToken();
    }

    /** 当前时间 HH:mm:ss */
    public static String at() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, CloudService.class);
        try { ctx.startForegroundService(i); } catch (Throwable t) { Log.w(GuardService.TAG, "CloudService.start failed", t); }
    }

    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, CloudService.class);
        i.setAction(ACTION_STOP);
        // Delivered through startService so the running instance handles ACTION_STOP in
        // onStartCommand and turns the cloudOn preference off.
        try { ctx.startService(i); } catch (Throwable t) { Log.w(GuardService.TAG, "CloudService.stop failed", t); }
    }
}
