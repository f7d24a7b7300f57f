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

    /** The n-th input on screen, top to bottom (0 = first). */
    static android.widget.EditText field(Activity a, int n) {
        java.util.List<android.widget.EditText> all = new java.util.ArrayList<>();
        inputs(a.getWindow().getDecorView(), all);
        return all.get(n);
    }

    private static void inputs(View v, java.util.List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inputs(((ViewGroup) v).getChildAt(i), out);
    }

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
        View v = pressable(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing to press with text " + text);
        v.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The first view with this text that takes a tap: itself or, as a finger's tap goes, its nearest clickable parent (list rows listen on the whole row). */
    private static View pressable(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.isClickable()) return p;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View p = pressable(((ViewGroup) v).getChildAt(i), text);
                if (p != null) return p;
            }
        return null;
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
