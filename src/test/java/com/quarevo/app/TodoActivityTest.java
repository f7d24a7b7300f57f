package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J14: the 待办 tab adds a to-do with a due date, ticks it and deletes it, through its own controls. */
@RunWith(RobolectricTestRunner.class)
public class TodoActivityTest {

    /**
     * Reads the whole file as UTF-8 so the Chinese title can be matched inside the raw JSON.
     */
    private static String body(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    @Test public void addTickDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TodoActivity a = Robolectric.buildActivity(TodoActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        String today = Todos.today();
        // The file checks below assume that an item due today is written to today's file.
        File f = Todos.file(ctx, today);

        TestUi.field(decor, "要做什么").setText("交实验报告");
        TestUi.field(decor, "yyyy-MM-dd 或 M-D，不填也行").setText(today);
        TestUi.click(a, "加上这条");
        // Passing false lists only open items; passing true also includes ticked ones, as the
        // checks after ticking show.
        JSONArray open = Todos.list(ctx, false);
        assertEquals(1, open.length());
        assertEquals(today, open.getJSONObject(0).getString("due"));
        assertTrue(body(f).contains("交实验报告"));
        assertTrue(TestUi.hasText(a, "今天到期"));

        // Tapping the title reaches the row's clickable parent, which ticks the item.
        TestUi.click(a, "交实验报告");           // 勾掉
        assertEquals(0, Todos.list(ctx, false).length());
        assertTrue(Todos.list(ctx, true).getJSONObject(0).getBoolean("done"));
        assertTrue(body(f).contains("\"done\":true"));

        TestUi.click(a, "改");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button deletes the item from both the list and the file.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Todos.list(ctx, true).length());
        assertFalse(body(f).contains("交实验报告"));
    }
}
