package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayDeque;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for an OpenAI-compatible AI provider (POST /chat/completions, used by AiClient).
 * No model: each request gets the next reply queued by the caller; with none queued, HTTP 503 with
 * {"error":{"message":...}}. Keeps the last request's body and Authorization header.
 */
public class AiStub {
    private final HttpServer srv;
    private final ArrayDeque<String> replies = new ArrayDeque<>();
    public volatile String lastBody, lastAuth;

    public AiStub() throws Exception { srv = Stubs.serve(this::handle); }

    public String base() { return Stubs.base(srv); }

    public void reply(String content) { synchronized (replies) { replies.add(content); } }

    public void stop() { srv.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/chat/completions")) {
                Stubs.json(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "not found")));
                return;
            }
            lastBody = Stubs.body(ex);
            lastAuth = ex.getRequestHeaders().getFirst("Authorization");
            String next;
            synchronized (replies) { next = replies.poll(); }
            if (next == null) {
                Stubs.json(ex, 503, new JSONObject().put("error", new JSONObject().put("message", "no reply queued")));
            } else {
                Stubs.json(ex, 200, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                        .put("message", new JSONObject().put("role", "assistant").put("content", next)))));
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
    }
}
