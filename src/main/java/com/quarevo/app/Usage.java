package com.quarevo.app;

import android.content.Context;
import java.util.*;

/** SKELETON */
public class Usage {
    public static class Seg {
        public final String pkg; public final long start; public long end; public String dev, devId;
        public Seg(String pkg, long start, long end) { this.pkg = pkg == null ? "" : pkg; this.start = start; this.end = end; }
        public boolean off() { return pkg.length() == 0; }
        public long sec() { return Math.max(0, (end - start) / 1000); }
        public long min() { return sec() / 60; }
    }
    public static boolean screenOn(Context c) { return false; }
    public static String foregroundBetween(Context c, long a, long b) { return null; }
    public static String lastUsed(Context c) { return null; }
    public static List<Seg> timeline(Context c, long a, long b) { return new ArrayList<Seg>(); }
    public static Map<String, Long> byApp(List<Seg> s) { return new HashMap<String, Long>(); }
    public static long screenMin(List<Seg> s) { return 0; }
    public static long riskMin(List<Seg> s, Set<String> extra, Set<String> exempt) { return 0; }
    public static long offMin(List<Seg> s) { return 0; }
}
