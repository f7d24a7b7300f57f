package com.quarevo.app;

import android.app.Activity;
import android.content.Context;

/** SKELETON */
public class Keep {
    public static boolean exempt(Context c) { return false; }
    public static void askExempt(Activity a) {}
    public static boolean openAutoStart(Activity a) { return false; }
    public static void openDetail(Activity a) {}
}
