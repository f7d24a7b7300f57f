package com.quarevo.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// 对话式规划：把「当前日程 + 今天待办 + 当前计划」
// 连同用户的自然语言要求一起发给 AI，让 AI 既回复，又在需要时改计划。
public class PlanChat {

    /**
     * One chat turn. The `me` flag picks the "我：" or "你：" prefix when the turn is replayed into
     * the prompt.
     */
    public static class Msg {
        public boolean me;     // true=用户发的，false=AI 回的
        public String text = "";
        public Msg(boolean me, String t) { this.me = me; this.text = t; }
    }

    /**
     * Outcome of send: error is set only by the error helper. Otherwise reply is never empty, and
     * plan is either null or holds at least one block.
     */
    public static class Result {
        public String reply = "";
        public Plan plan;        // null = 不需要改计划
        public String error;     // null = 成功
    }

    /**
     * Expects dow with Monday=1 through Sunday=7, so 7 % 7 = 0 maps Sunday to the first entry.
     */
    private static String weekdayCn(int dow) {
        String[] w = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        return w[dow % 7];
    }

    // 一次对话轮次。history 是之前的消息（不含本轮）。
    public static Result send(Prefs prefs, TaskStore tasks, Plan currentPlan,
                              List<Msg> history, String userMsg, final int timeoutSec) {
        AiClient.Cfg cfg = AiClient.cfg(prefs);
        if (!cfg.ok()) return error(cfg.whyNot());

        Calendar cal = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Saturday as 7; this remaps it to Monday=1…Sunday=7
        // (Sunday 1→7, Monday 2→1), which is the form weekdayCn and AiPlan.todayFixed receive.
        int dow = cal.get(Calendar.DAY_OF_WEEK); dow = (dow == 1) ? 7 : dow - 1;
        int week = Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String nowHm = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());

        // ===== 组装给 AI 看的上下文 =====
        StringBuilder ctx = new StringBuilder();
        ctx.append("你是我的人工智能时间管家。我们正在用对话的方式一起安排我今天的日程。\n\n");

        ctx.append("【现在】").append(today).append(" ").append(weekdayCn(dow))
                .append(" ").append(nowHm);
        // A week of 0 or below is left out of the prompt instead of showing a meaningless week
        // number.
        if (week > 0) ctx.append("（本学期第 ").append(week).append(" 周）");
        ctx.append("\n");
        ctx.append("【作息锚点】起床 ").append(prefs.wakeTime())
                .append("；屏幕下线 ").append(prefs.offlineTime()).append("，之后只能睡觉\n");

        // 今天的课（有临时调整时以调整为准，没课时补一句）
        String fixedPart = prefs.todayOverride(today);
        // A null or whitespace-only override counts as no override, so the normal timetable is
        // used.
        boolean overridden = fixedPart != null && fixedPart.trim().length() > 0;
        ctx.append("【今天要上的课（不能动、不能重叠）】\n");
        // Override text is indented two spaces on every line to match the layout of the other
        // sections.
        String fixedPartText = overridden
                ? ("  " + fixedPart.trim().replace("\n", "\n  ") + "\n")
                : AiPlan.todayFixed(prefs.fixedSchedule(), dow, week);
        // An empty timetable string for today becomes an explicit "no classes" line, so the
        // section is never blank.
        ctx.append(fixedPartText.length() == 0 ? "  （今天没有课）\n" : fixedPartText);
        if (overridden) ctx.append("  （今天临时调整过，以它为准）\n");

        // 待办
        List<Task> todayTodos = tasks.today();
        ctx.append("【今天的待办（来自 TickTick）】\n");
        if (todayTodos.isEmpty()) ctx.append("  （没有）\n");
        for (int i = 0; i < todayTodos.size(); i++) {
            Task t = todayTodos.get(i);
            ctx.append("  ").append(i + 1).append(". ").append(t.title)
                    .append("（").append(t.priName()).append("优先，").append(t.dueText()).append("）\n");
        }

        // 当前计划
        ctx.append("【今天的计划现状】\n");
        if (currentPlan == null || currentPlan.blocks.isEmpty()) {
            ctx.append("  （还没排过）\n");
        } else {
            for (int i = 0; i < currentPlan.blocks.size(); i++) {
                Plan.Block b = currentPlan.blocks.get(i);
                ctx.append("  ").append(b.start).append("-").append(b.end).append("  ")
                        .append(b.title).append("  [").append(b.kind).append("]\n");
            }
        }

