/*
 * Runs AiPlan, PlanChat, AiSchedule and AiText against a local AiStub HTTP server that Prefs
 * selects as custom provider 4. Each test queues a canned answer with ai.reply, calls one client
 * method, then checks two things: the parsed result, and the request the stub recorded in lastBody
 * and lastAuth. setUp points provider, base URL, model and key at a fresh stub before every test,
 * and tearDown stops it. The error test depends on nothing being queued.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AiStub;

/** J38-J41: the AI callers through AiClient against the provider stand-in (custom provider 4). */
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    private AiStub ai;
    private Prefs prefs;
    private TaskStore store;

    @Before public void setUp() throws Exception {
        // A new stub per test keeps replies and recorded requests from leaking between tests;
        // Prefs must be configured after it exists because the base URL comes from it.
        ai = new AiStub();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        store = new TaskStore(RuntimeEnvironment.getApplication());
        prefs.setAiProvider(4);
        prefs.setAiBaseUrl(ai.base());
        prefs.setAiModel("m-test");
        // This key is what must come back as the Bearer header in the plan test.
        prefs.setApiKey("sk-test-0123456789");
    }

    @After public void tearDown() { ai.stop(); }

    /**
     * Parses whatever body the stub last received; it throws if no request was made.
     */
    private JSONObject sent() throws Exception { return new JSONObject(ai.lastBody); }

    /**
     * The clients put their whole prompt into the first message, so this is what the prompt checks
     * read.
     */
    private String prompt() throws Exception {
        return sent().getJSONArray("messages").getJSONObject(0).getString("content");
    }

    @Test public void aiPlanGeneratesDayPlan() throws Exception {
        Task t = new Task();
        t.id = "t1"; t.title = "写实验报告"; t.due = TaskStore.at(0, 23, 0);
        store.add(t);
        // The JSON is preceded by chatty text and its blocks are out of time order, so the parser
        // must dig the object out and the plan must sort it.
        ai.reply("好的：{\"summary\":\"忙\",\"advice\":\"早睡\",\"blocks\":["
                + "{\"start\":\"14:00\",\"end\":\"15:00\",\"title\":\"写实验报告\",\"kind\":\"task\"},"
                + "{\"start\":\"09:00\",\"end\":\"10:00\",\"title\":\"早饭\",\"kind\":\"rest\"}],"
                + "\"unscheduled\":[{\"title\":\"健身\",\"reason\":\"没时间\"}]}");
        AiPlan.Result r = AiPlan.generate(prefs, store, 0);
        assertNull(r.error);
        assertEquals("ai", r.plan.source);
        // Listed second, the 09:00 block comes first, which shows the blocks are ordered by start
        // time.
        assertEquals("09:00", r.plan.blocks.get(0).start);
        // The 14:00 block's title equals task t1's title, so it is linked to that task's id.
        assertEquals("t1", r.plan.blocks.get(1).taskId);
        // Each unscheduled entry is folded into advice as title followed by the reason in
        // full-width brackets.
        assertTrue(r.plan.advice.contains("健身（没时间）"));
        assertEquals("Bearer sk-test-0123456789", ai.lastAuth);
        assertEquals("m-test", sent().getString("model"));
        assertEquals("json_object", sent().getJSONObject("response_format").getString("type"));
        assertTrue(prompt().contains("写实验报告"));
    }

    @Test public void planChatRepliesAndReplans() throws Exception {
        // The answer carries both a chat reply and a whole replacement plan.
        ai.reply("{\"reply\":\"行，下午去图书馆\",\"plan\":{\"summary\":\"s\",\"blocks\":["
                + "{\"start\":\"14:00\",\"end\":\"17:00\",\"title\":\"图书馆\",\"kind\":\"other\"}]}}");
        ArrayList<PlanChat.Msg> hist = new ArrayList<>();
        hist.add(new PlanChat.Msg(true, "早上好"));
        PlanChat.Result r = PlanChat.send(prefs, store, null, hist, "下午想去图书馆", 0);
        assertNull(r.error);
        assertEquals("行，下午去图书馆", r.reply);
        assertEquals("chat", r.plan.source);
        assertEquals("图书馆", r.plan.blocks.get(0).title);
        // The history turn and the new message both reach the prompt, each prefixed 我： and joined
        // by a newline.
        assertTrue(prompt().contains("我：早上好\n我：下午想去图书馆"));
    }

    @Test public void aiScheduleFromTextAndImage() throws Exception {
        // The \\n inside the JSON string becomes a real newline in r.weekly.
        ai.reply("{\"weekly\":\"1 08:00-09:40 高数 @1-16\\n3 10:10-11:50 英语\",\"note\":\"ok\"}");
        AiSchedule.Result r = AiSchedule.fromText(prefs, "周一 1-2节 高数 1~16周；周三 3-4节 英语");
        assertNull(r.error);
        assertEquals("1 08:00-09:40 高数 @1-16\n3 10:10-11:50 英语", r.weekly);
        // The pasted text is appended as the very end of the prompt.
        assertTrue(prompt().endsWith("周三 3-4节 英语"));

        // a screenshot goes as an image_url part
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        // A real 40×30 PNG on disk gives fromImage a file to load and encode.
        try (FileOutputStream o = new FileOutputStream(img)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ai.reply("{\"weekly\":\"2 08:00-09:40 物理\"}");
        assertEquals("2 08:00-09:40 物理", AiSchedule.fromImage(prefs, img.getPath()).weekly);
        assertTrue(ai.lastBody.contains("\"image_url\""));
    }

    @Test public void aiTextRemoteSentence() throws Exception {
        // The reply is wrapped in 「」 and broken by a newline; the expected value shows the
        // brackets stripped and the newline turned into a space.
        ai.reply("「连续 50 分钟了，\n起来走两步」");
        String s = AiText.remote(prefs, 2, "游戏", "某游戏", 50, 120, "21:30");
        assertEquals("连续 50 分钟了， 起来走两步", s);
        // Free-text sentences are requested without response_format, unlike the JSON callers
        // above.
        assertFalse(sent().has("response_format"));
        // The 50 minutes argument appears in the prompt as 连续使用：50 分钟.
        assertTrue(prompt().contains("连续使用：50 分钟"));
    }

    @Test public void providerErrorsAreShown() {
        // nothing queued: the stand-in answers 503 with error.message
        assertTrue(AiPlan.generate(prefs, store, 0).error.contains("no reply queued"));
        assertTrue(PlanChat.send(prefs, store, null, null, "hi", 0).error.contains("HTTP 503"));
        assertTrue(AiSchedule.fromText(prefs, "周一 1-2节 高数").error.contains("no reply queued"));
        // AiText reports failure by returning null rather than an error string.
        assertNull(AiText.remote(prefs, 1, "游戏", "x", 20, 30, "10:00"));
        // not configured: the reason is shown and nothing is sent
        prefs.setApiKey("");
        // Clearing lastBody first lets the null check below prove that no request went out.
        ai.lastBody = null;
        assertTrue(AiPlan.generate(prefs, store, 0).error.contains("API Key"));
        assertNull(ai.lastBody);
    }
}
