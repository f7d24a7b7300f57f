/*
 * Holds the drawable resource ids used for the character art, grouped as avatar, moods, poses,
 * decorations and props. moodFor picks one mood id from the time of day, whether today has skips,
 * and the kind of the current plan block.
 */
package com.quarevo.app;

/** 形象库。 */
public class Art {

    // ---- 形象 ----
    public static final int Q_AVATAR = R.drawable.q_avatar;

    // ---- 心情 ----
    public static final int MOOD_HAPPY     = R.drawable.mood_happy;
    public static final int MOOD_ANGRY     = R.drawable.mood_angry;
    public static final int MOOD_TIRED     = R.drawable.mood_tired;
    public static final int MOOD_SLEEPY    = R.drawable.mood_sleepy;
    public static final int MOOD_SURPRISED = R.drawable.mood_surprised;

    // ---- 姿势 ----
    public static final int POSE_CAT    = R.drawable.pose_cat;
    public static final int POSE_SLEEP  = R.drawable.pose_sleep;
    public static final int POSE_TODO   = R.drawable.pose_todo;
    public static final int POSE_COURSE = R.drawable.pose_course;
    public static final int POSE_WAVE   = R.drawable.pose_wave;
    public static final int POSE_THINK  = R.drawable.pose_think;

    // ---- 装饰 ----
    public static final int SPARKLE = R.drawable.deco_sparkle;
    public static final int HEART   = R.drawable.deco_heart;
    public static final int ZZZ     = R.drawable.deco_zzz;
    public static final int MOON    = R.drawable.deco_moon;
    public static final int CAT_FACE= R.drawable.deco_catface;

    // ---- 道具 ----
    public static final int PROP_CLOCK = R.drawable.prop_clock;

    /** 按时间和语境挑心情；夜里（23:30–6:00）一律困困的。 */
    public static int moodFor(Prefs p, Plan.Block cur, int now, boolean skipsToday) {
        // now is in minutes since midnight. 23:30 is 1410 and 6:00 is 360, so any value of 1410 or
        // more, or below 360, counts as night. This check runs first, so at now=1420 the result is
        // sleepy even if skipsToday is true.
        if (now >= 23 * 60 + 30 || now < 6 * 60) return MOOD_SLEEPY;
        // Skipping today takes priority over the current block's kind.
        if (skipsToday) return MOOD_ANGRY;
        // A null block, or a block of any other kind, falls through to happy. The constant is
        // compared first, so a null kind gives false instead of throwing.
        if (cur != null && "fixed".equals(cur.kind)) return MOOD_TIRED;
        return MOOD_HAPPY;
    }
}
