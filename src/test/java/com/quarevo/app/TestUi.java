package com.quarevo.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Finds and presses views by their text, as a user would: in a page, a dialog or an overlay window. */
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
    static EditText field(Activity a, int n) {
        return inputs(a.getWindow().getDecorView(), null, new ArrayList<EditText>()).get(n);
    }

    /** The first input whose hint is the given text. */
    static EditText field(View root, String hint) {
        List<EditText> l = fields(root, hint);
        if (l.isEmpty()) throw new AssertionError("no input with hint " + hint);
        return l.get(0);
    }

    /** The inputs whose hint is the given text, in screen order. */
    static List<EditText> fields(View root, String hint) { return inputs(root, hint, new ArrayList<EditText>()); }

    /** The inputs under v, top to bottom; only those with this hint unless hint is null. */
    private static List<EditText> inputs(View v, String hint, List<EditText> out) {
        if (v instanceof EditText && (hint == null || hint.equals(String.valueOf(((EditText) v).getHint())))) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inputs(((ViewGroup) v).getChildAt(i), hint, out);
        return out;
    }

    /** Runs the main looper until a text starting with prefix shows (background threads post back); null after 10 s. */
    static TextView await(Activity a, String prefix) throws InterruptedException {
        TextView[] shown = new TextView[1];
        return until(() -> (shown[0] = starting(a.getWindow().getDecorView(), prefix)) != null) ? shown[0] : null;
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

    static void click(Activity a, String text) { click(a.getWindow().getDecorView(), text); }

    /** Presses the view with this text under root: a page, a dialog or an overlay window. */
    static void click(View root, String text) {
        View v = pressable(root, text);
        if (v == null) throw new AssertionError("nothing to press with text " + text);
        v.performClick();
        ShadowLooper.idleMainLooper();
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

    /** The overlay window (added through the WindowManager) that shows this text, or null. */
    static View window(String text) {
        Context c = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) if (find(v, text) != null) return v;
        return null;
    }

    /** The text last copied to the clipboard. */
    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Runs the main looper until ok holds (background threads post back to it), for at most 10 s. */
    static boolean until(java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (ok.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The default time zone, put back after each test: {@code @Rule public final TestUi.Zone zone = new TestUi.Zone();}
     * and {@code zone.noon()} in a test whose result hangs on the hour.
     */
    static final class Zone extends ExternalResource {
        private TimeZone kept;

        @Override protected void before() { kept = TimeZone.getDefault(); }

        @Override protected void after() { TimeZone.setDefault(kept); }

        /** A zone where it is now about noon, so times a little before and after now fall on today. */
        void noon() {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - System.currentTimeMillis() / 3600000L % 24)));
        }
    }
}
