/*
 * Keeps the app's settings and small pieces of running state in one private SharedPreferences
 * file. Each value has a getter that supplies a default when its key is absent, and a setter that
 * writes with apply(). Many string setters trim their input and store "" for null, and a few
 * numeric setters clamp to a range. Some getters also write: the API token, the cloud uid and
 * token, and the device id are generated and saved when missing or too short. Plans, overrides and
 * chats are stored under per-date keys, and writing a plan prunes old ones.
 */
package com.quarevo.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    /**
     * Every accessor reads this one file name, so renaming it would leave every stored value
     * behind under the old file.
     */
    private static final String NAME = "guard";
    private final SharedPreferences sp;

    /**
     * MODE_PRIVATE keeps the file to this app. Instances built from different Context objects
     * still open the same named file, so values written through one are visible through another.
     */
    public Prefs(Context c) { sp = c.getSharedPreferences(NAME, Context.MODE_PRIVATE); }

    /**
     * Getters fall back to their default only when the key is absent. A stored value is returned
     * as is, even an empty string.
     */
    public boolean enabled() { return sp.getBoolean("enabled", false); }
    public void setEnabled(boolean v) { sp.edit().putBoolean("enabled", v).apply(); }

    /**
     * Defaults are 15, 30 and 45. setLevels stores whatever it is given and does not check that
     * the three rise in order.
     */
    public int l1() { return sp.getInt("l1", 15); }
    public int l2() { return sp.getInt("l2", 30); }
    public int l3() { return sp.getInt("l3", 45); }
    /**
     * The three levels go into one edit, so they are applied together rather than as three
     * separate writes.
     */
    public void setLevels(int a, int b, int c) { sp.edit().putInt("l1", a).putInt("l2", b).putInt("l3", c).apply(); }

    /**
     * Defaults to 5 seconds. No lower bound is applied on write, so 0 or a negative value is
     * stored unchanged.
     */
    public int pollSec() { return sp.getInt("poll", 5); }
    public void setPollSec(int v) { sp.edit().putInt("poll", v).apply(); }

    public String extraPkgs() { return sp.getString("extra", ""); }
    public String exemptPkgs() { return sp.getString("exempt", ""); }
    public void setLists(String extra, String exempt) {
        sp.edit().putString("extra", extra).putString("exempt", exempt).apply();
    }

    public boolean nightOn() { return sp.getBoolean("night", true); }
    public void setNightOn(boolean v) { sp.edit().putBoolean("night", v).apply(); }

    // 中转/系统应用列表（逐行包名），insSkipRelay 决定是否整体跳过
    public String insRelayList() {
        // The catalog default is used only while "insrelay" has never been written. After
        // setInsRelayList(null), the getter returns "" and not the default list.
        return sp.getString("insrelay", Catalog.RELAY_DEFAULT);
    }
    public void setInsRelayList(String v) { sp.edit().putString("insrelay", v == null ? "" : v.trim()).apply(); }
    public boolean insSkipRelay() { return sp.getBoolean("insskiprelay", true); }
    public void setInsSkipRelay(boolean v) { sp.edit().putBoolean("insskiprelay", v).apply(); }

    // 时间线最短停留秒数：默认 10s，写入时限制在 0–600
    public int insMinSeconds() { return sp.getInt("insminsec", 10); }
    /**
     * Only the setter clamps. For example, 900 is stored as 600 and -5 as 0, while a missing key
     * still reads as 10.
     */
    public void setInsMinSeconds(int v) { sp.edit().putInt("insminsec", Math.max(0, Math.min(600, v))).apply(); }

    // 测试功能开关；默认关
    public boolean betaOn() { return sp.getBoolean("betaon", false); }
    public void setBetaOn(boolean v) { sp.edit().putBoolean("betaon", v).apply(); }

    // 夜间免打扰时段："HH:mm-HH:mm"（默认 23:30-06:00）
    public String nightRange() { return sp.getString("nightrange", "23:30-06:00"); }
    /**
     * The "HH:mm-HH:mm" shape is not checked here. Any trimmed text is stored and must be parsed
     * by its reader.
     */
    public void setNightRange(String v) { sp.edit().putString("nightrange", v == null ? "" : v.trim()).apply(); }

    // 手动严格模式：开关、三档级别、时长 1–3 分钟（默认 2）、点名应用
    public boolean strictOn() { return sp.getBoolean("stricton", false); }
    public void setStrictOn(boolean v) { sp.edit().putBoolean("stricton", v).apply(); }
    public int strictL1() { return sp.getInt("strictl1", 3); }
    public int strictL2() { return sp.getInt("strictl2", 5); }
    public int strictL3() { return sp.getInt("strictl3", 10); }
    public void setStrictLevels(int a, int b, int c) {
        sp.edit().putInt("strictl1", a).putInt("strictl2", b).putInt("strictl3", c).apply();
    }
    public int strictMin() { return sp.getInt("strictmin", 2); }
    /**
     * Clamps to 1–3, so 0 is stored as 1 and 5 as 3. A missing key reads as 2.
     */
    public void setStrictMin(int v) { sp.edit().putInt("strictmin", v < 1 ? 1 : (v > 3 ? 3 : v)).apply(); }
    public String strictManual() { return sp.getString("strictmanual", ""); }
    public void setStrictManual(String v) { sp.edit().putString("strictmanual", v == null ? "" : v.trim()).apply(); }
    // 严格模式下的例外应用，由用户自填
    public String strictExempt() { return sp.getString("strictexempt", ""); }
    public void setStrictExempt(String v) { sp.edit().putString("strictexempt", v == null ? "" : v.trim()).apply(); }

    // AI 接入（可选）：provider 4 为自定义，baseurl/model 仅自定义时读取自填值
    public int aiProvider() {
        // n is the number of preset base entries, or 1 when the table is null.
        int n = AiPresets.BASE == null ? 1 : AiPresets.BASE.length;
        int v = sp.getInt("aiprov", 0);
        // The stored index is forced into 0..n-1. A negative value reads as 0, and a value of n or
        // more reads as n-1.
        return v < 0 ? 0 : Math.min(v, n - 1);
    }
    public void setAiProvider(int p) { sp.edit().putInt("aiprov", p).apply(); }

    public String aiBaseUrl() {
        int p = aiProvider();
        // Only the custom provider reads the user-entered "aibase". Any other index returns its
        // preset entry, so setAiBaseUrl has no visible effect until the custom provider is
        // selected.
        if (p == AiPresets.CUSTOM) return sp.getString("aibase", "");
        return AiPresets.BASE[p];
    }
    public void setAiBaseUrl(String v) { sp.edit().putString("aibase", v == null ? "" : v.trim()).apply(); }

    public String aiModel() {
        int p = aiProvider();
        // Same rule as aiBaseUrl: "aimodel" is read only for the custom provider, and other
        // indexes come from the preset model table.
        if (p == AiPresets.CUSTOM) return sp.getString("aimodel", "");
        return AiPresets.MODEL[p];
    }
    public void setAiModel(String v) { sp.edit().putString("aimodel", v == null ? "" : v.trim()).apply(); }

    // 每家独立保存 Key；provider 0 无值时回退到旧的 "key"
    public String apiKey() {
        int p = aiProvider();
        // Keys are "key_" plus the clamped provider index, for example "key_2". Switching provider
        // therefore switches which key is returned without touching the others.
        String k = sp.getString("key_" + p, "");
        // Only provider 0 falls back to the older single "key" entry, and only while "key_0" is
        // empty.
        if (k.length() == 0 && p == 0) k = sp.getString("key", "");
        return k;
    }
    /**
     * The key is saved under whatever provider is current at call time, so setAiProvider must run
     * before setApiKey when changing both.
     */
    public void setApiKey(String v) { sp.edit().putString("key_" + aiProvider(), v == null ? "" : v.trim()).apply(); }
    public boolean aiOn() { return sp.getBoolean("aion2", false); }
    public void setAiOn(boolean v) { sp.edit().putBoolean("aion2", v).apply(); }

    public long streakStart() { return sp.getLong("streak", 0); }
    public void setStreakStart(long v) { sp.edit().putLong("streak", v).apply(); }

    public String day() { return sp.getString("day", ""); }
    public int todaySec() { return sp.getInt("todaySec", 0); }
    /**
     * The day string and today's seconds are written in one edit, so the counter is always stored
     * next to the day it belongs to.
     */
    public void setToday(String day, int sec) { sp.edit().putString("day", day).putInt("todaySec", sec).apply(); }

    /**
     * Each level has its own timestamp key, for example level 2 uses "al2". 0 means no alert has
     * been recorded for that level.
     */
    public long lastAlert(int lv) { return sp.getLong("al" + lv, 0); }
    public void setLastAlert(int lv, long v) { sp.edit().putLong("al" + lv, v).apply(); }

    /**
     * 0 is a time already in the past, so a missing key means no snooze is active.
     */
    public long snoozeUntil() { return sp.getLong("snooze", 0); }
    public void setSnoozeUntil(long v) { sp.edit().putLong("snooze", v).apply(); }

    public int alertCount() { return sp.getInt("cnt", 0); }
    public void setAlertCount(int c) { sp.edit().putInt("cnt", c).apply(); }

    // 任务分时配额
    public boolean quotaOn() { return sp.getBoolean("qon", true); }
    public int quotaPerTask() { return sp.getInt("qmin", 15); }   // 每任务分钟数
    public void setQuotaPerTask(int v) { sp.edit().putInt("qmin", v).apply(); }
    public void setQuotaOn(boolean v) { sp.edit().putBoolean("qon", v).apply(); }

    // 专注计时（番茄钟）
    public int focusMinutes() { return sp.getInt("fmin", 25); } // 专注时长（分钟）
    public String focusTaskId() { return sp.getString("fid", ""); }
    public void setFocusTaskId(String v) { sp.edit().putString("fid", v).apply(); }
    /**
     * Stored as an epoch timestamp. 0 is the default, meaning no focus deadline is set.
     */
    public long focusUntil() { return sp.getLong("funtil", 0); } // 到点时间戳
    public void setFocusUntil(long v) { sp.edit().putLong("funtil", v).apply(); }

    // 每日早间简报（默认开）
    public boolean briefOn() { return sp.getBoolean("brief", true); }
    public String briefDay() { return sp.getString("bday", ""); }
    public void setBriefDay(String v) { sp.edit().putString("bday", v).apply(); }

    // 最晚完成预警（默认开）
    public boolean earlyWarn() { return sp.getBoolean("ewarn", true); }

    // TickTick：令牌与同步状态
    public String ttToken() { return sp.getString("tttoken", ""); }
    public void setTtToken(String v) { sp.edit().putString("tttoken", v).apply(); }
    public boolean ttOn() { return sp.getBoolean("tton", true); }
    public void setTtOn(boolean v) { sp.edit().putBoolean("tton", v).apply(); }
    public long ttSyncAt() { return sp.getLong("ttsync", 0); }
    public void setTtSyncAt(long v) { sp.edit().putLong("ttsync", v).apply(); }
    public String ttMsg() { return sp.getString("ttmsg", ""); }
    public void setTtMsg(String v) { sp.edit().putString("ttmsg", v).apply(); }
    public int ttDoneToday() { return sp.getInt("ttdone", 0); }   // 今日完成计数
    public void setTtDoneToday(int v) { sp.edit().putInt("ttdone", v).apply(); }

    // 每日安排：自由时间段
    public String freeTime() { return sp.getString("freetime", "21:00-22:30"); }
    public String termStart() { return sp.getString("termstart", ""); }   // 学期开始日期
    public void setTermStart(String v) { sp.edit().putString("termstart", v == null ? "" : v.trim()).apply(); }
    /**
     * 0 is the default, which means no override week has been set.
     */
    public int weekOverride() { return sp.getInt("weekov", 0); }   // 临时周次覆盖
    public void setWeekOverride(int v) { sp.edit().putInt("weekov", v).apply(); }
    public String periods() { return sp.getString("periods", ""); }   // 上课作息（节次时间）
    public void setPeriods(String v) { sp.edit().putString("periods", v == null ? "" : v.trim()).apply(); }
    /**
     * Keys are "ov_" plus the date string. The caller's date text must match exactly what
     * setTodayOverride and the pruning in setPlanJson expect.
     */
    public String todayOverride(String date) { return sp.getString("ov_" + date, ""); }   // 按日期的当日覆盖
    public void setTodayOverride(String date, String v) {
        // A null or blank value deletes the key instead of storing "", so the getter returns to
        // its "" default and pruning never sees the key.
        if (v == null || v.trim().length() == 0) sp.edit().remove("ov_" + date).apply();
        else sp.edit().putString("ov_" + date, v.trim()).apply();
    }
    // 按日期存的 AI 对话（旧的由 setPlanJson 清理）
    public String chatJson(String date) { return sp.getString("chat_" + date, ""); }
    public void setChatJson(String date, String v) { sp.edit().putString("chat_" + date, v == null ? "" : v).apply(); }
    public String planJson(String date) { return sp.getString("plan_" + date, ""); }   // 按日期存的计划 JSON
    public void setPlanJson(String date, String v) {
        // Old-key removals and the new plan share this one editor, so they are applied together by
        // the single apply() at the end.
        SharedPreferences.Editor e = sp.edit();
        // 写新计划的同时清过期的计划/调整/对话（今天以外、早于 14 天前日期的 plan_/ov_/chat_* 键）
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        long now = System.currentTimeMillis();
        String today = fmt.format(new java.util.Date(now));
        // Fourteen days is 14 × 86,400,000 = 1,209,600,000 ms. Both strings use the formatter's
        // default time zone.
        String cutoff = fmt.format(new java.util.Date(now - 14L * 86400000L));
        for (String k : sp.getAll().keySet()) {
            // Strips the prefix by its length ("plan_" 5, "ov_" 3, "chat_" 5). Keys without one of
            // these prefixes give null and are skipped.
            String pre = k.startsWith("plan_") ? k.substring(5) : k.startsWith("ov_") ? k.substring(3)
                    : k.startsWith("chat_") ? k.substring(5) : null;
            // A key is removed only if its suffix is exactly 10 characters, is not today, and is
            // strictly earlier than the cutoff. The cutoff day itself is kept, and suffixes of
            // other lengths are never touched.
            if (pre != null && pre.length() == 10 && !pre.equals(today) && pre.compareTo(cutoff) < 0) e.remove(k);
        }
        // Outside setTodayOverride's deletion of a single date, old override and chat entries are
        // pruned only here, when some plan gets written.
        e.putString("plan_" + date, v).apply();
    }
    public String wakeTime() { return sp.getString("wake", "07:00"); }
    public String offlineTime() { return sp.getString("offline", "23:00"); }

    // 固定日程
    public String fixedSchedule() { return sp.getString("fixed", ""); }
    /**
     * All four schedule strings go into one edit, with no trimming or null handling, unlike most
     * other string setters.
     */
    public void setSchedule(String wake, String offline, String freeTime, String fixed) {
        sp.edit().putString("wake", wake).putString("offline", offline)
                .putString("freetime", freeTime).putString("fixed", fixed).apply();
    }

    // ── 外部接入 API ──
    public boolean apiOn() { return sp.getBoolean("apion", false); }
    public void setApiOn(boolean v) { sp.edit().putBoolean("apion", v).apply(); }
    /**
     * The default port comes from HttpSrv.DEFAULT_PORT, so changing that constant moves every
     * install that never saved a port.
     */
    public int apiPort() { return sp.getInt("apiport", HttpSrv.DEFAULT_PORT); }
    public void setApiPort(int v) { sp.edit().putInt("apiport", v).apply(); }
    public boolean apiLan() { return sp.getBoolean("apilan", true); }     // 允许局域网访问
    public void setApiLan(boolean v) { sp.edit().putBoolean("apilan", v).apply(); }
    public String apiToken() {                                            // 缺失或过短时自动生成的访问令牌
        String t = sp.getString("apitoken", "");
        // Reading the token can write it. A stored value under 12 characters, including one set
        // through setApiToken, is replaced by a fresh 24-character token on the next read.
        if (t == null || t.length() < 12) { t = newToken(); sp.edit().putString("apitoken", t).apply(); }
        return t;
    }
    public void setApiToken(String v) { sp.edit().putString("apitoken", v == null ? "" : v.trim()).apply(); }
    /**
     * Saves a new token and returns it, so the caller can show it without reading it back.
     */
    public String rotateToken() { String t = newToken(); setApiToken(t); return t; }
    private static String newToken() {
        java.security.SecureRandom r = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        String cs = "0123456789abcdef";
        // Draws 24 characters from SecureRandom over 16 hex digits, which gives 24 × 4 = 96 random
        // bits.
        for (int i = 0; i < 24; i++) sb.append(cs.charAt(r.nextInt(cs.length())));
        return sb.toString();
    }

    // ── 云端同步（默认关）──
    public boolean cloudOn() { return sp.getBoolean("cloudon", false); }
    public void setCloudOn(boolean v) { sp.edit().putBoolean("cloudon", v).apply(); }
    public String syncBase() {
        String b = sp.getString("syncbase", "");
        // A missing or blank value falls back to a fixed default base. A stored value is returned
        // trimmed.
        if (b == null || b.trim().length() == 0) return "https://sync.example";
        return b.trim();
    }
    public void setSyncBase(String v) { sp.edit().putString("syncbase", v == null ? "" : v.trim()).apply(); }
    public String syncCode() { return sp.getString("synccode", ""); }
    public void setSyncCode(String v) { sp.edit().putString("synccode", v == null ? "" : v.trim()).apply(); }
    public String syncDevices() { return sp.getString("syncdevs", ""); }   // 云端设备列表
    public void setSyncDevices(String v) { sp.edit().putString("syncdevs", v == null ? "" : v).apply(); }
    public String syncLastAccount() { return sp.getString("synclast", ""); }   // 上次登录账号
    public void setSyncLastAccount(String v) { sp.edit().putString("synclast", v == null ? "" : v.trim()).apply(); }
    // 本机是否为主设备
    public boolean syncPrimary() { return sp.getBoolean("syncprimary", false); }
    public void setSyncPrimary(boolean v) { sp.edit().putBoolean("syncprimary", v).apply(); }
    public String syncAccountId() {   // 同步码为三段式时取第二段（账号 id）
        // Splits on a literal dot, since the regex escapes it. "a.b.c" gives "b", while "a.b" or
        // "a.b.c.d" give "". Trailing empty parts are dropped, so "a.b." has only two parts and
        // also gives "".
        String[] p = syncCode().split("\\.");
        return p.length == 3 ? p[1] : "";
    }
    public String syncSecret() {      // 同步码为三段式时取第三段（密钥）
        String[] p = syncCode().split("\\.");
        // Uses the same three-part rule as syncAccountId and returns the third part, for example
        // "c" from "a.b.c".
        return p.length == 3 ? p[2] : "";
    }
    public String syncAccount() { return sp.getString("syncacct", ""); }   // 账号名
    public void setSyncAccount(String v) { sp.edit().putString("syncacct", v == null ? "" : v.trim()).apply(); }
    public String syncDevice() {      // 设备标识，缺失或过短时生成
        String d = sp.getString("syncdev", "");
        // Under 4 characters counts as missing. The new id is "d" plus 6 characters from a
        // 33-character alphabet without "l", "0" or "1", so it is 7 characters long and is saved
        // right away.
        if (d == null || d.length() < 4) {
            StringBuilder sb = new StringBuilder("d");
            java.util.Random r = new java.util.Random();
            String cs = "abcdefghijkmnopqrstuvwxyz23456789";
            for (int i = 0; i < 6; i++) sb.append(cs.charAt(r.nextInt(cs.length())));
            d = sb.toString();
            sp.edit().putString("syncdev", d).apply();
        }
        return d;
    }
    /**
     * Values shorter than 4 are ignored rather than stored, matching the getter's threshold, so an
     * accepted id is never regenerated on read.
     */
    public void setSyncDevice(String v) { if (v != null && v.length() >= 4) sp.edit().putString("syncdev", v).apply(); }
    /**
     * An empty name falls back to the device model reported by Build.MODEL. That fallback is not
     * saved, so it follows the device.
     */
    public String syncName() { String n = sp.getString("syncname", ""); return (n == null || n.length() == 0) ? android.os.Build.MODEL : n; }
    public void setSyncName(String v) { sp.edit().putString("syncname", v == null ? "" : v.trim()).apply(); }
    public boolean syncOn() { return sp.getBoolean("syncon", false); }
    public void setSyncOn(boolean v) { sp.edit().putBoolean("syncon", v).apply(); }
    public boolean syncUsage() { return sp.getBoolean("syncusage", true); }
    public void setSyncUsage(boolean v) { sp.edit().putBoolean("syncusage", v).apply(); }
    public boolean syncMoment() { return sp.getBoolean("syncmoment", true); }
    public void setSyncMoment(boolean v) { sp.edit().putBoolean("syncmoment", v).apply(); }
    public boolean syncPlan() { return sp.getBoolean("syncplan", true); }
    public void setSyncPlan(boolean v) { sp.edit().putBoolean("syncplan", v).apply(); }
    public long syncAt() { return sp.getLong("syncat", 0); }
    public void setSyncAt(long v) { sp.edit().putLong("syncat", v).apply(); }
    public String syncMsg() { return sp.getString("syncmsg", ""); }
    public void setSyncMsg(String v) { sp.edit().putString("syncmsg", v == null ? "" : v).apply(); }

    // ── 情况记录 ──
    public boolean momentOn() { return sp.getBoolean("momenton", true); }
    public void setMomentOn(boolean v) { sp.edit().putBoolean("momenton", v).apply(); }
    public int momentEvery() { return sp.getInt("momentevery", 120); }   // 捕获间隔 分钟
    public void setMomentEvery(int v) { sp.edit().putInt("momentevery", v).apply(); }
    public boolean momentHome() { return sp.getBoolean("momenthome", true); }   // 居家定位开关
    public void setMomentHome(boolean v) { sp.edit().putBoolean("momenthome", v).apply(); }
    public boolean momentRisk() { return sp.getBoolean("momentrisk", false); }   // 居家计划外预警（默认关）
    public void setMomentRisk(boolean v) { sp.edit().putBoolean("momentrisk", v).apply(); }
    public int momentGap() { return sp.getInt("momentgap", 10); }   // 漏跑补记阈值 分钟
    public void setMomentGap(int v) { sp.edit().putInt("momentgap", v).apply(); }
    public long momentScan() { return sp.getLong("momentscan", 0); }   // 上次扫描时间
    public void setMomentScan(long v) { sp.edit().putLong("momentscan", v).apply(); }
    public long momentHomeAt() { return sp.getLong("momenthomeat", 0); }  // 上次得知居家的时间
    public void setMomentHomeAt(long v) { sp.edit().putLong("momenthomeat", v).apply(); }
    public boolean momentAsk() { return sp.getBoolean("momentask", true); }   // 提问开关
    public void setMomentAsk(boolean v) { sp.edit().putBoolean("momentask", v).apply(); }
    public long momentAnsweredAt() { return sp.getLong("momentanswered", 0); }  // 上次作答时间
    public void setMomentAnsweredAt(long v) { sp.edit().putLong("momentanswered", v).apply(); }
    public long momentAskedAt() { return sp.getLong("momentasked", 0); }  // 上次提问时间
    public void setMomentAskedAt(long v) { sp.edit().putLong("momentasked", v).apply(); }
    public long momentSnooze() { return sp.getLong("momentsnooze", 0); }  // 静音截止时间
    public void setMomentSnooze(long v) { sp.edit().putLong("momentsnooze", v).apply(); }
    public long momentAt() { return sp.getLong("momentat", 0); }   // 上次捕获时间
    public void setMomentAt(long v) { sp.edit().putLong("momentat", v).apply(); }

    // 墨墨背单词个人令牌
    public String maimemoToken() { return sp.getString("maimemotoken", ""); }
    public void setMaimemoToken(String v) { sp.edit().putString("maimemotoken", v == null ? "" : v.trim()).apply(); }
    public long maimemoAt() { return sp.getLong("maimemoat", 0); }   // 上次导入时间
    public void setMaimemoAt(long v) { sp.edit().putLong("maimemoat", v).apply(); }

    // 云端：随机生成的 uid 与 token
    public String cloudBase() {
        // The fallback covers both a missing key and a stored blank value.
        String b = sp.getString("cloudbase", "https://sync.example");
        return (b == null || b.trim().length() == 0) ? "https://sync.example" : b.trim();
    }
    public void setCloudBase(String v) { sp.edit().putString("cloudbase", v == null ? "" : v.trim()).apply(); }
    public String cloudUid() {
        String u = sp.getString("clouduid", "");
        // Regenerates when shorter than 8 but writes 20 characters, so a generated uid always
        // passes the check afterwards.
        if (u == null || u.length() < 8) { u = randStr(20); sp.edit().putString("clouduid", u).apply(); }
        return u;
    }
    public String cloudToken() {
        String t = sp.getString("cloudtoken", "");
        // Same pattern with a threshold of 16 and a generated length of 32.
        if (t == null || t.length() < 16) { t = randStr(32); sp.edit().putString("cloudtoken", t).apply(); }
        return t;
    }
    public void rotateCloudIdentity() {         // 生成新的 uid/token 替换旧的
        // Both identity values are replaced in one edit, so they are applied together and any
        // earlier pair is no longer stored.
        sp.edit().putString("clouduid", randStr(20)).putString("cloudtoken", randStr(32)).apply();
    }
    private static String randStr(int n) {
        java.security.SecureRandom r = new java.security.SecureRandom();
        // The alphabet has 32 characters, a–z without "l" and "o" plus 2–9, so each character
        // carries 5 bits. That is 100 bits for a uid and 160 for a token.
        StringBuilder sb = new StringBuilder(); String cs = "abcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < n; i++) sb.append(cs.charAt(r.nextInt(cs.length())));
        return sb.toString();
    }

    public String ttPlanProject() { return sp.getString("ttproj", ""); }   // 计划同步使用的清单项目名
    public void setTtPlanProject(String v) { sp.edit().putString("ttproj", v == null ? "" : v.trim()).apply(); }

    // 是否已看过新手引导
    public boolean onboarded() { return sp.getBoolean("onboarded", false); }
    public void setOnboarded(boolean v) { sp.edit().putBoolean("onboarded", v).apply(); }
}
