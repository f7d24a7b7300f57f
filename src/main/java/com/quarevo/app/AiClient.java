package com.quarevo.app;

import org.json.JSONArray;

/** SKELETON */
public class AiClient {
    public static final class Cfg {
        public int provider;
        public boolean ok() { return false; }
        public String whyNot() { return "x"; }
    }
    public static Cfg cfg(Prefs p) { return new Cfg(); }
    public static JSONArray textMessages(String t) { return new JSONArray(); }
    public static String chat(Cfg c, JSONArray m, int maxTokens, double temp, boolean json, int timeoutSec) throws Exception { throw new Exception("x"); }
    public static String extractJson(String s) { return null; }
}
