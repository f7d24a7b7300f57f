/*
 * Runs one TickTick pull on a background thread, using the static running flag and lastAt time so
 * only one sync runs at once and non-forced requests within MIN_GAP of the last finish are
 * skipped. request checks, in order, busy, throttle, feature switch and token length before
 * starting the thread. The thread fetches today's undone tasks, the next 7 days' undone tasks and
 * today's completed count, each in its own try so one failure doesn't stop the others. Every path
 * ends in post, which delivers the callback on the main looper.
 */
package com.quarevo.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟 TickTick 同步的入口：同一时间只跑一次，非强制请求 30 秒内只跑一次。
 */
public class Sync {
    private static boolean running = false;
    private static long lastAt = 0;
    public static final long MIN_GAP = 30 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isRunning() { return running; }
    public static long lastAt() { return lastAt; }

    /** 异常的简短描述：有消息用消息，没有就用类名。 */
    private static String brief(Throwable e) {
        if (e == null) return "";
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : m;
    }

    public interface Done {
        /** 回调一律落到主线程。changed=true 表示今天的任务拉到了并写进了本地。 */
        void onDone(String error, boolean changed);
    }

    /** @param force 为 true 时跳过 30 秒节流。 */
    public static void request(final Prefs prefs, final TaskStore store, boolean force, final Done cb) {
        // Busy and throttled requests both report no error and no change.
        if (running) { post(cb, null, false); return; }
        long now = System.currentTimeMillis();
        // lastAt is set when a run finishes, so with a finish at t a non-forced request at t+20s
        // is skipped and one at t+31s runs; the initial 0 always passes.
        if (!force && now - lastAt < MIN_GAP) { post(cb, null, false); return; }
        if (!prefs.ttOn()) { post(cb, "TickTick 联动没开", false); return; }
        final String token = prefs.ttToken();
        // Tokens shorter than 8 characters count as missing.
        if (token == null || token.length() < 8) { post(cb, "还没填 TickTick Token", false); return; }

        // Set on the calling thread before the worker starts, so a request arriving right after
        // sees the sync as busy.
        running = true;
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                boolean changed = false;
                try {
                    TickTick tt = new TickTick(token);
                    // 今天的和未来 7 天的合并，未来的里去掉今天已有的
                    List<Task> today = null, future = null;
                    try { today = tt.todayUndone(); } catch (Throwable e) { err = brief(e); }
                    // err keeps only the first failure among the three fetches.
                    try { future = tt.next7dayUndone(); } catch (Throwable e) { if (err == null) err = brief(e); }
                    int doneN = -1;
                    try { doneN = tt.completedToday().size(); } catch (Throwable e) { if (err == null) err = brief(e); }
                    // The store is replaced only when today's fetch succeeded; if the future fetch
                    // failed the list is just today's tasks, and future tasks whose id is already
                    // in today's list are skipped.
                    if (today != null) {
                        List<Task> all = new ArrayList<>(today);
                        if (future != null) for (Task t : future) {
                            boolean dup = false;
                            for (Task o : today) if (o.id.equals(t.id)) { dup = true; break; }
                            if (!dup) all.add(t);
                        }
                        store.replaceAll(all);
                        changed = true;
                    }
                    // -1 marks a failed count fetch, leaving the stored count untouched.
                    if (doneN >= 0) prefs.setTtDoneToday(doneN);
                    if (today != null) {
                        prefs.setTtSyncAt(System.currentTimeMillis());
                        prefs.setTtMsg("同步成功：" + store.today().size() + " 件待办 / 已完成 "
                                + prefs.ttDoneToday() + " 件");
                    } else {
                        prefs.setTtMsg("同步失败：" + (err == null ? "未知错误" : err));
                    }
                } catch (Throwable e) {
                    err = brief(e);
                    prefs.setTtMsg("同步失败：" + err);
                } finally {
                    // Runs even after an exception, so a failed sync also clears the busy flag and
                    // starts the 30-second throttle.
                    running = false;
                    lastAt = System.currentTimeMillis();
                }
                // When the store changed, the error is dropped even if the future list or count
                // fetch failed.
                post(cb, changed ? null : err, changed);
            }
        }).start();
    }

    private static void post(final Done cb, final String err, final boolean changed) {
        // A null callback is allowed and simply skipped.
        if (cb == null) return;
        MAIN.post(new Runnable() { @Override public void run() { cb.onDone(err, changed); } });
    }
}
