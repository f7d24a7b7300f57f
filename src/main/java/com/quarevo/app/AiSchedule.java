/*
 * Turns a pasted timetable text or a timetable screenshot into normalized weekly lines by
 * prompting a chat model. fromText and fromImage check their input and call run with a timeout.
 * run checks the AI configuration and image support, then buildMessages wraps RULES plus the
 * input, and for screenshots a downsampled JPEG data URL from imageToBase64, into one user
 * message. The reply's JSON "weekly" and "note" fields become a Result, and failures from the chat
 * call and parsing come back in Result.error.
 */
package com.quarevo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课表导入：把一段文本课表 或 一张课表截图，整理成统一格式。
 * 输出是固定格式的多行文本。
 */
public class AiSchedule {

    /**
     * 截图转 base64：按长边下采样压到 maxDim 以内，转成 JPEG 后编码。
     */
    public static String imageToBase64(String path, int maxDim) {
        // Any failure here, including running out of memory while decoding, returns null instead
        // of throwing.
        try {
            BitmapFactory.Options ob = new BitmapFactory.Options();
            // A bounds-only decode reads the width and height without allocating pixels.
            ob.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, ob);
            int dim = Math.max(ob.outWidth, ob.outHeight);
            // The sample factor doubles until the long side fits, so a 4000 px long side with
            // maxDim 1600 goes 4000, 2000, 1000, giving samp 4.
            int samp = 1;
            while (dim / samp > maxDim) samp *= 2;

            BitmapFactory.Options ob2 = new BitmapFactory.Options();
            ob2.inSampleSize = samp;
            Bitmap bm = BitmapFactory.decodeFile(path, ob2);
            if (bm == null) return null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bitmap is recycled right after compressing because its bytes are already held in
            // bos.
            bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            bm.recycle();
            // NO_WRAP keeps the base64 on one line so it can sit inside a data URL.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Without an image the content is a plain string. With one it is an array of a text part
     * followed by an image_url part.
     */
    private static JSONArray buildMessages(String text, String imgPath) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("role", "user");
        if (imgPath == null) {
            msg.put("content", text);
        } else {
            String imgB64 = imageToBase64(imgPath, 1600);
            // run catches this exception and shows its message to the user.
            if (imgB64 == null) throw new Exception("图片读取失败");
            JSONArray arr = new JSONArray();
            JSONObject a = new JSONObject();
            a.put("type", "text"); a.put("text", text);
            arr.put(a);
            JSONObject b = new JSONObject();
            JSONObject u = new JSONObject();
            u.put("url", "data:image/jpeg;base64," + imgB64);
            b.put("type", "image_url"); b.put("image_url", u);
            arr.put(b);
            msg.put("content", arr);
        }
        JSONArray msgs = new JSONArray();
        msgs.put(msg);
        return msgs;
    }

    private static final String RULES =
        "把用户给的课表整理成统一格式。\n\n"
      + "【如果输入是表格或截图】\n"
      + "- 先确认表头从左到右的列顺序就是星期顺序\n"
      + "- 逐格读取，写完一行回头核对「这个课程名确实属于这个星期吗」\n"
      + "- 空格、横线、「—」表示没课，不要输出\n\n"
      + "输出规则：\n"
      + "1. 每行一条，格式严格为：`星期 开始-结束 课程名`\n"
      + "2. 星期用数字 1-7（1=周一 … 7=周日）\n"
      + "3. 时间是 24 小时制 HH:mm-HH:mm，不要带空格\n"
      + "4. 原文写「第几节」时按此对照表换算，不要自己编时间：\n"
      + "   1-2节=08:00-09:40　3-4节=10:10-11:50　5-6节=14:00-15:40\n"
      + "   7-8节=16:00-17:40　9-10节=19:00-20:40\n"
      + "   原文已是具体时间就直接用\n"
      + "5. 课程名只保留课程本身，去掉地点、教师、教室、学分、周次标注\n"
      + "6. 连堂课（如「5-8节」）合并成一条 14:00-17:40\n"
      + "7. 原文标了周次的，把周次保留在行尾，写成 @周次：\n"
      + "   「15~16周」→ @15-16　「仅5周」→ @5　「2,5~12周」→ @2,5-12　「1~4,6~16周」→ @1-4,6-16\n"
      + "   没有周次标注的课程不加后缀（表示每周都上）\n"
      + "8. 没课的位置一律不输出，不要写「—」或「无」\n"
      + "9. 【不许漏】整理完后对照原文数一遍：原文里出现的每一门课、每一个时段，\n"
      + "   都必须有对应的一行。漏一条比写错一条更糟。\n"
      + "10. 只输出 json：{\"weekly\":\"1 14:00-15:40 课程名\\n2 ...\",\"note\":\"取舍说明\"}\n\n";

    private static Result run(Prefs p, String text, String imgPath, int timeoutSec) {
        AiClient.Cfg c = AiClient.cfg(p);
        if (!c.ok()) return new Result("", "", c.whyNot());
        // The custom provider is let through even when vision() reports no image support.
        if (imgPath != null && !AiPresets.vision(c.provider) && c.provider != AiPresets.CUSTOM) {
            return new Result("", "", "当前档位（" + AiPresets.name(c.provider) + "）不支持读图片，请在设置里换成「DeepSeek · 深思」或自定义视觉模型");
        }
        try {
            // A null text means an image request, so a fixed instruction to read the screenshot
            // replaces the pasted content.
            JSONArray msgs = buildMessages(RULES + (text == null
                ? "下面是课表截图，请识别图中的课程安排。"
                : "下面是课表内容：\n\n" + text), imgPath);
            String raw = AiClient.chat(c, msgs, 16000, 0.1, true, timeoutSec);
            String js = AiClient.extractJson(raw);
            // extractJson pulls the JSON out of the raw reply. A null result means none was found.
            if (js == null) return new Result("", "", "返回的不是 JSON");
            JSONObject o = new JSONObject(js);
            String weekly = o.optString("weekly", "").trim();
            if (weekly.length() == 0) return new Result("", "", "没识别出任何课程");
            return new Result(weekly, o.optString("note", ""), null);
        } catch (Throwable t) {
            // String.valueOf keeps a null exception message from causing a second exception.
            return new Result("", "", String.valueOf(t.getMessage()));
        }
    }

    public static Result fromText(Prefs p, String text) {
        // Text shorter than five characters after trimming is rejected.
        if (text == null || text.trim().length() < 5) {
            return new Result("", "", "先粘一段课表进来");
        }
        return run(p, text.trim(), null, 90);
    }

    public static Result fromImage(Prefs p, String imgPath) {
        // Only existence is checked here. An unreadable file still fails later in buildMessages.
        if (imgPath == null || !new File(imgPath).exists()) {
            return new Result("", "", "先选一张课表截图");
        }
        return run(p, null, imgPath, 120);
    }

    /**
     * A null error means success, and on every failure path weekly and note are empty.
     */
    public static class Result {
        public String weekly = "";
        public String note = "";
        public String error;
        public Result(String w, String n, String e) { weekly = w; note = n; error = e; }
    }
}
