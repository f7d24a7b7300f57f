/*
 * Holds the app's visual theme as public fields and turns them into ready-to-use ARGB colors and
 * drawables, loading and saving those fields in a private SharedPreferences file. One shared
 * instance is kept in a static cache: get loads it on first use, and save or set replace it. Text
 * colors are chosen either from fixed per-mode values or by readable, which steps a color toward
 * black or white until its WCAG contrast with a background reaches 4.5:1. Whether a background
 * image is in use, via hasImage, also changes which text colors are returned.
 */
package com.quarevo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.File;

public class Theme {
    private static final String SP = "guard_theme";
    /**
     * Shared instance returned by get; stays null until get, set or save fills it.
     */
    private static Theme cached = null;

    // preset primary colors
    public static final int[] PRESETS = {0xFF7FA6E8, 0xFF5B6CFF, 0xFF7C4DFF, 0xFFAA47BC,
            0xFFE91E63, 0xFFEF5350, 0xFFF4511E, 0xFFF9A825, 0xFF2E9E5B, 0xFF00897B,
            0xFF00ACC1, 0xFF546E7A};
    /**
     * Display names, one per entry of PRESETS and in the same order, so index i names PRESETS[i];
     * BG_NAMES pairs with BGS the same way.
     */
    public static final String[] PRESET_NAMES = {"猫耳蓝", "靛蓝", "紫", "品红", "玫红", "红",
            "橙", "琥珀", "绿", "青绿", "天青", "灰蓝"};

    public static final int[] BGS = {0xFFF0F4FA, 0xFFFFFFFF, 0xFFFDF6EC, 0xFFEAF1FC, 0xFFEDF7ED,
            0xFFF6EEFB, 0xFFFFF0F3, 0xFF1B1E23, 0xFF000000, 0xFFDDE3EA};
    public static final String[] BG_NAMES = {"浅灰", "纯白", "米色", "淡蓝", "淡绿", "淡紫", "淡粉", "深灰", "纯黑", "灰蓝"};

    public int primary = 0xFF7FA6E8;
    public boolean dark = false;
    // 0 = flat solid, 1 = flat gradient, 2 = image
    public int bgMode = 0;
    public int bgColor = 0xFFF0F4FA;
    public int bgColor2 = 0xFFDDE8F6;
    public String bgImage = "";
    public int radius = 16;      // card corner radius
    public boolean dimImage = true; // dark veil over background image
    public int surfAlpha = 100;  // readability: card/panel opacity in percent
    public int scrimAlpha = 80;  // readability: dialog backdrop opacity in percent

