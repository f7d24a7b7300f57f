package com.quarevo.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds and presses views by their text, as a user would. */
final class TestUi {
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean hasText(Activity a, String text) { return find(a.getWindow().getDecorView(), text) != null; }

    static void click(Activity a, String text) {
        View t = find(a.getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("no view with text " + text);
        // 像手指一样：字本身不可点时，点到的是包着它的那一层
        while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
