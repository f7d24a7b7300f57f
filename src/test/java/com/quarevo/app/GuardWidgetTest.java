/*
 * Places a widget through Robolectric's widget manager and saves today's plan with a single block.
 * It then calls GuardWidget.refresh and reads the placed widget's views back to check the tag, the
 * block title and its start–end range.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J9: the home-screen widget shows the plan block running now. */
@RunWith(RobolectricTestRunner.class)
public class GuardWidgetTest {

    @Test public void refreshFillsAPlacedWidgetWithTheCurrentPlanBlock() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager sw = Shadows.shadowOf(AppWidgetManager.getInstance(c));
        int id = sw.createWidget(GuardWidget.class, R.layout.widget_main);

        Plan p = new Plan(); p.date = Plan.today();
        // A block from 00:00 to 24:00 covers every moment of the day, so it is the current block
        // whenever the test runs.
        Plan.Block b = new Plan.Block(); b.start = "00:00"; b.end = "24:00"; b.title = "背单词";
        p.blocks.add(b);
        new Prefs(c).setPlanJson(p.date, p.toJson().toString());
        // The plan goes in through Prefs as JSON, the same way the app stores it, before the
        // widget is asked to redraw.
        GuardWidget.refresh(c);

        View v = sw.getViewFor(id);
        assertEquals("现在正在做", ((TextView) v.findViewById(R.id.w_tag)).getText().toString());
        assertEquals("背单词", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("00:00 – 24:00", ((TextView) v.findViewById(R.id.w_time)).getText().toString());
    }
}
