/*
 * Runs NotesActivity under Robolectric and follows one note from creation to deletion, reading
 * Notes storage after each step. The note is written with a start and end time. The day pager then
 * moves back one day and forward again, and the note is edited and finally deleted through the
 * dialog opened by tapping its text.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J16: 「我记的」 writes a note with a time span, pages through days, edits and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Test public void addBrowseEditDelete() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        NotesActivity a = Robolectric.buildActivity(NotesActivity.class).setup().get();
        View decor = a.getWindow().getDecorView();
        String today = Notes.today();

        TestUi.field(decor, "今天做了什么 / 感觉怎么样 / 卡在哪，随便写").setText("复习线代");
        // Both span fields share the hint HH:MM; index 0 is the start and index 1 the end.
        List<EditText> span = TestUi.fields(decor, "HH:MM");
        span.get(0).setText("09:30");
        span.get(1).setText("10:10");
        TestUi.click(a, "记下这条");
        assertEquals("已记下", ShadowToast.getTextOfLatestToast());
        JSONObject n = Notes.list(c, today, 0).getJSONObject(0);
        assertEquals("复习线代", n.getString("text"));
        // from_t holds the start as epoch milliseconds, the same value Notes.at gives for today
        // and 09:30.
        assertEquals(Notes.at(today, "09:30"), n.getLong("from_t"));
        assertTrue(TestUi.hasText(a, "时段 09:30–10:10"));
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
        assertEquals(-2, TestUi.find(decor, "改 ›").getLayoutParams().width);   // wraps the word, not 8 dp

        TestUi.click(a, "‹ 前一天");
        // The header now shows the date 86400000 ms, one day, before the start of today.
        assertTrue(TestUi.hasText(a, Notes.ymd(Notes.dayStart(today) - 86400000L)));
        assertTrue(TestUi.hasText(a, "这天还没写。上面写一条，就会出现在这里。"));
        TestUi.click(a, "后一天 ›");
        TestUi.click(a, "后一天 ›");                        // no day after today
        assertTrue(TestUi.hasText(a, "今天 1 条"));

        TestUi.click(decor, "复习线代");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) TestUi.find(d.getWindow().getDecorView(), "复习线代")).setText("复习线代第二章");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        n = Notes.list(c, today, 0).getJSONObject(0);
        assertEquals("复习线代第二章", n.getString("text"));
        assertTrue(n.has("edited"));
        assertTrue(TestUi.hasText(a, "复习线代第二章"));

        TestUi.click(decor, "复习线代第二章");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button deletes the note; the store count drops to 0 and a toast confirms it.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Notes.count(c, today));
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
    }
}
