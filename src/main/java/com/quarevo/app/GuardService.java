/*
 * Runs an Android foreground service that polls, on the main looper, which app is in front and
 * accrues time spent in risk apps, both as today's seconds in Prefs and as a persisted
 * streak-start timestamp. Each tick of the self-reposting loop reads usage events since the
 * previous tick, adds whole elapsed seconds while a risk app is on a lit screen, and clears the
 * streak after more than 90 s away from risk apps. While a streak runs and no overlay or snooze
 * blocks it, evaluate picks a level from thresholds scaled for night, focus or strict periods,
 * applies a per-level cooldown and calls alert, which shows the overlay and a notification. The
 * loop is posted only from onStartCommand, which also resets the tick clocks; the static start,
 * stop and test helpers send the intents it handles.
 */
package com.quarevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 前台守护服务：每 poll 秒轮询一次前台 App。
 *
 * 设计要点：
 * - 连续时长靠"时间差"累加，不靠密集采样。
 * - 切到非风险 App，或锁屏/灭屏 ≥90 秒，连续归零，今日累计不归零。
 * - 命中分级 → 弹 overlay。冷却内不重复打扰。
 */
public class GuardService extends Service {

    public static final String TAG = "FangChenMi";
    /**
     * Volatile because other components read it outside this service; set true in onCreate and
     * false in onDestroy.
     */
    public static volatile boolean RUNNING = false;

    // 通知 ID
    private static final int NOTI_FG = 1001;
    /**
     * One fixed ID, so each new alert notification, including the focus-finished one, replaces the
     * previous one.
     */
    private static final int NOTI_ALERT = 1002;

    public static final String ACTION_STOP = "com.quarevo.app.STOP";
    public static final String ACTION_TEST = "com.quarevo.app.TEST";

    private Handler handler;
    private Prefs prefs;
    private Overlay overlay;

    private Set<String> extra;     // 用户追加的风险包名
    private Set<String> exempt;    // 豁免包名
    private Set<String> strictExemptPkgs;  // 严格时段豁免包名

    private long lastTick = 0;     // 上次有效采样时间
    /**
     * Seeded to the start time in onStartCommand so the 90-second reset in tick measures from
     * service start when no risk app has been seen yet.
     */
    private long lastRiskTs = 0;   // 最近一次处于风险 App 的时刻（用于 90 秒归零）
    private TaskStore tasks;
    private long lastTaskCheck = 0, lastTtSync = 0, lastUsageSnap = 0;
    private boolean ttSyncing = false;
    /**
     * Lower bound of the next usage-event query; tick moves it to now each time, so consecutive
     * queries do not overlap.
     */
    private long sinceTs = 0;      // 事件流读取起点
    private int tickCount = 0;
    private boolean busy = false;    // tick 是否还在跑——防两次 tick 交叠

    // 严格时段状态——缓存避免每 poll 重算
    private boolean strictNow = false;
    /**
     * Time isStrictNow last ran; tick recomputes strictNow only when more than 20 s have passed,
     * so strictNow can lag a schedule boundary by up to 20 s.
     */
    private long strictCheckedAt = 0;
    /**
     * Starts empty and is only assigned non-null values, so isEmpty checks and Catalog lookups
     * receive a string; it keeps the previous package when a poll sees no new foreground event.
     */
    private String lastPkg = "";   // 上次采到的前台包

