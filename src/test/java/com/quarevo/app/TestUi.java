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
        TextView t = find(a.getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("no view with text " + text);
        View v = t;   // a row's title: press the row that holds it
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until ok holds (background threads post back to it), for at most 10 s. */
    static boolean until(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
