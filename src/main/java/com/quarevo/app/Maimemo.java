/*
 * Wraps the remote study API in blocking static calls that return parsed JSON, so they must run
 * off the UI thread. Every helper goes through call, which adds the bearer token from Prefs, sends
 * a GET or a JSON POST, reads the response (gzip or plain) through read, and then either returns
 * the "data" object or throws an Exception whose message is ready to show to the user. progress,
 * planCount, todayItems, notepads and dueCount each pick one path and one field out of data, and
 * fall back to empty JSON or 0 when that field is absent. No state is kept between calls.
 */
package com.quarevo.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 墨墨开放 API（https://open.maimemo.com/open/api/v1）客户端。同步阻塞，调用方放子线程跑。
 * 网页版拿到的 Token 7 天过期——返回 401 或错误信息里带 token 字样时，给个友好提示。
 */
public class Maimemo {

    /**
     * Read once when the class loads and can be overridden by the system property maimemo.base;
     * each path passed to call is appended directly, so paths start with "/".
     */
    public static final String BASE = System.getProperty("maimemo.base", "https://open.maimemo.com/open/api/v1");

    /**
     * True only for a non-null token that has at least one non-whitespace character; call trims
     * the token without a null check, so callers test this first, as MaimemoActivity.load does.
     */
    public static boolean ready(Prefs p) {
        return p.maimemoToken() != null && p.maimemoToken().trim().length() > 0;
    }

    /** 底层调用。body 为 null 时走 GET，否则走 POST+JSON。 */
    public static JSONObject call(Prefs p, String path, String body) throws Exception {
        String tok = p.maimemoToken().trim();
        // A blank token fails here, before any connection is opened.
        if (tok.length() == 0) throw new Exception("还没填墨墨 Token");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + path).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + tok);
            // Because gzip is requested explicitly, the connection does not decompress for us, so
            // read checks Content-Encoding and unwraps the stream itself.
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("User-Agent", "QuareVo/1");
            if (body == null) {
                c.setRequestMethod("GET");
            } else {
                // The body must be fully written before getResponseCode, which sends the request
                // and switches the connection to reading.
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] b = body.getBytes("UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.flush();
                os.close();
            }
            // Returns 4xx/5xx codes without throwing, which lets read choose the error stream.
            int status = c.getResponseCode();
            String text = read(c, status);
            JSONObject res = new JSONObject(text);
            // Any reply without success:true counts as a failure, even with HTTP 200. The message
            // is errors[0].msg, then errors[0].code, then "HTTP <status>"; for example a bare 401
            // gives "HTTP 401" and gets the token-expiry hint.
            if (!res.optBoolean("success", false)) {
                String msg = "";
                JSONArray errs = res.optJSONArray("errors");
                if (errs != null && errs.length() > 0 && errs.optJSONObject(0) != null)
                    msg = errs.optJSONObject(0).optString("msg",
                            errs.optJSONObject(0).optString("code", ""));
                if (msg.length() == 0) msg = "HTTP " + status;
                // The match is a case-insensitive substring test, so a non-401 error whose text
                // mentions "token" also gets the expiry hint.
                if (status == 401 || msg.toLowerCase().contains("token"))
                    throw new Exception("Token 无效或已过期（" + msg + "）—— 网页版拿的 Token 只有 7 天，重新取一个吧");
                throw new Exception("墨墨接口报错：" + msg);
            }
            // A missing data object becomes an empty object, so the helpers' opt* lookups fall
            // back to their defaults.
            JSONObject data = res.optJSONObject("data");
            return data == null ? new JSONObject() : data;
        } finally {
            // Runs on both success and failure; an exception from disconnect is swallowed so it
            // cannot hide the real one.
            try { if (c != null) c.disconnect(); } catch (Throwable t) {}
        }
    }

    private static String read(HttpURLConnection c, int status) throws Exception {
        InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
        // getErrorStream can be null when the server sent no body; "{}" then has no success flag,
        // so call reports "HTTP <status>".
        if (is == null) return "{}";
        if ("gzip".equalsIgnoreCase(c.getContentEncoding())) is = new GZIPInputStream(is);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        try { is.close(); } catch (Throwable t) {}
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(bo.toByteArray(), "UTF-8");
    }

    // ---------- 常用快捷 ----------

    public static JSONObject progress(Prefs p) throws Exception {
        // Passing "{}" instead of null makes this a POST.
        JSONObject data = call(p, "/study/get_study_progress", "{}");
        JSONObject pr = data.optJSONObject("progress");
        return pr == null ? new JSONObject() : pr;
    }

    /** 计划里一共多少词。 */
    public static int planCount(Prefs p) throws Exception {
        // as_count asks for a total instead of records; the answer is data.count.
        JSONObject d = call(p, "/study/query_study_records", "{\"as_count\":true}");
        return d.optInt("count", 0);
    }

    /** 今天要背的词；unfinishedOnly 为 true 时只取未完成的。 */
    public static JSONArray todayItems(Prefs p, boolean unfinishedOnly, int limit) throws Exception {
        JSONObject body = new JSONObject();
        // When not filtering, is_finished is left out of the request entirely.
        if (unfinishedOnly) body.put("is_finished", false);
        body.put("limit", limit);
        JSONObject d = call(p, "/study/get_today_items", body.toString());
        JSONArray arr = d.optJSONArray("today_items");
        return arr == null ? new JSONArray() : arr;
    }

    public static JSONArray notepads(Prefs p) throws Exception {
        // A null body makes this a GET.
        JSONObject d = call(p, "/notepads", null);
        JSONArray arr = d.optJSONArray("notepads");
        return arr == null ? new JSONArray() : arr;
    }

    /** 截止今天 23:59 以前还该复习的词数（积压）。 */
    public static int dueCount(Prefs p) throws Exception {
        // 日期按本机取，时区固定写 +08:00。
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
        JSONObject body = new JSONObject();
        JSONObject date = new JSONObject();
        // Only an upper bound is sent, so overdue items from earlier days are counted as well.
        date.put("end", today + "T23:59:59+08:00");
        body.put("next_study_date", date);
        body.put("as_count", true);
        JSONObject d = call(p, "/study/query_study_records", body.toString());
        return d.optInt("count", 0);
    }

    /** 从 today_items 里取出前 max 个词的拼写。 */
    public static JSONArray spellings(JSONArray items, int max) {
        JSONArray out = new JSONArray();
        // Stops after max entries or at the end of items; null items or max ≤ 0 give an empty
        // array. Non-object entries are skipped without counting, while a missing voc_spelling
        // still adds "". With 200 items and max 12, the result has 12 entries.
        for (int i = 0; items != null && i < items.length() && out.length() < max; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            out.put(it.optString("voc_spelling", ""));
        }
        return out;
    }

    public static String brief(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        // A null or empty message falls back to the simple class name, e.g.
        // "NullPointerException".
        return m == null || m.length() == 0 ? t.getClass().getSimpleName() : m;
    }
}
