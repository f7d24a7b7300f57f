/*
 * Keeps this device's daily files, plans and schedule settings in step with a sync server, and
 * caches other devices' copies under files/sync so local views can merge them. run drives one
 * round: it checks preconditions, calls hello, pulls changes page by page from the stored cursor,
 * then pushes local data through putOne, which skips unchanged bodies by hash and sends base_seq
 * so the server can refuse stale writes. state.json holds the cursor, a seq and hash per item, and
 * the conflict list; run loads it once and saves it only after a round finishes without throwing.
 * LOCK with inRun keeps rounds serial, while maybeAsync and onPeerChange start rounds on
 * background threads.
 */
package com.quarevo.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync {

    public static final String BASE = "https://sync-server.example";

    public static final String TAG = "Sync";

    /**
     * Set by maybeAsync before it starts its thread and cleared when that thread finishes, so
     * further maybeAsync calls return early while that round is in flight; run itself does not
     * read it.
     */
    private static volatile boolean running = false;

    private static final int USAGE_DAYS = 30;
    private static final int MOMENT_DAYS = 30;
    private static final int NOTES_DAYS = 30;
    private static final int TODOS_DAYS = 400;

    /**
     * pushPlans loops i from -PLAN_AHEAD to PLAN_DAYS - 1 and uses now - i days, so negative i
     * gives future dates: plans from 30 days ahead through 13 days back, 44 dates in all.
     */
    private static final int PLAN_DAYS = 14;
    private static final int PLAN_AHEAD = 30;

    /**
     * Caps both the conflict list kept in state and the number of newest conflict_ files that
     * pruneConflicts never deletes.
     */
    private static final int KEEP_CONFLICTS = 20;

    /**
     * LOCK guards only the test-and-set of inRun in run; inRun stays true from that point until
     * run's finally block.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean inRun = false;
    /**
     * lastPeerAt throttles onPeerChange to one accepted call per 3 seconds; peerRetry is true
     * while a 45-second follow-up round is queued.
     */
    private static long lastPeerAt = 0;
    private static boolean peerRetry = false;

    // ---------------------------------------------------------------
    // 本地缓存目录：files/sync/
    // ---------------------------------------------------------------

    public static File dir(Context c) {
        // Creates files/sync when it is missing, so every caller can write into the returned
        // directory directly.
        File d = new File(c.getFilesDir(), "sync");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File sub(Context c, String kind) {
        File d = new File(dir(c), kind);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File stateFile(Context c) { return new File(dir(c), "state.json"); }

    static JSONObject state(Context c) {
        try {
            File f = stateFile(c);
            // A missing file and any read or parse failure both give an empty object, which means
            // cursor 0 and no known seqs or hashes, so the next pull starts from the beginning.
            if (!f.exists()) return new JSONObject();
            return new JSONObject(read(f));
        } catch (Throwable t) { return new JSONObject(); }
    }

    static void saveState(Context c, JSONObject s) throws Exception {
        // Overwrites the whole file with the in-memory state; run calls it once per successful
        // round.
        write(stateFile(c), s.toString());
    }

    static long known(JSONObject st, String k) { return st.optLong(k, 0); }

    // ---------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------

    static String http(Context ctx, String method, String path, String body, String code) throws Exception {
        // The host comes from Prefs.syncBase() and path is appended unchanged, so callers put any
        // query string into path themselves.
        String fullUrl = new Prefs(ctx).syncBase() + path;
        HttpURLConnection c = null;
        try {
            URL url = new URL(fullUrl);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            c.setRequestMethod(method);
            // The sync-code header is sent only when a non-empty code is given; create passes null
            // and the data-plane calls pass "", so they send none.
            if (code != null && code.length() > 0) {
                c.setRequestProperty("X-Sync-Code", code);
            }
            // A null body leaves the output stream unopened, which is how the GET calls go out
            // without a body.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            int status = c.getResponseCode();
            InputStream is;
            // HttpURLConnection.getInputStream throws for statuses of 400 and above, so the error
            // stream is read instead, letting the server's JSON error body reach callers that then
            // read its ok and error fields.
            if (status >= 400) is = c.getErrorStream();
            else              is = c.getInputStream();
            // getErrorStream can return null when the server sent no body; that is treated as
            // empty text.
            String out = (is == null) ? "" : read(is);
            // An empty or whitespace-only reply is turned into an exception carrying the HTTP
            // status, so callers never try to parse an empty string as JSON.
            if (out.trim().length() == 0) {
                // 不让 UI 看到 JSONException —— 改成用户看得懂的话
                throw new Exception("服务端没回话（HTTP " + status + "）");
            }
            return out;
        } finally {
            // Runs on both success and failure, so the connection is released even when the
            // empty-reply exception is thrown above.
            if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
        }
    }

    // 账号接口：要求 {ok:true}，否则把 error 抛出去
    static JSONObject call(Context ctx, String method, String path, JSONObject body) throws Exception {
        // Uses the stored sync code; a reply whose ok is false or absent becomes an exception
        // carrying the server's error text.
        String code = new Prefs(ctx).syncCode();
        String text = http(ctx, method, path, body == null ? null : body.toString(), code);
        JSONObject out = new JSONObject(text);
        if (!out.optBoolean("ok", false)) throw new Exception(out.optString("error", "服务端说不行"));
        return out;
    }

    // POST 一次，原样返回 JSON，不检查 ok
    static JSONObject post(Context ctx, String path, JSONObject body) throws Exception {
        // Unlike call, returns the parsed reply even when ok is false, leaving that check to the
        // caller.
        Prefs p = new Prefs(ctx);
        String b = http(ctx, "POST", path, body == null ? null : body.toString(), p.syncCode());
        return new JSONObject(b);
    }

    // ---------------------------------------------------------------
    // 账号：创建 / 加入
    // ---------------------------------------------------------------

    public static JSONObject create(Context ctx, String name) throws Exception {
        // Posts to /acct/new without a sync code; prefs are written only after the ok check, so a
        // failed create leaves them untouched.
        Prefs p = new Prefs(ctx);
        String dev = p.syncDevice();
        JSONObject req = new JSONObject();
        req.put("name", (name == null || name.length() == 0) ? "我的手机" : name);
        req.put("device", dev);
        String b = http(ctx, "POST", "/acct/new", req.toString(), null);
        JSONObject out = new JSONObject(b);
        if (!out.optBoolean("ok", false)) {
            throw new Exception(out.optString("error", "创建失败"));
        }
        // On success this device becomes the primary, stores the new code and account id, and has
        // sync switched on.
        p.setSyncCode(out.optString("code", ""));
        p.setSyncPrimary(true);
        p.setSyncAccount(out.optString("account", ""));
        // Keeps the local device id when the server's reply carries none.
        p.setSyncDevice(out.optString("device", dev));
        p.setSyncOn(true);
        return out;
    }

    public static JSONObject join(Context ctx, String code, String name) throws Exception {
        // Uses the same hello endpoint run calls each round, but with the entered code, which must
        // be non-null and is trimmed; the code is saved only after the server accepts it, and the
        // device is marked non-primary.
        Prefs p = new Prefs(ctx);
        JSONObject req = new JSONObject();
        req.put("device", p.syncDevice());
        req.put("name", (name == null || name.length() == 0) ? "我的设备" : name);
        String b = http(ctx, "POST", "/acct/hello", req.toString(), code.trim());
        JSONObject out = new JSONObject(b);
        if (!out.optBoolean("ok", false)) {
            throw new Exception(out.optString("error", "这个同步码不对"));
        }
        p.setSyncCode(code.trim());
        p.setSyncPrimary(false);
        p.setSyncAccount(out.optString("account", ""));
        p.setSyncOn(true);
        return out;
    }

    public static JSONObject devices(Context ctx) throws Exception {
        // Fetches the account's device list and records the id-to-name map through keepNames
        // before returning it.
        return keepNames(ctx, call(ctx, "GET", "/acct/devices", null));
    }

    /** 把服务端设备清单 devices:[{id, name}] 记成 id → 名字（syncdevs，devName 用），原样返回。 */
    static JSONObject keepNames(Context ctx, JSONObject o) throws Exception {
        // Entries without an id are skipped, and an empty result leaves the stored map unchanged,
        // so a reply with no devices does not wipe known names; for example
        // [{id:"a",name:"Pad"},{name:"x"}] stores {"a":"Pad"}.
        JSONArray a = o.optJSONArray("devices");
        JSONObject m = new JSONObject();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d != null && d.optString("id", "").length() > 0) m.put(d.optString("id"), d.optString("name", ""));
        }
        if (m.length() > 0) new Prefs(ctx).setSyncDevices(m.toString());
        return o;
    }

    // ---------------------------------------------------------------
    // 一次同步
    // ---------------------------------------------------------------

    public static JSONObject run(Context ctx, boolean manual) {
        // 先清掉超上限的冲突副本
        try { pruneConflicts(ctx); } catch (Throwable ignore) {}
        // 严格串行：已经有一轮在跑就直接跳过，不堆上去
        synchronized (LOCK) {
            // A second caller gets ok:true with a skipped note instead of waiting; the round
            // itself runs outside the lock, and pruneConflicts above runs before this check.
            if (inRun) {
                JSONObject skip = new JSONObject();
                try { skip.put("ok", true); skip.put("skipped", "已有一次同步在进行中"); } catch (Throwable ignore) {}
                return skip;
            }
            inRun = true;
        }
        JSONObject out = new JSONObject();
        Prefs p = new Prefs(ctx);
        try {
            // ---- 前置条件 ----
            if (p.syncCode().length() == 0) {
                // These early returns still pass through the finally block below, so inRun is
                // cleared.
                out.put("ok", false);
                out.put("error", "还没登录（去 设置 → 账号 · AI 与同步 建一个或加入）");
                return out;
            }
            // Manual rounds ignore the on/off switch; maybeAsync and onPeerChange pass manual =
            // false and stop here when sync is off.
            if (!manual && !p.syncOn()) {
                out.put("ok", false);
                out.put("error", "同步开关是关的");
                return out;
            }

            // 1. hello —— 同时验证码 + 拿到/回写 device
            JSONObject hello = call(ctx, "POST", "/acct/hello", helloBody(p));
            // The device id the server returns replaces the stored one, falling back to the
            // current value when absent.
            String dev = hello.optString("device", p.syncDevice());
            p.setSyncDevice(dev);
            // 账号变了才清本机缓存
            String acct = hello.optString("account", "");
            String last = p.syncLastAccount();
            // The cache is cleared only when both the new and the last-known account are non-empty
            // and differ; a first run with no recorded account keeps the cache.
            if (acct.length() > 0 && last.length() > 0 && !acct.equals(last)) {
                clearCache(ctx);
                Log.i(TAG, "换账号 " + last + " → " + acct + "，已清本机同步缓存");
            }
            if (acct.length() > 0) p.setSyncLastAccount(acct);
            // Loaded after the possible clearCache, which deletes state.json, so a switched
            // account starts from cursor 0.
            JSONObject st = state(ctx);

            // 2. 拉其他设备的改动（seq > cursor）
            int pulled = pullChanges(ctx, st);

            // 3. 推本机今天 + 最近 N 天
            int pushed = 0;
            // Pulling first updates per-item seqs and hashes, so the pushes below send the newest
            // base_seq and skip a plan body that just arrived unchanged.
            JSONArray conflicts = new JSONArray();
            if (p.syncUsage())  pushed += pushDays(ctx, st, "usage",  USAGE_DAYS,  conflicts);
            if (p.syncMoment()) pushed += pushDays(ctx, st, "moment", MOMENT_DAYS, conflicts);
            pushed += pushDays(ctx, st, "notes",  NOTES_DAYS,  conflicts);
            pushed += pushDays(ctx, st, "todos",  TODOS_DAYS,  conflicts);
            if (p.syncPlan()) {
                pushed += pushPlans(ctx, st, conflicts);
                pushed += pushMeta(ctx, st, conflicts);
            }

            // 4. 把冲突登记一下，让 UI 能告诉用户
            if (conflicts.length() > 0) rememberConflicts(ctx, st, conflicts);

            // 5. 落地 state
            saveState(ctx, st);
            // Reached only when every step above succeeded; maybeAsync compares this time against
            // staleMs, so failed rounds are retried on its next call.
            p.setSyncAt(System.currentTimeMillis());
            String msg = "上传 " + pushed + " 项 · 下载 " + pulled + " 项"
                         + (conflicts.length() > 0
                            ? " · " + conflicts.length() + " 项冲突（已保留你的版本，见 account 工具）"
                            : "");
            p.setSyncMsg(msg);
            out.put("ok", true);
            out.put("pushed", pushed);
            out.put("pulled", pulled);
            // Reports the cursor after the pull, i.e. the highest change seq applied so far.
            out.put("cursor", st.optLong("cursor", 0));
            out.put("msg", msg);
            if (conflicts.length() > 0) out.put("conflicts", conflicts);

        } catch (Throwable t) {
            // Any exception from hello, pull or saving lands here; st is not saved then, so the
            // next round pulls again from the last saved cursor, while files already written stay.
            String m = brief(t);
            p.setSyncMsg("同步失败：" + m);
            try { out.put("ok", false); out.put("error", m); } catch (Throwable ignore) {}
        } finally {
            // Clears the flag on every exit path, including the early returns for missing code or
            // a switched-off sync.
            inRun = false;
        }
        return out;
    }

    // ---------------------------------------------------------------
    // hello body
    // ---------------------------------------------------------------

    static JSONObject helloBody(Prefs p) throws Exception {
        // Body for the hello call: this device's id and display name plus whether it created the
        // account.
        JSONObject o = new JSONObject();
        o.put("device", p.syncDevice());
        o.put("name", p.syncName());
        o.put("primary", p.syncPrimary());
        return o;
    }

    // ---------------------------------------------------------------
    // /a/<id>/<verb>?token=...  数据面
    // ---------------------------------------------------------------

    static String api(Prefs p, String verb) {
        // Full-URL form of the data-plane path that dp builds; the token travels as a query
        // parameter.
        return p.syncBase() + "/a/" + p.syncAccountId() + "/" + verb + "?token=" + p.syncSecret();
    }

    // data plane：verb 形如 "changes" / "put"，method 用 GET/POST。
    // 不强求 {ok:true}——put 撞车时返回 {ok:false, conflict:true, current:{...}}。
    static JSONObject dp(Context ctx, String method, String verb, String extraQuery, JSONObject body) throws Exception {
        // Authentication here is the token in the query; the sync-code argument is "" so no header
        // is sent, and extraQuery must begin with "&" because the path already holds "?token=".
        Prefs p = new Prefs(ctx);
        String path = "/a/" + p.syncAccountId() + "/" + verb + "?token=" + p.syncSecret()
                      + (extraQuery == null ? "" : extraQuery);
        String b = http(ctx, method, path, body == null ? null : body.toString(), "");
        if (b == null || b.trim().length() == 0) throw new Exception("服务端没回话");
        return new JSONObject(b);
    }

    // ---------------------------------------------------------------
    // 拉变化（cursor 翻页）
    // ---------------------------------------------------------------

    private static int pullChanges(Context ctx, JSONObject st) throws Exception {
        // At most 5 pages of 200 changes are fetched per round, up to 1000 changes; anything left
        // comes in the next round from the saved cursor.
        Prefs p = new Prefs(ctx);
        int applied = 0;
        for (int page = 0; page < 5; page++) {
            long cur = st.optLong("cursor", 0);
            String q = "&since=" + cur + "&limit=200";
            // since is the highest seq applied so far: starting at cursor 0, a page with seqs 1 to
            // 200 and more:true makes the next request use since=200.
            JSONObject j = dp(ctx, "GET", "changes", q, null);
            // A refused pull throws out to run's catch, so nothing of this round's state is saved.
            if (!j.optBoolean("ok", false)) throw new Exception(j.optString("error", "拉变更失败"));
            JSONArray arr = j.optJSONArray("changes");
            if (arr == null || arr.length() == 0) break;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject ch = arr.optJSONObject(i);
                if (ch == null) continue;
                applyChange(ctx, st, ch);
                // Counts every non-null change handed to applyChange, including ones it skips as
                // already seen.
                applied++;
                long seq = ch.optLong("seq", 0);
                // The cursor only moves forward; a change with a missing seq reads as 0 and never
                // lowers it.
                if (seq > st.optLong("cursor", 0)) st.put("cursor", seq);
            }
            if (!j.optBoolean("more", false)) break;
        }
        return applied;
    }

    private static void applyChange(Context ctx, JSONObject st, JSONObject ch) {
        try {
            // Each item is tracked under the tag "kind/key", which maps to the seq last applied
            // and, under "h/" plus the tag, to the hash of its body.
            String kind = ch.optString("kind", "");
            String key = ch.optString("key", "");
            long seq = ch.optLong("seq", 0);
            String dev = ch.optString("device", "");
            String body = ch.optString("body", "");
            boolean deleted = ch.optBoolean("deleted", false);
            String tag = kind + "/" + key;
            // 已经应用过的跳过
            if (seq <= st.optLong(tag, 0)) return;
            // 自己这台设备推上去的按设备分 key 的那几份，不需要再写一遍 —— 只记下 seq（plan/meta 照收：可能是本机发的 revert）
            if (dev.length() > 0 && dev.equals(new Prefs(ctx).syncDevice()) && !deleted && !"plan".equals(kind) && !"meta".equals(kind)) {
                // This device's own daily files already exist locally, so only the seq is noted;
                // plan and meta are shared keys and are applied even when this device sent them.
                st.put(tag, seq);
                return;
            }
            if ("plan".equals(kind)) {
                // A deleted plan is stored as an empty string, which pushPlans treats as no plan
                // and does not push.
                if (deleted) new Prefs(ctx).setPlanJson(key, "");
                else         applyPlan(ctx, key, seq, body);
            } else if ("meta".equals(kind)) {
                // 记下拉到过远端 meta（pushMeta 据此判断要不要推出厂默认）
                st.put("meta/pulled", true);
                // Marks that server settings have been seen, which lifts pushMeta's
                // factory-default gate.
                if (deleted) { /* 删除时不动本机设置 */ }
                else         applyMeta(ctx, body);
            } else {
                // Other kinds go to sync/<kind>/<key>; within throws when either part resolves
                // outside its parent, and that throw is caught and logged below, leaving the
                // item's seq unrecorded.
                File d = within(dir(ctx), kind);
                if (!d.exists()) d.mkdirs();
                File f = within(d, key);
                if (deleted) f.delete();
                else         write(f, body);
            }
            // After a plan arrives, the local plan equals this body, so pushPlans finds the same
            // hash and does not send it back; a deletion records the hash of the empty body.
            st.put(tag, seq);
            // 记下正文的 hash——下次推的时候比对用
            st.put("h/" + tag, String.valueOf(body.hashCode()));
        } catch (Throwable t) {
            Log.w(TAG, "apply change failed", t);
        }
    }

    // ---------------------------------------------------------------
    // 推本机 daily file（覆盖最新值）
    // ---------------------------------------------------------------

    private static int pushDays(Context ctx, JSONObject st, String kind, int days, JSONArray conflicts) throws Exception {
        Prefs p = new Prefs(ctx);
        int pushed = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < days; i++) {
            String ymd = UsageLog.ymd(now - i * 86400000L);
            File f;
            if ("usage".equals(kind))       f = UsageLog.file(ctx, ymd);
            else if ("notes".equals(kind))  f = Notes.file(ctx, ymd);
            else if ("todos".equals(kind))  f = Todos.file(ctx, ymd);
            else                             f = Moments.file(ctx, ymd);
            if (f == null || !f.exists() || f.length() == 0) continue;
            // The key combines the date with this device's id, so each device owns its own key and
            // force lets it overwrite without a seq check.
            String key = ymd + "." + p.syncDevice();
            JSONObject req = new JSONObject();
            req.put("kind", kind);
            req.put("key", key);
            req.put("device", p.syncDevice());
            req.put("force", true);    // 本机这份按设备分 key，直接覆盖
            req.put("body", read(f));
            // putOne skips files whose content hash matches the last pushed or pulled body, so
            // unchanged days cost no request.
            if (putOne(ctx, st, req, conflicts, kind, key)) pushed++;
        }
        return pushed;
    }

    // ---------------------------------------------------------------
    // 推本机 plans + meta（seq-CAS，基于 base_seq）
    // ---------------------------------------------------------------

    private static int pushPlans(Context ctx, JSONObject st, JSONArray conflicts) throws Exception {
        // Plans are shared across devices, so no force is sent and the server compares base_seq
        // instead.
        Prefs p = new Prefs(ctx);
        int pushed = 0;
        long now = System.currentTimeMillis();
        // 往后 PLAN_AHEAD 天 + 往前 PLAN_DAYS 天
        for (int i = -PLAN_AHEAD; i < PLAN_DAYS; i++) {
            // Negative i moves forward in time: i = -1 gives tomorrow's date.
            String ymd = UsageLog.ymd(now - i * 86400000L);
            String json = p.planJson(ymd);
            if (json == null || json.trim().length() == 0) continue;
            JSONObject req = new JSONObject();
            req.put("kind", "plan");
            req.put("key", ymd);
            req.put("device", p.syncDevice());
            req.put("body", json);
            if (putOne(ctx, st, req, conflicts, "plan", ymd)) pushed++;
        }
        return pushed;
    }

    private static int pushMeta(Context ctx, JSONObject st, JSONArray conflicts) throws Exception {
        Prefs p = new Prefs(ctx);
        // The body is built from the five schedule prefs; its hash is kept under meta/hash,
        // separate from the per-item hash putOne records.
        JSONObject m = new JSONObject();
        m.put("wake", p.wakeTime());
        m.put("offline", p.offlineTime());
        m.put("free", p.freeTime());
        m.put("fixed", p.fixedSchedule());
        m.put("termstart", p.termStart());
        String body = m.toString();
        String hashNow = String.valueOf(body.hashCode());
        if (hashNow.equals(st.optString("meta/hash", ""))) return 0;  // 没变
        // 还没拉到过远端 meta 且本机仍是出厂默认时不推，免得默认值覆盖远端的真实设置
        if (!st.optBoolean("meta/pulled", false) && isFactoryDefault(p)) return 0;
        JSONObject req = new JSONObject();
        req.put("kind", "meta");
        req.put("key", "schedule");
        req.put("device", p.syncDevice());
        req.put("body", body);
        int n = putOne(ctx, st, req, conflicts, "meta", "schedule") ? 1 : 0;
        // The hash is recorded only once the push went up, so a failed meta push is tried again
        // on the next run.
        if (n > 0) st.put("meta/hash", hashNow);
        return n;
    }

    // 单条 put：返回 true=推上去了；false=没变、失败或冲突（冲突会记进 conflicts）
    private static boolean putOne(Context ctx, JSONObject st, JSONObject req,
                                  JSONArray conflicts, String kind, String key) {
        try {
            // Returns false for an unchanged body, a refused put, a conflict or an exception, so
            // one failing item never stops the other pushes.
            String tag = kind + "/" + key;
            String body = req.optString("body", "");
            String hashNow = String.valueOf(body.hashCode());
            if (hashNow.equals(st.optString("h/" + tag, ""))) return false;  // 没变

            // base_seq is the last seq this device saw for the item, 0 when never seen, letting
            // the server refuse a write when another device stored a newer one.
            long baseSeq = st.optLong(tag, 0);
            req.put("base_seq", baseSeq);
            JSONObject j = dp(ctx, "POST", "put", null, req);
            if (j.optBoolean("ok", false)) {
                // The server's new seq becomes the base for the next push, falling back to the
                // sent base when the reply lacks one.
                long s = j.optLong("seq", baseSeq);
                st.put(tag, s);
                st.put("h/" + tag, hashNow);
                return true;
            }
            if (j.optBoolean("conflict", false)) {
                // The server's current record is adopted: our body goes to a conflict copy and the
                // server's is applied as if pulled.
                JSONObject cur = j.optJSONObject("current");
                long s = j.optLong("seq", 0);
                // 1. 我们的版本塞进 conflict/ 档口
                String kept = saveConflictCopy(ctx, kind, key, body, s);
                // 2. 采用服务端的
                if (cur != null) applyChange(ctx, st, changeOf(kind, key, s, cur));
                st.put(tag, s);
                // For a plan, applyPlan has just stored the server body when it parses, so with
                // this hash the next pushPlans finds nothing new and does not resend it.
                st.put("h/" + tag, cur == null ? "" : String.valueOf(cur.optString("body", "").hashCode()));
                // 3. 登记到堆里给 UI
                JSONObject cf = new JSONObject();
                cf.put("kind", kind);
                cf.put("key", key);
                cf.put("server_seq", s);
                cf.put("server_device", cur == null ? "" : cur.optString("device", ""));
                cf.put("server_at", cur == null ? "" : cur.optString("at", ""));
                cf.put("kept_copy", kept);
                cf.put("hint", "服务端那版更新（别人先改过）。你的版本已留档；要强制用你的就带 force 再写一次，想看历史用 history，想回滚用 revert。");
                conflicts.put(cf);
                return false;
            }
            // A plain refusal leaves seq and hash untouched, so the same body is offered again
            // next round.
            Log.w(TAG, "put failed: " + j.optString("error", ""));
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "put " + kind + "/" + key + " failed: " + brief(t));
            return false;
        }
    }

    /**
     * Shapes the server's current record like a pulled change so putOne can reuse applyChange for
     * it.
     */
    static JSONObject changeOf(String kind, String key, long seq, JSONObject cur) throws Exception {
        JSONObject ch = new JSONObject();
        ch.put("kind", kind);
        ch.put("key", key);
        ch.put("seq", seq);
        ch.put("device", cur.optString("device", ""));
        ch.put("body", cur.optString("body", ""));
        ch.put("deleted", cur.optBoolean("deleted", false));
        return ch;
    }

    // ---------------------------------------------------------------
    // 冲突副本：保留被撞车时本机那份正文
    // ---------------------------------------------------------------

    // 清理 sync 目录里的 conflict_ 副本：最新的 KEEP_CONFLICTS 份保留，其余超过 30 天的删掉。
    // 返回删掉的文件数。
    public static int pruneConflicts(Context ctx) {
        // Nothing is deleted while there are at most KEEP_CONFLICTS copies; beyond that, copies
        // are sorted newest first and only those past the first 20 and older than 30 days go: with
        // 25 copies of which 3 of the 5 oldest are past the cutoff, 3 are deleted and 22 remain.
        int n = 0;
        try {
            File d = dir(ctx);
            // Only the top level of files/sync is scanned, which is where saveConflictCopy writes.
            File[] fs = d.listFiles();
            if (fs == null) return 0;
            List<File> copies = new ArrayList<File>();
            for (int i = 0; i < fs.length; i++) {
                String nm = fs[i].getName();
                if (fs[i].isFile() && nm.startsWith("conflict_")) copies.add(fs[i]);
            }
            if (copies.size() <= KEEP_CONFLICTS) return 0;
            Collections.sort(copies, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());  // 新的在前
                }
            });
            long cutoff = System.currentTimeMillis() - 30L * 86400000L;
            for (int i = KEEP_CONFLICTS; i < copies.size(); i++) {
                File x = copies.get(i);
                if (x.lastModified() >= cutoff) continue;
                if (x.delete()) n++;
            }
        } catch (Throwable ignore) {}
        return n;
    }

    // 本机 sync 目录里还剩多少冲突副本
    public static int conflictCount(Context ctx) {
        try {
            // Counts files in the same place and by the same conflict_ prefix that pruneConflicts
            // uses.
            File d = dir(ctx);
            File[] fs = d.listFiles();
            if (fs == null) return 0;
            int n = 0;
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].isFile() && fs[i].getName().startsWith("conflict_")) n++;
            }
            return n;
        } catch (Throwable t) { return 0; }
    }

    static String conflictPath(String kind, String key) {
        // saveConflictCopy replaces every "/" with "_", so the copy lands in files/sync itself as
        // conflict_<kind>.<key>.<millis>.json, matching the prefix the pruning and counting code
        // look for.
        return "conflict/" + kind + "." + key + "." + System.currentTimeMillis() + ".json";
    }

    static String saveConflictCopy(Context ctx, String kind, String key, String body, long remoteSeq) {
        try {
            // Returns the file name that putOne shows as kept_copy, or "" when the write fails.
            File f = new File(dir(ctx), conflictPath(kind, key).replace('/', '_'));
            write(f, body);
            return f.getName();
        } catch (Throwable ignore) { return ""; }
    }

    static void rememberConflicts(Context ctx, JSONObject st, JSONArray cur) {
        try {
            // 留个简单清单在 state 里，新的在前，最多 KEEP_CONFLICTS 条
            JSONArray keep = st.optJSONArray("conflicts");
            if (keep == null) keep = new JSONArray();
            JSONArray out = new JSONArray();
            for (int i = 0; cur != null && i < cur.length(); i++) out.put(cur.get(i));
            for (int i = 0; keep != null && i < keep.length() && out.length() < KEEP_CONFLICTS; i++) out.put(keep.get(i));
            st.put("conflicts", out);
        } catch (Throwable ignore) {}
    }

    static JSONArray conflicts(Context ctx) {
        // Read from disk, so it reflects the last saved round, not one still running.
        try { JSONArray a = state(ctx).optJSONArray("conflicts"); return a == null ? new JSONArray() : a; }
        catch (Throwable t) { return new JSONArray(); }
    }

    // ---------------------------------------------------------------
    // apply 远端 → 本地
    // ---------------------------------------------------------------

    private static void applyPlan(Context ctx, String ymd, long seq, String body) {
        Prefs p = new Prefs(ctx);
        // 只收能解析成 JSON 对象的正文
        try {
            // Parsing serves only as a check: bodies that are not a JSON object are dropped
            // silently and the local plan stays.
            new JSONObject(body);
            // 以服务端为准
            p.setPlanJson(ymd, body);
            Log.i(TAG, "plan " + ymd + " 采用服务端 seq=" + seq);
        } catch (Throwable t) {}
    }

    private static void applyMeta(Context ctx, String body) {
        Prefs p = new Prefs(ctx);
        try {
            JSONObject m = new JSONObject(body);
            // Fields missing from the remote body fall back to the local values, so a partial body
            // changes only what it carries.
            String wake    = m.optString("wake", p.wakeTime());
            String offline = m.optString("offline", p.offlineTime());
            String free    = m.optString("free", p.freeTime());
            String fixed   = m.optString("fixed", p.fixedSchedule());
            String ts      = m.optString("termstart", p.termStart());
            // 规则：
            //   1. 远端整份是出厂默认、本机不是 → 整份不采纳，保留本机；
            //   2. 否则逐字段采纳，但远端 fixed / termstart 为空时保留本机的。
            boolean remoteIsFactory = "07:00".equals(wake)
                                      && "23:00".equals(offline)
                                      && "21:00-22:30".equals(free)
                                      && fixed.trim().length() == 0
                                      && ts.trim().length() == 0;
            if (remoteIsFactory && !isFactoryDefault(p)) {
                Log.i(TAG, "远端那份是出厂默认（那台设备还没配过设置）→ 整份不采纳，保留本机");
                return;
            }
            // Example: remote wake 06:30 with an empty timetable while this device has one gives
            // wake 06:30 with the local timetable kept.
            if (fixed.trim().length() == 0 && p.fixedSchedule().trim().length() > 0) {
                fixed = p.fixedSchedule();   // 远端课表没有 → 保留本机课表
                Log.i(TAG, "远端课表是空的，保留本机课表（" + fixed.split("\n").length + " 行）");
            }
            if (ts.trim().length() == 0) ts = p.termStart();
            p.setSchedule(wake, offline, free, fixed);
            p.setTermStart(ts);
        } catch (Throwable ignore) {}
    }

    // 本机这份是不是"出厂默认"
    private static boolean isFactoryDefault(Prefs p) {
        // Also gates pushMeta, so a fresh device neither pushes nor, through applyMeta, is
        // overwritten by untouched defaults.
        return "07:00".equals(p.wakeTime())
               && "23:00".equals(p.offlineTime())
               && "21:00-22:30".equals(p.freeTime())
               && p.fixedSchedule().trim().length() == 0
               && p.termStart().trim().length() == 0;
    }

    // ---------------------------------------------------------------
    // 别的设备推了新数据 → 起一次同步
    // ---------------------------------------------------------------

    /**
     * 别的设备推了新数据时立刻在后台起一次同步；3 秒内的重复通知合并成一次。
     * 另外排一次 45 秒后的补同步，把陆续到的改动也收进来。
     */
    public static void onPeerChange(Context ctx, String kind, String key) {
        try {
            final Context app = ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            // Example: a call at 0 ms is accepted, one at 2000 ms is dropped, and one at 3500 ms
            // is accepted again.
            if (now - lastPeerAt < 3000) return;
            lastPeerAt = now;
            Log.i(TAG, "别的设备推了新数据（" + kind + "/" + key + "），立刻同步一次");
            // The immediate round skips itself through run's inRun check when another round is
            // already running.
            Thread th = new Thread(new Runnable() {
                public void run() { try { CloudSync.run(app, false); } catch (Throwable t) { Log.w(TAG, "peer sync failed", t); } }
            });
            th.setDaemon(true); th.start();
            // 补一次 45 秒后的同步；只排一次，不叠加
            if (!peerRetry) {
                peerRetry = true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        // Cleared before the thread starts so the next notification can queue
                        // another follow-up.
                        peerRetry = false;
                        Thread th2 = new Thread(new Runnable() {
                            public void run() { try { CloudSync.run(app, false); } catch (Throwable ignore) {} }
                        });
                        th2.setDaemon(true); th2.start();
                    }
                }, 45000L);
            }
        } catch (Throwable ignore) {}
    }

    // ---------------------------------------------------------------
    // MCP / 在线状态 / WebSocket 地址
    // ---------------------------------------------------------------

    /** 服务端 MCP 接入地址；没有账号 id 或密钥时返回空串。 */
    public static String mcpUrl(Prefs p) {
        // Empty when the account id or token is missing, so callers can test for "" before showing
        // it.
        String acct = p.syncAccountId(), tok = p.syncSecret();
        if (acct.length() == 0 || tok.length() == 0) return "";
        return p.syncBase() + "/a/" + acct + "/mcp?token=" + tok;
    }

    /** 问一次服务端的 status。 */
    public static JSONObject online(Context ctx) throws Exception {
        Prefs p = new Prefs(ctx);
        String acct = p.syncAccountId(), tok = p.syncSecret();
        if (acct.length() == 0 || tok.length() == 0) throw new Exception("还没账号");
        String b = http(ctx, "GET", "/a/" + acct + "/status?token=" + tok, null, "");
        JSONObject out = new JSONObject(b);
        if (!out.optBoolean("ok", false)) throw new Exception(out.optString("error", "问不到"));
        // A successful status reply also refreshes the stored device names through keepNames.
        return keepNames(ctx, out);
    }

    /** 手机端 connector 的 WebSocket 地址（https→wss，http→ws）；没有账号时返回空串。 */
    public static String wsUrl(Prefs p) {
        String acct = p.syncAccountId(), tok = p.syncSecret();
        if (acct.length() == 0 || tok.length() == 0) return "";
        String base = p.syncBase();
        if (base.startsWith("https://")) base = "wss://" + base.substring(8);
        else if (base.startsWith("http://")) base = "ws://" + base.substring(7);
        // The display name goes through Uri.encode because it may hold spaces or non-ASCII text.
        return base + "/a/" + acct + "/connect?token=" + tok
               + "&device=" + p.syncDevice() + "&name=" + Uri.encode(p.syncName());
    }

    /**
     * 还没登录时自动建一个账号（名字用 syncName），同步开关保持关闭。
     * 返回值：{ok, existed} 或 {ok, created, code}，或错误；不抛。
     */
    public static JSONObject ensureAccount(Context ctx) {
        JSONObject out = new JSONObject();
        Prefs p = new Prefs(ctx);
        try {
            // An existing code means an account is already set up, so nothing is sent.
            if (p.syncCode().length() > 0) {
                out.put("ok", true);
                out.put("existed", true);
                return out;
            }
            JSONObject c = create(ctx, p.syncName());
            out.put("ok", true);
            out.put("created", c.optString("account", ""));
            out.put("code", c.optString("code", ""));
            // 用户没主动要同步 → 同步开关留关
            p.setSyncOn(false);
            Log.i(TAG, "为云通道自动建了账号 " + c.optString("account", ""));
        } catch (Throwable t) {
            try { out.put("ok", false); out.put("error", brief(t)); } catch (Throwable x) {}
        }
        return out;
    }

    /** 设备 id → 友好名（无则返回本身） */
    public static String devName(Context ctx, String devId) {
        // Looks up the map written by keepNames; an unknown id or an unreadable map returns the id
        // itself.
        if (devId == null || devId.length() == 0) return "";
        try {
            String map = new Prefs(ctx).syncDevices();
            String nm = new JSONObject(map).optString(devId, "");
            return nm.length() > 0 ? nm : devId;
        } catch (Throwable t) { return devId; }
    }

    /**
     * 清掉本机同步缓存（files/sync 下的文件及一层子目录里的文件：state 游标 / 拉下来的各份 / 冲突副本）。
     * 游标清了，下次同步会从 0 重新全量拉。不碰用户原始数据本身。
     * 返回 {ok, deleted}，deleted 是删掉的文件数。换账号时 run 会自动调用。
     */
    public static JSONObject clearCache(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            File d = dir(ctx);
            File[] fs = d.listFiles();
            int n = 0;
            // Files at the top level and one level down are deleted, while the subdirectories
            // themselves stay; n counts every delete attempted.
            for (int i = 0; fs != null && i < fs.length; i++) {
                if (fs[i].isDirectory()) {
                    File[] sub = fs[i].listFiles();
                    for (int j = 0; sub != null && j < sub.length; j++) { sub[j].delete(); n++; }
                } else { fs[i].delete(); n++; }
            }
            out.put("ok", true); out.put("deleted", n);
        } catch (Throwable t) {
            try { out.put("ok", false); out.put("error", brief(t)); } catch (Throwable x) {}
        }
        return out;
    }

    // ---- 远端 usage 合并（ymd）----
    public static List<Usage.Seg> remoteSegments(Context ctx, String ymd, List<Usage.Seg> local) {
        List<Usage.Seg> out = new ArrayList<Usage.Seg>();
        try {
            // Cached files are named <ymd>.<deviceId>, and each holds a JSON array of [start, end,
            // package] entries in seconds, turned into milliseconds here.
            File dir = sub(ctx, "usage");
            File[] fs = dir.listFiles();
            if (fs == null) return out;
            for (int i = 0; i < fs.length; i++) {
                String nm = fs[i].getName();
                if (!nm.startsWith(ymd + ".")) continue;
                String dev = nm.substring(ymd.length() + 1);
                String name = devName(ctx, dev);
                JSONArray arr = new JSONArray(read(fs[i]));
                for (int j = 0; j < arr.length(); j++) {
                    JSONArray s = arr.optJSONArray(j);
                    if (s == null || s.length() < 3) continue;
                    long b = s.optLong(0, 0) * 1000L;
                    long e = s.optLong(1, 0) * 1000L;
                    String pkg = s.optString(2, "");
                    // Zero-length and reversed segments are skipped.
                    if (e <= b) continue;
                    // 跟本机段联合去重：包同 + 时段重叠 ⇒ 跳过（本机为准）
                    boolean dup = false;
                    for (int k = 0; local != null && k < local.size(); k++) {
                        Usage.Seg x = local.get(k);
                        if (x.pkg.length() == 0) continue;
                        // Two spans overlap when each starts before the other ends: local [1000,
                        // 2000] and remote [1500, 2500] for the same package overlap, so the
                        // remote one is dropped; local segments with an empty package never match.
                        if (x.pkg.equals(pkg) && b < x.end && e > x.start) { dup = true; break; }
                    }
                    if (dup) continue;
                    Usage.Seg seg = new Usage.Seg(pkg, b, e);
                    // Remote segments carry the device's display name and id so the UI can
                    // attribute them.
                    seg.dev = name; seg.devId = dev;
                    out.add(seg);
                }
            }
        } catch (Throwable t) { Log.w(TAG, "remote usage merge failed", t); }
        return out;
    }

    // ---- 远端 moments 合并（ymd）----
    public static JSONArray remoteMoments(Context ctx, String ymd) {
        JSONArray out = new JSONArray();
        try {
            // Each line of a cached file is one JSON object; blank or unparsable lines are
            // skipped, and dev and dev_id are added only when the object lacks them.
            File dir = sub(ctx, "moment");
            File[] fs = dir.listFiles();
            if (fs == null) return out;
            for (int i = 0; i < fs.length; i++) {
                String nm = fs[i].getName();
                if (!nm.startsWith(ymd + ".")) continue;
                String dev = nm.substring(ymd.length() + 1);
                String name = devName(ctx, dev);
                String txt = read(fs[i]);
                String[] lines = txt.split("\n");
                for (int j = 0; j < lines.length; j++) {
                    if (lines[j].trim().length() == 0) continue;
                    try {
                        JSONObject m = new JSONObject(lines[j]);
                        if (!m.has("dev")) m.put("dev", name);
                        if (!m.has("dev_id")) m.put("dev_id", dev);
                        out.put(m);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) { Log.w(TAG, "remote moments merge failed", t); }
        return out;
    }

    // ---- 远端 notes 合并（ymd）----
    public static JSONArray remoteNotes(Context ctx, String ymd) {
        JSONArray out = new JSONArray();
        try {
            // Reads the notes cache with the same per-line rules as remoteMoments.
            File dir = sub(ctx, "notes");
            File[] fs = dir.listFiles();
            if (fs == null) return out;
            for (int i = 0; i < fs.length; i++) {
                String nm = fs[i].getName();
                if (!nm.startsWith(ymd + ".")) continue;
                String dev = nm.substring(ymd.length() + 1);
                String name = devName(ctx, dev);
                String txt = read(fs[i]);
                String[] lines = txt.split("\n");
                for (int j = 0; j < lines.length; j++) {
                    if (lines[j].trim().length() == 0) continue;
                    try {
                        JSONObject n = new JSONObject(lines[j]);
                        if (!n.has("dev")) n.put("dev", name);
                        if (!n.has("dev_id")) n.put("dev_id", dev);
                        out.put(n);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) { Log.w(TAG, "remote notes merge failed", t); }
        return out;
    }

    // ---- 远端 todos 合并（ymd）----
    public static JSONArray remoteTodos(Context ctx, String ymd) {
        JSONArray out = new JSONArray();
        try {
            File dir = sub(ctx, "todos");
            File[] fs = dir.listFiles();
            if (fs == null) return out;
            for (int i = 0; i < fs.length; i++) {
                String nm = fs[i].getName();
                if (!nm.startsWith(ymd + ".")) continue;
                String dev = nm.substring(ymd.length() + 1);
                String name = devName(ctx, dev);
                String txt = read(fs[i]);
                String[] lines = txt.split("\n");
                for (int j = 0; j < lines.length; j++) {
                    if (lines[j].trim().length() == 0) continue;
                    try {
                        JSONObject t = new JSONObject(lines[j]);
                        if (!t.has("dev")) t.put("dev", name);
                        if (!t.has("dev_id")) t.put("dev_id", dev);
                        out.put(t);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) { Log.w(TAG, "remote todos merge failed", t); }
        return out;
    }

    // ---------------------------------------------------------------
    // 自动同步：开关开着、有同步码、距上次同步超过 staleMs 时在后台跑一次
    // ---------------------------------------------------------------
    public static void maybeAsync(Context ctx, final long staleMs) {
        if (running) return;
        try {
            Prefs p = new Prefs(ctx);
            if (!p.syncOn()) return;
            if (p.syncCode().length() == 0) return;
            long at = p.syncAt();
            // Example: with staleMs 600000 and the last successful round 5 minutes ago, nothing
            // starts.
            if (System.currentTimeMillis() - at < staleMs) return;
            // Set before the thread starts; the thread's finally clears it, and the catch below
            // clears it if starting fails.
            running = true;
            final Context app = ctx.getApplicationContext();
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try { CloudSync.run(app, false); }
                    catch (Throwable t) { Log.w(TAG, "auto sync failed", t); }
                    finally { running = false; }
                }
            });
            th.setDaemon(true);
            th.start();
        } catch (Throwable t) { running = false; }
    }

    // ---------------------------------------------------------------
    // IO helpers
    // ---------------------------------------------------------------

    static String read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        // The stream is closed even when reading fails.
        try { return read(in); } finally { in.close(); }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), "UTF-8");
    }

    // base 下的一个条目；解析后落在 base 之外时抛异常
    private static File within(File base, String name) throws Exception {
        // Canonical paths resolve ".." and links; appending the separator keeps a sibling such as
        // "sync2" from passing a prefix check meant for "sync", and a name like "../x" resolves
        // outside base and throws.
        File f = new File(base, name);
        String root = base.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(root)) throw new Exception("bad path: " + name);
        return f;
    }

    static void write(File f, String content) throws Exception {
        // false truncates, so the file holds exactly content afterwards.
        FileOutputStream out = new FileOutputStream(f, false);
        try {
            out.write(content.getBytes("UTF-8"));
            out.flush();
        } finally { out.close(); }
    }

    public static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        // Exceptions without a message are shown by their class's simple name.
        if (m == null || m.length() == 0) return t.getClass().getSimpleName();
        return m;
    }
}
