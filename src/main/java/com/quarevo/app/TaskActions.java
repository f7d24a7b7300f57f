/*
 * Two static helpers for a task opened from an Activity. complete checks the token, sends the
 * completion to TickTick on a new thread, then on the main looper either removes the task locally
 * and bumps today's completed count or shows the error, and notifies the After callback of the
 * outcome. openTickTick launches the TickTick app by package name.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 待办的两个出口：打开 TickTick、把它标完成（回写 TickTick）。
 */
public class TaskActions {

    public interface After {
        void done();
        /** 默认什么也不做 */
        default void onFail(String error) {}
    }

    public static void complete(final Activity act, final Prefs P, final TaskStore S,
                                final Task task, final After after) {
        // If the token isn't ready, no request is made and neither After method is called.
        if (!new TickTick(P.ttToken()).ready()) {
            Toast.makeText(act, "TickTick Token 没填", Toast.LENGTH_SHORT).show();
            return;
        }
        // 请求在后台线程，结果回主线程处理
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                // Both a false result and an exception become an error string; a null exception
                // message becomes "null".
                try { if (!new TickTick(P.ttToken()).complete(task.projectId, task.id)) err = "TickTick 没标成完成"; }
                catch (Throwable e) { err = String.valueOf(e.getMessage()); }
                final String fe = err;
                h.post(new Runnable() {
                    @Override public void run() {
                        if (fe == null) {
                            // Local removal and the count bump happen only after TickTick
                            // confirmed, and on the main thread.
                            S.remove(task.id);
                            P.setTtDoneToday(P.ttDoneToday() + 1);
                            Toast.makeText(act, "已标记完成", Toast.LENGTH_SHORT).show();
                            if (after != null) after.done();
                        } else {
                            Toast.makeText(act, "回写失败：" + fe, Toast.LENGTH_LONG).show();
                            if (after != null) after.onFail(fe);
                        }
                    }
                });
            }
        }).start();
    }

    public static void openTickTick(Activity act) {
        try {
            // Returns null when the package isn't installed or has no launcher activity.
            Intent i = act.getPackageManager().getLaunchIntentForPackage("com.ticktick.task");
            if (i == null) { Toast.makeText(act, "没找到 TickTick", Toast.LENGTH_SHORT).show(); return; }
            // NEW_TASK starts TickTick in its own task rather than on top of this app's stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable ignore) {}
    }
}
