package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J17: the review by plan block. */
@RunWith(RobolectricTestRunner.class)
public class MomentTest {

    @Test public void blockWithoutRecordCanBeBackfilled() {
        Context c = RuntimeEnvironment.getApplication();
        String day = Moments.today();
        new Prefs(c).setPlanJson(day, "{\"blocks\":[{\"start\":\"09:00\",\"end\":\"10:00\",\"title\":\"读书\"}]}");
        MomentActivity a = Robolectric.buildActivity(MomentActivity.class).setup().get();
        View row = (View) TestUi.find(a.getWindow().getDecorView(), "读书").getParent().getParent();
        assertTrue(row.performClick());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        firstEdit(d.getWindow().getDecorView()).setText("其实在刷手机");   // the note field comes first
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        JSONArray list = Moments.list(c, day, 0);
        assertEquals(1, list.length());
        assertEquals("其实在刷手机", list.optJSONObject(0).optString("note"));
        assertEquals(Moments.at(day, "09:00"), list.optJSONObject(0).optLong("from_t"));
    }

    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