    /**
     * Self-reposting poll: it runs on the main looper and schedules itself again after every run,
     * even when tick throws, so sampling stops only when the callbacks are removed.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            // 分析循环绝不能因为一次意外就停摆——否则服务一直"启用"却再也不采样
            if (!busy) {
                busy = true;
                try { tick(); } catch (Throwable t) { Log.w(TAG, "tick failed", t); }
                busy = false;
            }
            // The interval has a 2-second floor: a pollSec of 0 or 1 still waits 2000 ms.
            handler.postDelayed(this, Math.max(2, prefs.pollSec()) * 1000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        RUNNING = true;
        handler = new Handler(Looper.getMainLooper());
        prefs = new Prefs(this);
        overlay = new Overlay(this);
        tasks = new TaskStore(this);
        loadLists();
        // Channels are created before startForeground because fgNotif builds on the guard_fg
        // channel.
        makeChannels();
        // 启动前台服务可能被拒——必须兜住
        try {
            startForeground(NOTI_FG, fgNotif("守护中", "正在盯着你在用哪个 App"));
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed", t);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a START_STICKY service, so the action
        // becomes null and the call is handled as a normal start.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // 彻底停：关开关 + 关 overlay + 停服务
            prefs.setEnabled(false);
            if (overlay != null) overlay.hide();
            stopForeground(true);
            stopSelf();
            // Not sticky, so the system does not recreate the service after an explicit stop.
            return START_NOT_STICKY;
        }
        prefs.setEnabled(true);
        loadLists();
        if (ACTION_TEST.equals(action)) {
            // The practice alert runs before the loop is reset, and because alert stores the
            // level-2 time, the 15-minute level-2 cooldown then applies to real alerts too.
            alert(2, 32, 78);      // 演练：中级弹窗示例，之后照常守护
        }
        // Removing any pending run first keeps a repeated start command from running two loops
        // side by side.
        handler.removeCallbacks(loop);
        lastTick = System.currentTimeMillis();
        // The first event query reaches back one minute, so an app already in front at start is
        // still picked up.
        sinceTs = lastTick - 60000;
        lastRiskTs = lastTick;     // 启动视作一次低谷，避免一上来就触发"连续中断归零"
        handler.post(loop);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        RUNNING = false;
        if (handler != null) handler.removeCallbacks(loop);
        if (overlay != null) overlay.hide();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private void loadLists() {
        extra = Catalog.lines(prefs.extraPkgs());
        exempt = Catalog.lines(prefs.exemptPkgs());
        strictExemptPkgs = Catalog.lines(prefs.strictExempt());
    }

    private void tick() {
        long now = System.currentTimeMillis();
        boolean interactive = Usage.screenOn(this);   // 灭屏=没在刷，不算风险
        if (now - strictCheckedAt > 20_000) {
            strictCheckedAt = now;
            strictNow = isStrictNow(now);
        }

        // 只读差量事件
        if (sinceTs == 0) sinceTs = now - 60_000;
        // Only events in [sinceTs, now] are read; if none arrive, the previous lastPkg stays in
        // force, and on the very first empty read Usage.lastUsed supplies a starting package.
        String lastFg = Usage.foregroundBetween(this, sinceTs, now);
        sinceTs = now;
        if (lastFg != null && lastFg.length() > 0) lastPkg = lastFg;
        else if (lastPkg.isEmpty()) {
            String lu = Usage.lastUsed(this);
            if (lu != null) lastPkg = lu;
        }

        // 时间差求 Δt
        long delta = now - lastTick;
        lastTick = now;
        if (delta < 0) delta = 0;
        // After sleep or suspension the gap counts as at most 120 s; a 10-minute gap adds 120 s,
        // and because 120000 % 1000 is 0 nothing carries over.
        if (delta > 120_000) delta = 120_000;        // 暂停/休眠后封顶，防一次涨爆
        // Whole seconds are counted and the leftover milliseconds carry over to the next tick, so
        // a 2.9 s step adds 2 s now and its 0.9 s later.
        long deltaSec = delta / 1000; lastTick -= delta % 1000;

        // 跨天重置
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
        // On the first tick of a new day today's total and the streak are both cleared; this
        // tick's seconds then go to the new day.
        if (!today.equals(prefs.day())) {
            prefs.setToday(today, 0);
            prefs.setStreakStart(0);
        }

        // A dark screen never counts as risk, whatever package was last in front.
        boolean riskNow = interactive && Catalog.isRisk(lastPkg, extra, exempt);
        // 上课中时，严格豁免名单里的 App 不计风险
        boolean exemptedByClass = riskNow && strictNow
                && strictExemptPkgs != null && strictExemptPkgs.contains(lastPkg);
        if (exemptedByClass) riskNow = false;        // 豁免=这次按不在风险App算

        if (riskNow) {
            prefs.setToday(prefs.day(), prefs.todaySec() + (int) deltaSec);
            // lastRiskTs moves only while in a risk app; the else branch compares against it, so a
            // streak survives gaps of up to 90 s and contMin in evaluate counts those gaps as
            // streak time.
            lastRiskTs = now;
            if (prefs.streakStart() == 0) prefs.setStreakStart(now);
        } else {
            // 在用别的 App ≥90 秒 → 主动归零（用户已停下）
            if (prefs.streakStart() > 0 && now - lastRiskTs > 90_000) {
                // Example: last risk sample at 10:00:00, so non-risk ticks keep the streak until
                // the first tick after 10:01:30, which clears it; today's total is untouched.
                prefs.setStreakStart(0);
            }
        }

        // 命中检测
        if (riskNow && prefs.streakStart() > 0 && overlay != null && !overlay.showing()
                && now >= prefs.snoozeUntil()) {
            // Evaluation needs an active risk streak, no overlay already on screen and an expired
            // snooze, which the overlay's snooze callback sets to five minutes ahead.
            evaluate(now);
        }

        // 清单/专注（每分钟做一次重活）
        if (now - lastTaskCheck > 60_000) { lastTaskCheck = now; checkTasks(now); }
        // Schedule prompts, backfill and cloud sync run inside their own catch so a failure there
        // cannot stop the counting above.
        try {   // 作息/周记——任何异常不影响核心循环
            if (Moments.dueAsk(this, prefs, now)) AskOverlay.ask(this, "");
            Moments.backfill(this);
            CloudSync.maybeAsync(this, 30 * 60_000L);
        } catch (Throwable ignore) {}
        // 前台通知顺手更新一下文案
        tickCount++;
        // With a 5-second poll this refreshes the ongoing notification about every 40 s.
        if (tickCount % 8 == 0) updateFgNotif();    // 每 8 次轮询更新一次
    }

    private void evaluate(long now) {
        boolean strict = strictNow;
        // Night tightening is switched off during strict periods; focus mode below overrides the
        // factor even at night, but the night flag still raises the level afterwards.
        boolean night = prefs.nightOn() && isNight(now) && !strict;  // 严格时段下夜间加严不生效

        // 阈值因子：0.5 夜间 / 0.1 专注；平时 1.0
        double factor = night ? 0.5 : 1.0;
        boolean focus = prefs.focusUntil() > now;
        if (focus) factor = 0.1;

        // Streak minutes are wall time since streakStart, truncated: a streak begun 4 min 59 s ago
        // gives 4.
        int contMin = (int) ((now - prefs.streakStart()) / 60_000);
        int todayMin = effectiveTodayMin(now);       // 扣减任务抵扣后的有效风险分钟

        // 基础阈值（按因子收紧；乘法收紧，绝不低于 1 分钟）
        int[] base = strict
                ? new int[]{prefs.strictL1(), prefs.strictL2(), prefs.strictL3()}   // 严格模式：单独阈值
                : new int[]{prefs.l1(), prefs.l2(), prefs.l3()};                    // 平时：连续时长阈值
        // Cooldown minutes per level, indexed by lvl - 1.
        int[] minGap = {10, 15, 30};

        int lvl = 0;                                 // 命中的最高级
        // Each level passes on either the streak threshold or a daily threshold three times as
        // large. Example with base 20/40/60 at night (factor 0.5): streak thresholds 10/20/30,
        // daily 30/60/90, so contMin 22 with todayMin 25 gives level 2. Because the loop
        // overwrites lvl, the last level that passes wins.
        for (int i = 0; i < 3; i++) {
            int contTh = (int) Math.round(base[i] * factor);
            // Rounding can reach zero: base 4 with focus factor 0.1 rounds 0.4 to 0, so the floor
            // keeps the threshold at one minute.
            if (contTh < 1) contTh = 1;
            int todayTh = (int) Math.round(base[i] * 3 * factor);
            if (todayTh < 1) todayTh = 1;
            if (contMin >= contTh || todayMin >= todayTh) lvl = i + 1;
        }
        if (focus && contMin >= 1) lvl = 3;                  // 专注中连续满 1 分钟直接 L3

        if (lvl == 0) return;
        // 夜间：即使规则只命中 L1 也至少抬到 L2
        if (night && lvl < 2) lvl = 2;
        // 严格时段：至少抬到 strictMin 级
        if (strict && lvl < prefs.strictMin()) lvl = prefs.strictMin();

        // 同级冷却
        long last = prefs.lastAlert(lvl);
        long cd = minGap[lvl - 1] * 60_000L;
        // Example: a level-2 alert at 10:00 blocks another level-2 alert until 10:15; other levels
        // keep their own timestamps.
        if (now - last < cd) return;

        alert(lvl, contMin, todayMin);
    }

    private void alert(int lvl, int contMin, int todayMin) {
        // lastPkg is copied now because the background text request below uses name and category
        // after tick may have changed lastPkg.
        String pkg = lastPkg;
        String name = Catalog.name(pkg);
        String cat = Catalog.cat(pkg);

        String title;
        if (lvl >= 3) title = "该停下了";
        else if (lvl == 2) title = "注意时间";
        else title = "提醒一下";

        String lead = strictNow ? "上课中 · " : "";
        String body = lead + name + " · 连续 " + contMin + " 分钟 · 今日累计 " + todayMin + " 分钟";

        // The level's cooldown is stamped here rather than in evaluate, so the practice alert from
        // onStartCommand counts toward cooldown as well.
        prefs.setLastAlert(lvl, System.currentTimeMillis());
        prefs.setAlertCount(prefs.alertCount() + 1);
        Log.i(TAG, "alert L" + lvl + " " + name + " cont=" + contMin + " today=" + todayMin);

        String localTxt = AiText.local(lvl, cat, name, contMin, todayMin);
        // The local text is shown at once; a remote text, when one arrives, only replaces the
        // overlay body.
        showAlert(title, body, localTxt);
        alertNotif(title, localTxt);

        // AI 开启时异步生成个性化话术，温柔更新 overlay（失败则沿用本地话术）
        if (prefs.aiOn() && prefs.apiKey().length() > 10) {
            // The clock is captured at alert time, not when the remote call finishes.
            final String clock = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            new Thread(new Runnable() { @Override public void run() {
                final String txt = AiText.remote(prefs, lvl, cat, name, contMin, todayMin, clock);
                if (txt == null || txt.length() == 0) return;
                handler.post(new Runnable() { @Override public void run() {
                    if (overlay != null && overlay.showing()) overlay.updateBody(txt);
                }});
            }}).start();
        }
    }

    private void showAlert(String title, String body, String message) {
        if (overlay == null) return;
        // Overlay receives two callbacks: the first delays further evaluation by five minutes
        // through snoozeUntil, the second sends the user to the home screen.
        overlay.show(title, body, message,
                new Runnable() { @Override public void run() {
                    prefs.setSnoozeUntil(System.currentTimeMillis() + 5 * 60_000L);
                }},
                new Runnable() { @Override public void run() { goHome(); }});
    }

    private void goHome() {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "goHome failed", t);
        }
    }

    /** 在 builder 上设大图标（失败忽略） */
    static void setLarge(Context c, Notification.Builder b) {
        try { b.setLargeIcon(Icon.createWithResource(c, R.mipmap.ic_launcher)); }
        catch (Throwable ignore) {}
    }

