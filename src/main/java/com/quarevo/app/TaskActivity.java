/*
 * Builds a scrolling screen in code with a status card, a sync button, a button that launches
 * another app, and two lists of pending tasks: those due before the end of today and all the rest.
 * render() draws everything only from TaskStore and Prefs, so sync() fetches on a worker thread,
 * writes the tasks and status text into those stores, then posts back to the main thread to clear
 * the flag and call render(). onCreate shows the cached state first and then starts a silent sync.
 * Tapping a row's done button hands the task to TaskActions and re-renders when it calls back.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 「今日待办」页。
 * 任务只在 TickTick 里管；这里只负责：看今天、手动同步、打开 TickTick 去改、点掉一个任务。
 */
public class TaskActivity extends Activity {

    private Prefs prefs;
    private Ui ui;
    private TaskStore store;
    /**
     * Bound to the main looper so the worker thread in sync() can post view updates back to the UI
     * thread.
     */
    private Handler handler;

    // 动态区域
    private TextView statusLine1, statusLine2, statusLine3;
    private LinearLayout listToday, listLater;
    private TextView hToday, hLater;
    private Button syncBtn;

    /**
     * Set before the worker starts and cleared only in the posted runnable, so a second sync
     * request while a fetch is running returns early; it is read and written only on the main
     * thread.
     */
    private boolean syncing = false;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.set(Theme.load(this));
        prefs = new Prefs(this);
        store = new TaskStore(this);
        ui = new Ui(this);
        handler = new Handler(Looper.getMainLooper());

        ScrollView sv = new ScrollView(this);
        sv.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        sv.addView(root);

