package com.quarevo.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Presses what a user presses: the clickable row around a text, in a page, a dialog or an overlay window. */
final class Tap {
    static void text(View root, String text) {
        View v = TestUi.find(root, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The inputs whose hint is the given text, in screen order. */
    static List<EditText> fields(View v, String hint, List<EditText> out) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), hint, out);
        return out;
    }

    static EditText field(View v, String hint) {
        List<EditText> l = fields(v, hint, new ArrayList<EditText>());
        if (l.isEmpty()) throw new AssertionError("no input with hint " + hint);
        return l.get(0);
    }

    /** The overlay window (added through the WindowManager) that shows this text, or null. */
    static View window(String text) {
        Context c = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (TestUi.find(v, text) != null) return v;
        return null;
    }

    /** A zone where it is now about noon, so times a little before and after now fall on today. */
    static void noon() {
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - System.currentTimeMillis() / 3600000L % 24)));
    }
}
