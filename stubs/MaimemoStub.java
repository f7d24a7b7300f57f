/*
 * Keeps study words, plan records, notepads and study time in memory and answers four paths from
 * them. A request is refused with 401 while no token is set or when its Bearer token differs. Any
 * other path gets 404, and an exception gets 500. This stub holds no real account data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Maimemo open API (Maimemo.BASE): the four calls the app makes, with
 * Authorization: Bearer, replies {success, data, errors:[{code, msg}]}. Study data kept in memory:
 * today's items {voc_spelling, is_new, is_finished}, the plan's records {voc_spelling, next_study_date},
 * notepads {title}, and today's study time.
 */
public class MaimemoStub implements HttpHandler {
    final HttpServer server;
    private volatile String token;
    private final List<JSONObject> today = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();
    private final List<JSONObject> notepads = new ArrayList<>();
    private long studyMs;

    MaimemoStub() throws Exception { server = Stubs.serve(this); }

    synchronized void reset() { token = null; today.clear(); records.clear(); notepads.clear(); studyMs = 0; }

    // ---------- test side ----------

    public synchronized void token(String t) { token = t; }

    /** A word in today's queue; it is also in the plan, due on nextStudyDate ("yyyy-MM-dd'T'HH:mm:ssXXX"). */
    public synchronized void word(String spelling, boolean isNew, boolean finished, String nextStudyDate) throws Exception {
        today.add(new JSONObject().put("voc_spelling", spelling).put("is_new", isNew).put("is_finished", finished));
        records.add(new JSONObject().put("voc_spelling", spelling).put("next_study_date", nextStudyDate));
    }

    public synchronized void notepad(String title) throws Exception { notepads.add(new JSONObject().put("title", title)); }

    public synchronized void studyTime(long ms) { studyMs = ms; }

    // ---------- server side ----------

    @Override public void handle(HttpExchange x) {
        try {
            if (token == null || !("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                Stubs.json(x, 401, error("unauthorized", "invalid token"));
                return;
            }
            String path = x.getRequestURI().getPath();
            String body = "POST".equals(x.getRequestMethod()) ? Stubs.body(x) : "";
            JSONObject a = body.length() > 0 ? new JSONObject(body) : new JSONObject();
            JSONObject data = new JSONObject();
            synchronized (this) {
                if ("/study/get_study_progress".equals(path)) {
                    int fin = 0;
                    for (JSONObject w : today) if (w.optBoolean("is_finished")) fin++;
                    data.put("progress", new JSONObject().put("finished", fin).put("total", today.size()).put("study_time", studyMs));
                } else if ("/study/query_study_records".equals(path)) {
                    JSONObject nd = a.optJSONObject("next_study_date");
                    long end = nd == null ? Long.MAX_VALUE : time(nd.optString("end"));
                    int n = 0;
                    for (JSONObject r : records) if (time(r.optString("next_study_date")) <= end) n++;
                    data.put("count", n);
                } else if ("/study/get_today_items".equals(path)) {
                    JSONArray out = new JSONArray();
                    int limit = a.optInt("limit", today.size());
                    for (JSONObject w : today)
                        if (out.length() < limit && (!a.has("is_finished") || w.optBoolean("is_finished") == a.optBoolean("is_finished")))
                            out.put(w);
                    data.put("today_items", out);
                } else if ("/notepads".equals(path) && "GET".equals(x.getRequestMethod())) {
                    data.put("notepads", new JSONArray(notepads));
                } else {
                    Stubs.json(x, 404, error("not_found", path));
                    return;
                }
            }
            Stubs.json(x, 200, new JSONObject().put("success", true).put("data", data).put("errors", new JSONArray()));
        } catch (Exception e) {
            try { Stubs.json(x, 500, error("internal", String.valueOf(e))); } catch (Exception ignore) { }
        }
    }

    private static JSONObject error(String code, String msg) throws Exception {
        return new JSONObject().put("success", false)
            .put("errors", new JSONArray().put(new JSONObject().put("code", code).put("msg", msg)));
    }

    private static long time(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(s).getTime(); }
        catch (Exception e) { return Long.MAX_VALUE; }
    }
}
