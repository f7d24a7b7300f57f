package com.quarevo.app;

import android.content.Context;
import java.io.File;
import java.util.*;

/** SKELETON */
public class UsageLog {
    public static String ymd(long t) { return ""; }
    public static long dayStart(String ymd) { return 0; }
    public static String pretty(String ymd) { return ymd; }
    public static void snapshotAsync(Context c) {}
    public static File file(Context c, String ymd) { return new File(c.getFilesDir(), ymd); }
    public static List<Usage.Seg> segments(Context c, String ymd) { return new ArrayList<Usage.Seg>(); }
    public static boolean hasArchive(Context c, String ymd) { return false; }
    public static List<String> days(Context c) { return new ArrayList<String>(); }
    public static long todayStamp(Context c) { return 0; }
}
