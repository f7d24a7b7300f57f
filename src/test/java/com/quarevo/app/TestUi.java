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

    /** Runs the main looper until a text starting with prefix shows (background threads post back); null after 10 s. */
    static TextView await(Activity a, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            TextView t = starting(a.getWindow().getDecorView(), prefix);
            if (t != null) return t;
            Thread.sleep(50);
        }
        return null;
    }

    private static TextView starting(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = starting(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        return null;
    }

    static void click(Activity a, String text) {
        TextView t = find(a.getWindow().getDecorView(), text);
        if (t == null) throw new AssertionError("no view with text " + text);
        t.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
