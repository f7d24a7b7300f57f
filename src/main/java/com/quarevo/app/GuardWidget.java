/*
 * Draws the home-screen widget's "now" card. refresh, reached from onUpdate, finds the placed
 * widget ids and pushes the views built by views(). views loads today's blocks through Timeline
 * and shows the current block, or else the next one, or else an empty message. It computes the
 * elapsed percent of the current block, picks the mood image, applies dark-theme colours, and
 * makes the whole card open MainActivity.
 */
package com.quarevo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

/** 桌面小组件：和首页英雄区同一张「现在」卡——正在做 / 接下来、时间、进度、心情。点了打开 App。 */
public class GuardWidget extends AppWidgetProvider {

    /**
     * The ids handed in by the system are ignored; refresh redraws every placed instance.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { refresh(c); }

    /** 桌面上放了小组件才重画；出错忽略。 */
    public static void refresh(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] ids = m.getAppWidgetIds(new ComponentName(c, GuardWidget.class));
            // With nothing placed it returns before building views, so prefs and tasks are not
            // loaded.
            if (ids == null || ids.length == 0) return;
            m.updateAppWidget(ids, views(c));
        } catch (Throwable ignored) {}
    }

    private static RemoteViews views(Context c) {
        Prefs p = new Prefs(c);
        Calendar cal = Calendar.getInstance();
        // Minutes since midnight, the same scale as startMin and endMin.
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        List<Plan.Block> b = Timeline.blocksFor(p, new TaskStore(c), Plan.today());
        int cur = Timeline.curIdx(b, now), nxt = Timeline.nextIdx(b, now);
        String tag, title, time = ""; int pct = -1;
        if (cur >= 0) {
            Plan.Block x = b.get(cur); tag = "现在正在做"; title = x.title; time = x.start + " – " + x.end;
            int s = x.startMin(), e = x.endMin();
            // The e > s check keeps zero-length or reversed blocks from dividing by zero. For a
            // block from 540 to 600 with now at 555: 15 * 100 / 60 = 25. The result is clamped to
            // 0..100.
            if (e > s) pct = Math.max(0, Math.min(100, (now - s) * 100 / (e - s)));
        } else if (nxt >= 0) { Plan.Block x = b.get(nxt); tag = "接下来"; title = x.title; time = x.start + " – " + x.end; }
        else { tag = "现在没有安排"; title = b.isEmpty() ? "今天还没排计划" : "今天的事都排完了"; }

        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_main);
        v.setTextViewText(R.id.w_tag, tag);
        v.setTextViewText(R.id.w_title, title);
        v.setTextViewText(R.id.w_time, time);
        v.setImageViewResource(R.id.w_face, Art.moodFor(p, cur >= 0 ? b.get(cur) : null, now, false));
        // pct stays -1 whenever there is no current block, so the bar is hidden for "next" and
        // empty states.
        if (pct >= 0) { v.setProgressBar(R.id.w_bar, 100, pct, false); v.setViewVisibility(R.id.w_bar, View.VISIBLE); }
        else v.setViewVisibility(R.id.w_bar, View.GONE);
        // 深色主题：深底 + Theme 的浅字
        Theme th = Theme.load(c);
        v.setInt(R.id.w_root, "setBackgroundResource", th.dark ? R.drawable.widget_bg_dark : R.drawable.widget_bg);
        // In the light theme the layout's own colours stay; in the dark theme only the title and
        // time are recoloured, and the tag is left as is.
        if (th.dark) { v.setTextColor(R.id.w_title, th.ink()); v.setTextColor(R.id.w_time, th.sub()); }
        // Request code 0 with FLAG_UPDATE_CURRENT means every refresh reuses one PendingIntent
        // instead of creating new ones.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }
}