    // ─────────────── 入口 ───────────────

    public static void start(Context c) {
        // The service calls startForeground in onCreate, as a start through startForegroundService
        // requires.
        c.startForegroundService(new Intent(c, GuardService.class));
    }

    public static void stop(Context c) {
        Intent i = new Intent(c, GuardService.class);
        i.setAction(ACTION_STOP);
        c.startService(i);
    }

    public static void test(Context c) {
        Intent i = new Intent(c, GuardService.class);
        i.setAction(ACTION_TEST);
        c.startForegroundService(i);
    }

    // ─────────────── 工具 ───────────────

    private boolean isNight(long now) { return inNight(prefs, minutesOfDay(now)); }

    /** 纯函数：给定 prefs 和当天分钟，判断是否夜间时段 */
    static boolean inNight(Prefs prefs, int mins) {
        // Minutes of the day are compared against the start-end pair; a start after the end wraps
        // past midnight.
        int[] r = range(prefs.nightRange());
        if (r == null) r = new int[]{1410, 360};      // 解析失败兜底 23:30–06:00
        int s = r[0], e = r[1];
        if (s == e) return false;
        // Example for the 23:30–06:00 fallback (1410, 360): minute 60 is not in [360, 1410), so it
        // is night; minute 720 is inside, so it is not. Equal start and end means no night at all.
        return s < e ? (mins >= s && mins < e) : !(mins >= e && mins < s);
    }