        // 历史对话
        ctx.append("\n【我们的对话】\n");
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                Msg m = history.get(i);
                ctx.append(m.me ? "我：" : "你：").append(m.text).append("\n");
            }
        }
        // The current message goes last, after the replayed history, so the model answers this
        // line rather than an earlier one.
        ctx.append("我：").append(userMsg).append("\n");
        ctx.append("（请回应我最后这一句）\n\n");

        ctx.append("【你的任务】\n");
        ctx.append("1. reply：先用一两句话回应我，口语化、简短、像个熟悉我的人，不要客套；\n");
        ctx.append("2. 如果我提的要求需要改动日程，就给出**完整的新计划**（不是增量，是整天完整的）；\n");
        ctx.append("   如果我只是在聊天、提问、或者不需要改计划，plan 传 null；\n");
        ctx.append("3. 新计划必须满足全部硬约束：课的时间不能动、不能有重叠、时间递增、\n");
        ctx.append("   ").append(prefs.offlineTime())
                .append(" 之后只能睡觉、吃饭走路休息也要排进去；\n");
        ctx.append("4. 我提出的个性化要求（比如「下午去图书馆」「今晚有球赛」）要体现在计划里；\n");
        ctx.append("5. 只输出 json，不要任何解释。格式：\n");
        ctx.append("{\"reply\":\"你的回应\",\"plan\":null}\n");
        ctx.append("需要改计划时：\n");
        ctx.append("{\"reply\":\"你的回应\",\"plan\":{\"summary\":\"一句话\",\"advice\":\"一句提醒\",\"blocks\":[");
        ctx.append("{\"start\":\"08:00\",\"end\":\"09:40\",\"title\":\"课程名\",\"kind\":\"fixed\",\"note\":\"\"},");
        ctx.append("{\"start\":\"10:00\",\"end\":\"10:40\",\"title\":\"某件事\",\"kind\":\"task\",\"taskId\":\"\",\"note\":\"\"}");
        ctx.append("],\"unscheduled\":[]}}\n");
        ctx.append("kind 取值：fixed(固定课程)/task(待办任务)/rest(吃饭休息)/other。");

        try {
            // The whole context goes out as a single text message; the remaining arguments are
            // passed to AiClient.chat unchanged.
            String raw = AiClient.chat(cfg, AiClient.textMessages(ctx.toString()),
                    16000, 0.7, true, timeoutSec);
            String js = AiClient.extractJson(raw);
            // extractJson returning null means no JSON could be found in the reply, so this is
            // reported as an error instead of being parsed.
            if (js == null) return error("返回的不是 JSON");
            JSONObject root = new JSONObject(js);
            Result r = new Result();
            r.reply = root.optString("reply", "").trim();
            // A missing or blank reply is replaced by a placeholder, so callers can always show
            // some text.
            if (r.reply.length() == 0) r.reply = "（没有回应内容）";

            JSONObject pj = root.optJSONObject("plan");
            if (pj != null) {
                Plan plan = new Plan();
                // The date and creation time come from this device, not from the model, so the
                // plan is always stamped as today's.
                plan.date = today;
                plan.summary = pj.optString("summary", "");
                plan.advice = pj.optString("advice", "");
                plan.createdAt = System.currentTimeMillis();
                plan.source = "chat";

                JSONArray arr = pj.optJSONArray("blocks");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) {
                            Plan.Block b = Plan.Block.fromJson(o);
                            // task 类没给 taskId，靠标题回查一下
                            if (b.taskId.length() == 0 && "task".equals(b.kind)) {
                                for (int j = 0; j < todayTodos.size(); j++) {
                                    if (todayTodos.get(j).title.equals(b.title)) {
                                        b.taskId = todayTodos.get(j).id; break;
                                    }
                                }
                            }
                            plan.blocks.add(b);
                        }
                    }
                }
                // 按开始时间排序
                Collections.sort(plan.blocks, new Comparator<Plan.Block>() {
                    @Override
                    public int compare(Plan.Block a, Plan.Block b) { return a.startMin() - b.startMin(); }
                });

                // 「今天没排下的」追加到 advice 尾部
                JSONArray unsch = pj.optJSONArray("unscheduled");
                if (unsch != null && unsch.length() > 0) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < unsch.length(); i++) {
                        JSONObject o = unsch.optJSONObject(i);
                        if (o != null) {
                            s.append("· ").append(o.optString("title", ""))
                                    .append("（").append(o.optString("reason", "")).append("）");
                            // Entries are separated by newlines, so the last one does not end in a
                            // newline.
                            if (i < unsch.length() - 1) s.append("\n");
                        }
                    }
                    // Unscheduled items go after a blank line and a heading at the end of advice,
                    // since Plan has no field of its own for them.
                    if (s.length() > 0) plan.advice += "\n\n今天没排下的：\n" + s;
                }

                // A plan object with no usable blocks is dropped, so it is treated the same as "no
                // change".
                if (!plan.blocks.isEmpty()) r.plan = plan;
            }
            return r;
        } catch (Throwable e) {
            // Any failure, whether network, JSON or another error, becomes an error Result. A null
            // message becomes the text "null".
            return error(String.valueOf(e.getMessage()));
        }
    }

    private static Result error(String m) {
        Result r = new Result();
        r.error = m;
        return r;
    }

    // ----- 序列化 -----
    public static String toJson(List<Msg> msgs) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < msgs.size(); i++) {
            JSONObject o = new JSONObject();
            // Uses the short keys "me" and "t", which fromJson reads back.
            try { o.put("me", msgs.get(i).me); o.put("t", msgs.get(i).text); }
            catch (Throwable ignore) {}
            arr.put(o);
        }
        return arr.toString();
    }

    /**
     * Appends to out without clearing it. Null or empty input adds nothing. If parsing fails
     * midway, messages added before the failure are kept.
     */
    public static void fromJson(String js, List<Msg> out) {
        if (js == null || js.length() == 0) return;
        try {
            JSONArray arr = new JSONArray(js);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // A missing "me" defaults to true, so such entries come back as user messages.
                out.add(new Msg(o.optBoolean("me", true), o.optString("t", "")));
            }
        } catch (Throwable ignore) {}
    }
}
