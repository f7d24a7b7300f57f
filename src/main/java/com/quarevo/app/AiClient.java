/*
 * Sends one blocking OpenAI-compatible chat-completions request and returns the first choice's
 * text. cfg copies provider, base URL, model and key from Prefs into a Cfg. Cfg.whyNot names the
 * first missing field as a message that can be shown directly. chat refuses to send until whyNot
 * is null, then builds the JSON body, POSTs it, and turns HTTP errors, timeouts and empty replies
 * into Exceptions with readable text. textMessages builds a one-message array for chat, and
 * extractJson cuts a JSON object out of a reply that may have prose around it.
 */
package com.quarevo.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI 兼容的 chat/completions 客户端。同步阻塞，调用方放子线程跑。
 * 地址、模型、Key 都从 Prefs 取（预设档位或自定义 4）。
 */
public class AiClient {

    /** 一次调用用到的配置 */
    public static final class Cfg {
        /**
         * Used only to name the preset in the missing-key message.
         */
        public int provider;
        public String base = "";
        public String model = "";
        public String key = "";

        public boolean ok() { return whyNot() == null; }

        /** 配置不全时给一句能直接显示的原因；齐全时为 null */
        public String whyNot() {
            // Checks run key, then base, then model, so a config missing all three reports only
            // the key.
            if (key.length() == 0) return "还没填 AI 的 API Key（" + AiPresets.name(provider) + "）";
            if (base.length() == 0) return "还没填 AI 接口地址";
            if (model.length() == 0) return "还没填 AI 模型名";
            return null;
        }
    }

    public static Cfg cfg(Prefs p) {
        Cfg c = new Cfg();
        c.provider = p.aiProvider();
        // Trimming makes a whitespace-only field count as empty in whyNot.
        c.base = p.aiBaseUrl().trim();
        c.model = p.aiModel().trim();
        c.key = p.apiKey().trim();
        return c;
    }

    /** 纯文本的一条 user 消息 */
    public static JSONArray textMessages(String text) {
        JSONArray arr = new JSONArray();
        try {
            // If put throws, the exception is swallowed and the array comes back empty.
            arr.put(new JSONObject().put("role", "user").put("content", text));
        } catch (Exception ignore) {}
        return arr;
    }

    /** 发一轮对话，返回 choices[0].message.content。出错抛带可读信息的 Exception。 */
    public static String chat(Cfg c, JSONArray messages, int maxTokens, double temperature,
                              boolean jsonMode, int timeoutSec) throws Exception {
        if (!c.ok()) throw new Exception(c.whyNot());
        // Non-positive timeouts fall back to 60 seconds. This bounds only reads; connecting has
        // its own fixed 15 seconds.
        int sec = timeoutSec > 0 ? timeoutSec : 60;
        JSONObject body = new JSONObject();
        body.put("model", c.model);
        body.put("messages", messages);
        body.put("max_tokens", maxTokens);
        body.put("temperature", temperature);
        body.put("stream", false);
        if (jsonMode) body.put("response_format", new JSONObject().put("type", "json_object"));

        HttpURLConnection conn = null;
        try {
            // The path is appended as is, so base must be the API root without a trailing slash: a
            // base ending in "/v1" gives ".../v1/chat/completions", and a trailing slash would
            // produce "//chat".
            conn = (HttpURLConnection) new URL(c.base + "/chat/completions").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(sec * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + c.key);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            int status = conn.getResponseCode();
            // For status 400 and above the body is on the error stream, which may be null; text
            // then becomes "".
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : CloudSync.read(in);
            if (status >= 400) {
                // 优先用接口给的 error.message
                String msg = "";
                try {
                    // If the error body is not JSON or has no error.message, the thrown text
                    // carries only the status, such as HTTP 401.
                    JSONObject err = new JSONObject(text).optJSONObject("error");
                    if (err != null) msg = err.optString("message", "");
                } catch (Exception ignore) {}
                throw new Exception("AI 接口出错（HTTP " + status + "）" + (msg.length() > 0 ? "：" + msg : ""));
            }
            JSONArray choices = new JSONObject(text).optJSONArray("choices");
            JSONObject first = choices == null ? null : choices.optJSONObject(0);
            JSONObject msg = first == null ? null : first.optJSONObject("message");
            String out = msg == null ? "" : msg.optString("content", "");
            // A reply that is only whitespace also counts as no content.
            if (out.trim().length() == 0) throw new Exception("AI 没有返回内容");
            return out;
        } catch (SocketTimeoutException e) {
            throw new Exception("AI 响应超时（" + sec + " 秒），稍后再试");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 取第一个 '{' 到最后一个 '}'，没有就返回 null（同 AiPlan 里那份） */
    public static String extractJson(String s) {
        if (s == null) return null;
        int a = s.indexOf('{');
        int b = s.lastIndexOf('}');
        // For "ok {"a":1} bye" this returns {"a":1}. For "}{" it returns null because b < a. Two
        // objects in one reply come back as a single span covering both.
        if (a >= 0 && b > a) return s.substring(a, b + 1);
        return null;
    }
}