        // 顶部：返回 + 标题
        LinearLayout top = ui.row();
        Button back = ui.tiny("← 返回", new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        // Zeroing both minimums keeps the button at the 44dp height given in its layout params.
        back.setMinHeight(0); back.setMinimumHeight(0);
        top.addView(back, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        TextView title = ui.pageTitle("今日待办");
        LinearLayout.LayoutParams tp = ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = ui.dp(12);
        top.addView(title, tp);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        root.addView(top);

        TextView hint = ui.hint("任务只在 TickTick 里管，这里跟着变");
        hint.setPadding(0, ui.dp(6), 0, ui.dp(16));
        root.addView(hint);

        // 状态 + 按钮区 
        LinearLayout stat = ui.card();
        root.addView(stat, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusLine1 = ui.tv("", 15, ui.ink());
        stat.addView(statusLine1);
        statusLine2 = ui.tv("", 13, ui.sub());
        stat.addView(statusLine2, ui.lpTop(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        statusLine3 = ui.tv("", 13, ui.sub());
        stat.addView(statusLine3, ui.lpTop(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));

        LinearLayout btns = ui.row();
        syncBtn = ui.primary("↻ 立即同步", new View.OnClickListener() {
            public void onClick(View v) { sync(true); }
        });
        syncBtn.setMinHeight(0); syncBtn.setMinimumHeight(0);
        // Width 0 with weight 1 on both buttons splits the row evenly between them.
        btns.addView(syncBtn, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        Button open = ui.ghost("打开 TickTick", new View.OnClickListener() {
            public void onClick(View v) { openTickTick(); }
        });
        open.setMinHeight(0); open.setMinimumHeight(0);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, ui.dp(48), 1);
        op.leftMargin = ui.dp(12);
        btns.addView(open, op);
        root.addView(btns, ui.lpTop(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));

        // 今天
        hToday = ui.sectionTitle("");
        root.addView(hToday, ui.lpTop(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 22));
        listToday = new LinearLayout(this); listToday.setOrientation(LinearLayout.VERTICAL);
        root.addView(listToday, ui.lpCard());

        // 接下来 7 天
        hLater = ui.sectionTitle("");
        root.addView(hLater, ui.lpTop(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 22));
        listLater = new LinearLayout(this); listLater.setOrientation(LinearLayout.VERTICAL);
        root.addView(listLater, ui.lpCard());

        setContentView(ui.wrapBackground(sv));
        // Draws cached data immediately, before any network result arrives.
        render();
        // 页面一开就自动同步一次（不弹 Toast）
        sync(false);
    }

    /** 打开 TickTick 官方 App */
    private void openTickTick() {
        try {
            // Returns null when that package is not installed or has no launchable activity, which
            // is handled by the toast below.
            Intent i = getPackageManager().getLaunchIntentForPackage("com.ticktick.task");
            if (i == null) { Toast.makeText(this, "没找到 TickTick App", Toast.LENGTH_SHORT).show(); return; }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, "打不开 TickTick：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 立即同步：拉 TickTick → 合并缓存 → 重画。 */
    private void sync(final boolean manual) {
        // Ignores the request while a sync is in flight; a manual tap then shows no toast.
        if (syncing) return;
        String token = prefs.ttToken();
        TickTick tt = new TickTick(token);
        // The token is checked here on the main thread so the missing-token toast can be shown;
        // the automatic sync from onCreate stays silent. The worker reads the token again and
        // builds its own client.
        if (!tt.ready()) { if (manual) Toast.makeText(this, "还没填 TickTick Token，去设置里填一下", Toast.LENGTH_LONG).show(); return; }
        syncing = true;
        if (manual) Toast.makeText(this, "同步中…", Toast.LENGTH_SHORT).show();
        // 网络放后台线程，别卡 UI
        new Thread(new Runnable() { public void run() {
            // done = -1 marks a failed completed-count fetch so the stored count is left as it
            // was.
            int today = 0, done = 0; boolean ok = false; String err = null;
            try {
                TickTick tick = new TickTick(prefs.ttToken());
                List<Task> a = null, b = null;
                // Each fetch is guarded on its own; err keeps only the first failure message.
                try { a = tick.todayUndone(); } catch (Throwable e) { err = brief(e); }
                try { b = tick.next7dayUndone(); } catch (Throwable e) { if (err == null) err = brief(e); }
                try { done = tick.completedToday().size(); } catch (Throwable e) { if (err == null) err = brief(e); done = -1; }
                
                // The cache is replaced only when the today list arrived. If only b failed, just
                // the today list is saved; if a failed, the old cache stays even when b succeeded.
                if (a != null) {
                    List<Task> extra = new ArrayList<Task>();
                    if (b != null) {
                        for (int i = 0; i < b.size(); i++) {
                            Task t = b.get(i); boolean dup = false;
                            // Drops later tasks whose id already appears in a. Example: a = [x,
                            // y], b = [x, z] gives merged = [x, y, z].
                            for (int j = 0; j < a.size(); j++) if (a.get(j).id.equals(t.id)) { dup = true; break; }
                            if (!dup) extra.add(t);
                        }
                    }
                    List<Task> merged = new ArrayList<Task>();
                    merged.addAll(a);
                    merged.addAll(extra);
                    // Overwrites the whole stored list, so any task not in this batch, done or
                    // not, is gone from the cache.
                    store.replaceAll(merged);
                    today = a.size();
                    ok = true;
                }
                // Saved even when the list fetches failed, as long as the count fetch succeeded.
                if (done >= 0) prefs.setTtDoneToday(done);
                // The message counts store.today(), which re-splits the stored tasks by due date,
                // so it can differ from todayF (a.size()) shown in the toast.
                if (ok) { prefs.setTtSyncAt(System.currentTimeMillis()); prefs.setTtMsg("同步成功：" + store.today().size() + " 件待办 / 已完成 " + prefs.ttDoneToday() + " 件"); }
                else prefs.setTtMsg("同步失败：" + (err == null ? "未知错误" : err));
            } catch (Throwable t) { err = brief(t); prefs.setTtMsg("同步失败：" + err); }
            // Final copies so the posted anonymous runnable can read the results.
            final boolean okF = ok; final String errF = err; final int todayF = today;
            handler.post(new Runnable() { public void run() {
                syncing = false; render();
                if (manual) Toast.makeText(TaskActivity.this,
                        okF ? "同步完成，今日待办 " + todayF + " 件" : "同步失败：" + errF, Toast.LENGTH_LONG).show();
            }});
        }}).start();
    }

    /**
     * Gives the exception message, or the exception's simple class name when the message is null,
     * so error texts are never blank for a real exception.
     */
    private static String brief(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : m;
    }

    private void render() {
        // Returns early while the views have not been created.
        if (statusLine1 == null) return;
        List<Task> today = store.today();
        List<Task> later = store.later();
        int done = prefs.ttDoneToday();
        // Quota is per-task minutes times completed count when enabled, else 0. Example: 10 per
        // task and 3 done gives 30.
        int quota = prefs.quotaOn() ? prefs.quotaPerTask() * done : 0;
        // Integer division rounds down, e.g. 125 seconds shows as 2 minutes.
        int playMin = prefs.todaySec() / 60;

        statusLine1.setText(prefs.ttMsg().length() > 0 ? prefs.ttMsg() : "还没同步过");
        long at = prefs.ttSyncAt();
        // A non-positive timestamp means no successful sync yet, and the prompt is shown instead
        // of a time.
        statusLine2.setText(at > 0 ? ("上次同步 " + new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(at))) : "点右边按钮同步一次");
        statusLine3.setText("今日待办 " + today.size() + " 件 · 已完成 " + done + " 件" + " · 娱乐额度 " + quota + " 分钟" + "　已玩 " + playMin + " 分钟");

        // Both lists are rebuilt from scratch on every render, so repeated calls do not stack
        // rows.
        listToday.removeAllViews();
        listLater.removeAllViews();
        hToday.setText("今天（" + today.size() + "）");
        hLater.setText("接下来 7 天（" + later.size() + "）");

        // When the list is empty the loop below adds nothing, leaving only this placeholder card.
        if (today.isEmpty()) { 
            listToday.addView(emptyCard("今天没有待办 —— 去 TickTick 安排几件吧"));
        }
        for (int i = 0; i < today.size(); i++) {
            listToday.addView(row(today.get(i)));
        }
        if (later.isEmpty()) { 
            listLater.addView(emptyCard("接下来 7 天也没有安排"));
        }
        for (int i = 0; i < later.size(); i++) {
            listLater.addView(row(later.get(i)));
        }
    }

    private View emptyCard(String m) {
        LinearLayout c = ui.card();
        c.addView(ui.hint(m));
        LinearLayout.LayoutParams lp = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ui.dp(8);
        c.setLayoutParams(lp);
        return c;
    }

    private View row(final Task t) {
        LinearLayout card = ui.card();
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(12), ui.dp(12), ui.dp(12));
        LinearLayout.LayoutParams lp = ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ui.dp(8);
        card.setLayoutParams(lp);

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        card.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView title = ui.itemTitle(t.title);
        txt.addView(title);
        // Overdue is judged against the current time when the row is built; an overdue task's
        // subtitle uses the warning colour.
        boolean over = t.overdue(System.currentTimeMillis());
        TextView sub = ui.tv(t.dueText() + " · " + t.priName() + "优先"
                + (t.column.length() > 0 ? " · " + t.column : ""),
                12, over ? ui.warn() : ui.sub());
        sub.setPadding(0, ui.dp(4), 0, 0);
        txt.addView(sub);

        Button done = ui.tiny("✓ 做完", new View.OnClickListener() {
            public void onClick(View v) { complete(t); }
        });
        done.setMinHeight(0); done.setMinimumHeight(0);
        card.addView(done, ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(44)));
        return card;
    }

    /** 点"做完"：交给 TaskActions 处理，处理完重画。 */
    private void complete(Task t) {
        // The callback re-renders so both lists and the status line reflect whatever TaskActions
        // changed in the store or prefs.
        TaskActions.complete(this, prefs, store, t, new TaskActions.After() {
            public void done() { render(); }
        });
    }
}