    public static String nightLabel(Prefs p) {
        if (!p.nightOn()) return "未开启";
        Calendar c = Calendar.getInstance();
        return inNight(p, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE))
                ? "深夜时段（" + p.nightRange() + "）" : "非深夜";
    }

    /** 解析 "HH:MM-HH:MM" → [startMin, endMin]，失败 null */
    static int[] range(String r) {
        if (r == null) return null;
        int i = r.indexOf('-');
        // An index of 0 or -1 rejects strings with a leading dash or no dash.
        if (i <= 0) return null;
        int s = Plan.Block.hhmm(r.substring(0, i).trim());
        int e = Plan.Block.hhmm(r.substring(i + 1).trim());
        // A negative parse result on either side marks failure, so the whole range becomes null.
        return (s < 0 || e < 0) ? null : new int[]{s, e};
    }
    static int minutesOfDay(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** 严格时段判定：手动时间段 + 今天课表任一命中 */
    private boolean isStrictNow(long now) {
        // A manual time range is checked before today's courses; any course-table failure is
        // swallowed and counts as not strict.
        if (!prefs.strictOn()) return false;
        int mins = minutesOfDay(now);
        // 手动时段
        String manual = prefs.strictManual();
        if (manual != null && manual.trim().length() > 0) {
            // Each line of the manual setting is its own "HH:MM-HH:MM" range, and the first match
            // wins.
            for (String line : manual.split("\n")) {
                if (inRange(mins, line.trim())) return true;
            }
        }
        // 今天课表
        try {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
            List<WeekGridView.Item> day = CourseSync.coursesOn(prefs, today);
            for (int k = 0; k < day.size(); k++) {
                WeekGridView.Item it = day.get(k);
                if (mins >= it.start && mins < it.end) return true;
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /** "HH:MM-HH:MM" 是否包含分钟数（结束不晚于开始时算到当天结束） */
    private static boolean inRange(int mins, String r) {
        if (r == null) return false;
        int i = r.indexOf('-');
        if (i <= 0) return false;
        int s = Plan.Block.hhmm(r.substring(0, i).trim());
        int e = Plan.Block.hhmm(r.substring(i + 1).trim());
        if (s < 0) return false;
        // Ranges do not cross midnight: "22:00-01:00" becomes 22:00–24:00, so 00:30 is outside; a
        // negative end value is widened to 24:00 as well.
        if (e <= s) e = 24 * 60;
        return mins >= s && mins < e;
    }

    /** 首页「严格模式时段」一行的当前状态文字 */
    public static String strictLabel(Prefs p) {
        if (!p.strictOn()) return "未开启";
        try {
            int mins = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
                    + Calendar.getInstance().get(Calendar.MINUTE);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Courses are checked before manual ranges here, so a course name is shown even when a
            // manual range also matches.
            List<WeekGridView.Item> day = CourseSync.coursesOn(p, today);
            for (int k = 0; k < day.size(); k++) {
                WeekGridView.Item it = day.get(k);
                if (mins >= it.start && mins < it.end) return "上课中：" + it.name;
            }
            String manual = p.strictManual();
            if (manual != null) for (String line : manual.split("\n")) {
                if (inRange(mins, line.trim())) return "手动严格时段";
            }
        } catch (Throwable ignore) {}
        return "非严格时段";
    }

    private void makeChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Minimal importance keeps the ongoing status quiet, while the alert channel is high
        // importance with vibration.
        NotificationChannel c1 = new NotificationChannel("guard_fg", "守护状态", NotificationManager.IMPORTANCE_MIN);
        c1.setShowBadge(false);
        nm.createNotificationChannel(c1);
        NotificationChannel c2 = new NotificationChannel("guard_alert", "防沉迷提醒", NotificationManager.IMPORTANCE_HIGH);
        c2.enableVibration(true);
        nm.createNotificationChannel(c2);
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both notifications share request code 0, so they resolve to the same PendingIntent;
        // FLAG_IMMUTABLE is required on recent Android versions.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification fgNotif(String title, String body) {
        Notification.Builder b = new Notification.Builder(this, "guard_fg");
        b.setSmallIcon(R.drawable.ic_notify);
        setLarge(this, b);
        b.setContentTitle(title);
        b.setContentText(body);
        b.setOngoing(true);
        b.setContentIntent(openApp());
        return b.build();
    }

    private void alertNotif(String title, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = new Notification.Builder(this, "guard_alert");
        b.setSmallIcon(R.drawable.ic_notify_alert);
        setLarge(this, b);
        b.setContentTitle(title);
        b.setContentText(body);
        b.setStyle(new Notification.BigTextStyle().bigText(body));
        b.setAutoCancel(true);
        b.setContentIntent(openApp());
        try { nm.notify(NOTI_ALERT, b.build()); } catch (Throwable ignore) {}
    }

    /** 今日有效风险分钟 = 累计风险 − 任务达标×抵扣（可关；不低于 0） */
    private int effectiveTodayMin(long now) {
        // Example: 5400 s is 90 min; with 2 tasks done and 15 min per task the effective value is
        // 60, and the result never drops below 0.
        int todayMin = prefs.todaySec() / 60;
        if (!prefs.quotaOn()) return todayMin;
        return Math.max(0, todayMin - prefs.ttDoneToday() * prefs.quotaPerTask());
    }

    /** 周期任务：TT 同步、使用快照、专注收口（全程容错，不影响核心循环） */
    private void checkTasks(long now) {
        try {
            // These intervals are checked only when tick calls this, at most once a minute, so a
            // sync can come up to a minute later than the two-minute mark.
            if (now - lastTtSync > 2 * 60_000) { lastTtSync = now; syncTickTick(); }
            if (now - lastUsageSnap > 10 * 60_000) { lastUsageSnap = now; UsageLog.snapshotAsync(this); }
            long fu = prefs.focusUntil();
            if (fu > 0 && fu <= now) {
                Task f = tasks.get(prefs.focusTaskId());
                // focusUntil is cleared before notifying so the focus-finished message fires once
                // per session.
                prefs.setFocusUntil(0);
                alertNotif("专注结束", (f != null ? f.title : "这一轮") + " 完成，起来走两步吧");
            }
        } catch (Throwable ignore) {}
    }

    private void syncTickTick() {
        Sync.request(prefs, tasks, false, null);
    }

    private static String brief(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        // Uses the exception message, falling back to the class's simple name when the message is
        // null.
        return m != null ? m : t.getClass().getSimpleName();
    }

    private void updateFgNotif() {
        try {
            String body;
            int contMin = 0;
            String name = Catalog.name(lastPkg);
            int todayMin = prefs.todaySec() / 60;
            long ss = prefs.streakStart();
            // No active streak gives 0 minutes, which switches the text to the today-only form.
            if (ss > 0) contMin = (int) ((System.currentTimeMillis() - ss) / 60_000);
            if (contMin > 0) {
                body = name + " 连续 " + contMin + " 分钟 · 今日风险 " + todayMin + " 分钟";
            } else {
                body = "今日风险时长 " + todayMin + " 分钟";
            }
            if (strictNow) body += " · 上课加严中";
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reusing NOTI_FG replaces the ongoing foreground notification instead of adding
            // another.
            if (nm != null) nm.notify(NOTI_FG, fgNotif("守护中", body));
        } catch (Throwable ignore) {}
    }
}
