package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

    public AiStub() throws Exception {
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/chat/completions", this::handle);
        srv.start();
    }

    public String base() { return "http://127.0.0.1:" + srv.getAddress().getPort(); }

    public void reply(String content) { synchronized (replies) { replies.add(content); } }

    public void stop() { srv.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        lastBody = bos.toString("UTF-8");
        lastAuth = ex.getRequestHeaders().getFirst("Authorization");
        String next;
        synchronized (replies) { next = replies.poll(); }
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            if (next == null) {
                code = 503;
                out.put("error", new JSONObject().put("message", "no reply queued"));
            } else {
                out.put("choices", new JSONArray().put(new JSONObject()
                        .put("message", new JSONObject().put("role", "assistant").put("content", next))));
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        byte[] b = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }
}