    /**
     * Clamps pct to 0..100, scales it to 0..255 and puts it in the top byte, keeping the RGB of
     * color. For example, pct 80 gives round(204.0) = 204, so the alpha becomes 0xCC.
     */
    public static int alpha(int color, int pct) {
        int p = Math.max(0, Math.min(100, pct));
        int a = (int) Math.round(p * 2.55);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    // ---- WCAG contrast helpers: keep text readable on ANY background color ----
    public static double lum(int c) {
        // Alpha is ignored; each channel is linearised with the sRGB curve, so white gives 1.0 and
        // black gives 0.0.
        double r = ((c >> 16) & 0xFF) / 255.0;
        double g = ((c >> 8) & 0xFF) / 255.0;
        double b = (c & 0xFF) / 255.0;
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    public static double contrast(int a, int b) {
        double l1 = lum(a), l2 = lum(b);
        // Orders the pair so the ratio is at least 1 whichever argument is lighter; white against
        // black gives 1.05 / 0.05 = 21.
        if (l1 < l2) {
            double t = l1;
            l1 = l2;
            l2 = t;
        }
        return (l1 + 0.05) / (l2 + 0.05);
    }

    // Gradually darken (light bg) / lighten (dark bg) FG until contrast >= 4.5:1.
    private static int mix(int c, boolean toBlack, float t) {
        int target = toBlack ? 0 : 255;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Moves each channel a fraction t of the way to the target, truncating; r = 200 toward
        // black with t = 0.1 gives 180. The result is always opaque.
        r = (int) (r + (target - r) * t);
        g = (int) (g + (target - g) * t);
        b = (int) (b + (target - b) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static int readable(int fg, int bg, boolean toBlack) {
        int c = fg;
        // At most 16 mixes, each stronger than the last: t runs from 0.10 at i = 0 to 0.40 at i =
        // 15. Contrast is checked before each mix, so the color from the final mix is returned
        // without a check.
        for (int i = 0; i < 16; i++) {
            if (contrast(c, bg) >= 4.5) break;
            c = mix(c, toBlack, 0.10f + i * 0.02f);
        }
        return c;
    }

    // ---- surface colors ----
    // app background: fixed dark color in dark mode, otherwise the chosen color
    public int bg() { return dark ? 0xFF101215 : bgColor; }
    /**
     * In light mode surfAlpha 100 gives opaque white, and 50 gives alpha 128.
     */
    public int card() { return alpha(dark ? 0xFF1C1F24 : 0xFFFFFFFF, surfAlpha); }
    /**
     * Slightly more opaque than card(): surfAlpha 90 becomes 105 and is capped at 100.
     */
    public int field() { return alpha(dark ? 0xFF23272E : 0xFFF3F4F6, Math.min(100, surfAlpha + 15)); }

    public boolean hasImage() {
        // Needs mode 2, a non-empty path and an existing file; ink() and sub() also depend on
        // this.
        return bgMode == 2 && bgImage != null && bgImage.length() > 0 && new File(bgImage).exists();
    }
    public Bitmap imageBitmap(Context cx) {
        if (!hasImage()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass only reads the image size, so the sample size can be chosen before any
            // pixels are decoded.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bgImage, o);
            int target = Math.max(cx.getResources().getDisplayMetrics().widthPixels,
                    cx.getResources().getDisplayMetrics().heightPixels);
            int samp = 1;
            while (o.outWidth / samp > target * 2) samp *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = samp;
            return BitmapFactory.decodeFile(bgImage, o2);
        } catch (Throwable e) {
            // Any failure, including running out of memory while decoding, yields null just as
            // when no image is set.
            return null;
        }
    }

    // text: fixed colors per mode, stronger ones over a background image
    public int ink() {
        if (hasImage()) return dark ? 0xFFFFFFFF : 0xFF0A0A0A; // over image veil: max contrast
        return dark ? 0xFFF2F3F5 : 0xFF141414;
    }
    public int sub() {
        if (hasImage()) return dark ? 0xFFD5D9DE : 0xFF3C4045;
        return dark ? 0xFF9AA0A6 : 0xFF5F6672;
    }
    public int primaryText() {
        // In light mode the primary color is darkened until it reads on white; dark mode uses one
        // fixed light color.
        return dark ? 0xFFA9C6F5 : readable(primary, 0xFFFFFFFF, true);
    }
    public int onPrimary() { // text on solid primary button: max contrast
        // Picks whichever of white or near-black contrasts more with primary; a tie gives white.
        return contrast(0xFFFFFFFF, primary) >= contrast(0xFF141414, primary) ? 0xFFFFFFFF : 0xFF141414;
    }
    public int textOn(int color) { // text colored over a card surface
        // Backgrounds are the opaque card colors; the color is darkened in light mode and
        // lightened in dark mode.
        return readable(color, dark ? 0xFF1C1F24 : 0xFFFFFFFF, !dark);
    }
    public int line() { return dark ? 0xFF2A2E35 : 0xFFEDEDED; }
    public int ok() { return dark ? 0xFF66BB6A : 0xFF237F47; }
    public int warn() { return dark ? 0xFFFF8A65 : 0xFFC4441F; }
    public int scrim() { return alpha(0xFF000000, scrimAlpha); }
    public int imageVeil() { return dark ? 0xC4000000 : 0x66000000; } // over background image

    public String signature() {
        // Joins every saved field with "|", so two themes with equal field values give equal
        // strings.
        return primary + "|" + dark + "|" + bgMode + "|" + bgColor + "|" + bgColor2 + "|" + bgImage + "|" + radius + "|" + dimImage + "|" + surfAlpha + "|" + scrimAlpha;
    }

    public Drawable flatBackground() {
        if (bgMode == 1) {
            // In dark mode the gradient uses fixed colors and ignores bgColor and bgColor2.
            int b = dark ? 0xFF14171C : bgColor;
            int b2 = dark ? 0xFF0B0D10 : bgColor2;
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {b, b2});
        }
        // Modes 0 and 2 both get a solid fill of bg().
        return new ColorDrawable(bg());
    }

    public static Theme get(Context cx) {
        // Loads from preferences only once; later calls return the same object until set or save
        // replaces it.
        if (cached == null) cached = load(cx);
        return cached;
    }

    /**
     * Replaces the shared instance without writing it to preferences.
     */
    public static void set(Theme t) { cached = t; }

    public static Theme load(Context cx) {
        SharedPreferences sp = cx.getSharedPreferences(SP, Context.MODE_PRIVATE);
        Theme t = new Theme();
        // Each key missing from preferences keeps the field default set by the constructor; the
        // key names must match those in save.
        t.primary = sp.getInt("primary", t.primary);
        t.dark = sp.getBoolean("dark", t.dark);
        t.bgMode = sp.getInt("bgMode", t.bgMode);
        t.bgColor = sp.getInt("bgColor", t.bgColor);
        t.bgColor2 = sp.getInt("bgColor2", t.bgColor2);
        t.bgImage = sp.getString("bgImage", t.bgImage);
        t.radius = sp.getInt("radius", t.radius);
        t.dimImage = sp.getBoolean("dimImage", t.dimImage);
        t.surfAlpha = sp.getInt("surfAlpha", t.surfAlpha);
        t.scrimAlpha = sp.getInt("scrimAlpha", t.scrimAlpha);
        return t;
    }

    public void save(Context cx) {
        cx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                .putInt("primary", primary).putBoolean("dark", dark)
                .putInt("bgMode", bgMode).putInt("bgColor", bgColor).putInt("bgColor2", bgColor2)
                .putString("bgImage", bgImage).putInt("radius", radius)
                .putBoolean("dimImage", dimImage)
                .putInt("surfAlpha", surfAlpha).putInt("scrimAlpha", scrimAlpha).apply();
        // apply() writes in the background, so the cache is updated at once and get sees the new
        // theme straight away.
        cached = this;
    }

    public static String hex(int c) {
        // Drops alpha and prints six uppercase digits: 0xFF7FA6E8 gives "#7FA6E8".
        return String.format("#%06X", (0xFFFFFF & c));
    }

    public static int parseHex(String s, int fallback) {
        if (s == null) return fallback;
        // Removes "#", "0x" and "0X" wherever they appear, then decides on the length of what is
        // left.
        s = s.trim().replace("#", "").replace("0x", "").replace("0X", "");
        try {
            // Six digits are made opaque ("7fa6e8" gives 0xFF7FA6E8). Eight digits are read as
            // AARRGGBB, parsed as a long because values such as FF... do not fit in a positive
            // int.
            if (s.length() == 6) return 0xFF000000 | (int) Long.parseLong(s, 16);
            if (s.length() == 8) return (int) Long.parseLong(s, 16);
        } catch (Throwable e) {}
        return fallback;
    }

    // When user toggles dark mode, swap defaults if user hasn't customized bg
    public void applyModeDefaults(boolean darkNow) {
        if (darkNow) {
            // Only the listed default values are swapped; any other color is left unchanged.
            if (bgColor == 0xFFF0F4FA || bgColor == 0xFFF4F5F7 || bgColor == 0xFFFFFFFF) bgColor = 0xFF101215;
            if (bgColor2 == 0xFFDDE8F6 || bgColor2 == 0xFFE8ECF5) bgColor2 = 0xFF1A1E24;
        } else {
            // Going back to light always restores 0xFFF0F4FA, so a background that was white
            // before switching to dark comes back as 0xFFF0F4FA.
            if (bgColor == 0xFF101215) bgColor = 0xFFF0F4FA;
            if (bgColor2 == 0xFF1A1E24) bgColor2 = 0xFFDDE8F6;
        }
    }
}
