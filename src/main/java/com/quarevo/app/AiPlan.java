/*
 * Builds a scheduling prompt for the rest of today and turns the JSON reply into a Plan. The
 * prompt draws on today's fixed timetable (or a per-day override), the task lists from the store
 * and the usage counters in prefs, and is sent through the AI client. generate calls todayFixed
 * when no override is set, to cut the timetable text down to today's rows. generate never throws:
 * configuration problems, non-JSON replies, parse errors and empty plans all come back as a Result
 * carrying either a plan or an error message.
 */
package com.quarevo.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 让 AI 给"今天"排一份时间块。
 *
 * 思路：把固定课表里今天那几行 + TickTick 今天的待办 + 已玩/完成统计，一起丢给 AI，
 * 让它自己排一天。
 *
 * 输出格式约束在 JSON，方便直接当数据存。
 */
public class AiPlan {

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String ln;
        while ((ln = r.readLine()) != null) sb.append(ln);
        r.close();
        return sb.toString();
    }

    private static String extractJson(String s) {
        if (s == null) return null;
        int a = s.indexOf('{');
        int b = s.lastIndexOf('}');
        if (a >= 0 && b > a) return s.substring(a, b + 1);
        return null;
    }

    private static final String[] WDCN = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /** 取出固定课表里今天的行（星期和周次都要匹配） */
    public static String todayFixed(String fixed, int wday, int wk) {
        // Each non-blank line must pass the week check for wk, then, once its week part is
        // stripped, start with the weekday number followed by a space. For example, with wday 3, a
        // remaining body "3 08:00-09:40 Math" yields "  08:00-09:40 Math\n". A null input gives an
        // empty string.
        StringBuilder sb = new StringBuilder();
        if (fixed == null) return sb.toString();
        String[] lines = fixed.split("\n");
        for (String ln : lines) {
            ln = ln.trim();
            if (ln.length() == 0) continue;
            String ws = Weeks.weeksOf(ln);
            if (!Weeks.matches(ws, wk)) continue;
            String body = Weeks.stripWeeks(ln);
            int sp = body.indexOf(' ');
            // Lines with no space, or a space at position 0, have no weekday token and are
            // skipped.
            if (sp <= 0) continue;
            String wdPart = body.substring(0, sp).trim();
            // wday is compared as text, so the weekday token must be exactly "1" to "7" with no
            // leading zero or other form.
            if (!wdPart.equals(String.valueOf(wday))) continue;
            sb.append("  ").append(body.substring(sp + 1).trim()).append("\n");
        }
        return sb.toString();
    }

    /**
     * generate sets exactly one of plan or error on each Result it returns.
     */
    public static class Result {
        public Plan plan;
        public String error;
        public Result(Plan p, String e) { plan = p; error = e; }
    }

    public static Result generate(Prefs prefs, TaskStore store, int timeoutSec) {
        AiClient.Cfg cfg = AiClient.cfg(prefs);
        // Stops before building any prompt when the AI configuration is incomplete, and passes its
        // reason through as the error.
        if (!cfg.ok()) return new Result(null, cfg.whyNot());

        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        // Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday, which is then
        // remapped to 7. This yields Monday=1 through Sunday=7, the numbering todayFixed matches
        // against, while WDCN stays indexed with Sunday at 0.
        int wday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // 0=周日
        if (wday == 0) wday = 7;
        String wdayCn = WDCN[wday == 7 ? 0 : wday];
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        List<Task> todays = store.today();
        List<Task> later = store.later();

        StringBuilder up = new StringBuilder();
        up.append("你是我的时间安排助手。请把我今天要做的事排成一份**可执行的时间表**。\n\n");
        up.append("【现在】").append(today).append(" ").append(wdayCn).append(" ").append(now).append("\n");
        up.append("【作息锚点】起床 ").append(prefs.wakeTime())
          .append("；屏幕下线 ").append(prefs.offlineTime()).append("；这之后只能睡觉，不要再排事\n");

        up.append("【今天已固定的占用（不能动，也不能重叠）】\n");
        // 今天有临时调整就用它，没有再用固定课表
        String ov = prefs.todayOverride(today);
        // An override made only of whitespace counts as absent, so the timetable is used instead.
        boolean hasOverride = ov != null && ov.trim().length() > 0;
        String fixed;
        if (hasOverride) {
            // Indents every override line by two spaces to match todayFixed's output, e.g. "A\nB"
            // becomes "  A\n  B\n".
            fixed = "  " + ov.trim().replace("\n", "\n  ") + "\n";
        } else {
            int wk = Weeks.currentWeek(prefs.termStart(), System.currentTimeMillis());
            fixed = todayFixed(prefs.fixedSchedule(), wday, wk);
        }
        // Covers a timetable with no rows for today, so the fixed-occupancy section is never left
        // blank.
        if (fixed.length() == 0) fixed = "  （今天没有固定课程）\n";
        up.append(fixed);
        if (hasOverride) up.append("  （以上是今天临时调整后的安排，以它为准）\n");

        up.append("【今天的待办（来自 TickTick）】\n");
        if (todays.isEmpty() && later.isEmpty()) {
            up.append("  （没有待办任务）\n");
        } else {
            for (int i = 0; i < todays.size(); i++) {
                Task t = todays.get(i);
                up.append("  ").append(i + 1).append(". ").append(t.title)
                  .append("（").append(t.priName()).append("优先，到期 ").append(t.dueText()).append("）\n");
            }
            // At most eight later tasks are offered as fallbacks, and unlike today's tasks they
            // carry no index numbers or priority.
            for (int i = 0; i < later.size() && i < 8; i++) {
                Task t = later.get(i);
                up.append("  备选 ").append(t.title).append("（").append(t.dueText()).append("）\n");
            }
        }

        // Integer division truncates seconds to whole minutes, e.g. 150 seconds shows as 2.
        up.append("【防沉迷数据】今天已玩 ").append(prefs.todaySec() / 60)
          .append(" 分钟；已完成任务 ").append(prefs.ttDoneToday()).append(" 件\n\n");

        up.append("要求：\n");
        up.append("1. 只排今天剩下的时间；吃饭、走路、休息也要排进去，别排得太满；\n");
        up.append("2. 每个任务给一个具体时段，任务之间留 5~10 分钟缓冲；\n");
        up.append("3. 固定课程之间和之后的碎片时间（<40 分钟）安排轻任务或休息，别硬塞大任务；\n");
        up.append("4. 时间用 24 小时制 HH:mm，必须递增、不能重叠；\n");
        up.append("5. 排不下的任务放进 unscheduled 并说明原因；\n");
        up.append("6. 只输出 json，不要任何解释文字。格式：\n");
        up.append("{\"summary\":\"一句话概括今天\",\"advice\":\"一句提醒\",");
        up.append("\"blocks\":[");
        up.append("{\"start\":\"08:00\",\"end\":\"09:40\",\"title\":\"课程名\",\"kind\":\"fixed\",\"note\":\"\"},");
        up.append("{\"start\":\"10:00\",\"end\":\"10:40\",\"title\":\"某件待办\",\"kind\":\"task\",\"taskId\":\"\",\"note\":\"\"}");
        up.append("],\"unscheduled\":[{\"title\":\"某件事\",\"reason\":\"今天时间不够\"}]}\n");
        up.append("kind 取值：fixed(固定课程)/task(待办任务)/rest(吃饭休息)/other。\n");
        if (!todays.isEmpty()) {
            up.append("如果某个块就是待办里的某一件事，把它的标题原样写进 title。\n");
        }
        up.append("如果所有时间都排完了还有空，可以安排休息或自由活动，不要硬造任务。");

        try {
            String body = AiClient.chat(cfg, AiClient.textMessages(up.toString()), 16000, 0.7, true, timeoutSec);
            // Takes only the JSON part of the reply; when none is found the call ends with a
            // message instead of a parse exception.
            String jsonStr = AiClient.extractJson(body);
            if (jsonStr == null) return new Result(null, "返回的不是 JSON");

            JSONObject obj = new JSONObject(jsonStr);
            Plan p = new Plan();
            p.date = today;
            p.summary = obj.optString("summary", "");
            p.advice = obj.optString("advice", "");
            p.createdAt = System.currentTimeMillis();
            p.source = "ai";

            JSONArray blocks = obj.optJSONArray("blocks");
            if (blocks != null) {
                for (int i = 0; i < blocks.length(); i++) {
                    JSONObject b = blocks.optJSONObject(i);
                    if (b == null) continue;
                    Plan.Block pb = Plan.Block.fromJson(b);
                    // taskId 没给就按标题去匹配一下
                    if (pb.taskId.length() == 0 && "task".equals(pb.kind)) {
                        for (int j = 0; j < todays.size(); j++) {
                            if (todays.get(j).title.equals(pb.title)) {
                                pb.taskId = todays.get(j).id;
                                break;
                            }
                        }
                    }
                    p.blocks.add(pb);
                }
            }
            // 保险起见按开始时间排一遍
            Collections.sort(p.blocks, new Comparator<Plan.Block>() {
                @Override
                public int compare(Plan.Block a, Plan.Block b) {
                    return a.startMin() - b.startMin();
                }
            });

            // 排不下的任务连同原因附在 advice 后面
            JSONArray unsched = obj.optJSONArray("unscheduled");
            if (unsched != null && unsched.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < unsched.length(); i++) {
                    JSONObject u = unsched.optJSONObject(i);
                    if (u == null) continue;
                    sb.append("· ").append(u.optString("title", "")).append("（").append(u.optString("reason", "")).append("）");
                    // The separator is skipped after the last array element, so a complete list
                    // ends without a trailing newline.
                    if (i < unsched.length() - 1) sb.append("\n");
                }
                if (sb.length() > 0) {
                    p.advice = p.advice + "\n\n今天没排下的：\n" + sb.toString();
                }
            }

            // Unscheduled items alone do not make a usable plan; a reply with no valid blocks is
            // reported as an error.
            if (p.blocks.isEmpty()) return new Result(null, "AI 没排出任何时段，再试一次");
            return new Result(p, null);
        } catch (Throwable e) {
            // Catches any failure from the request or from JSON parsing; String.valueOf turns a
            // null message into the text "null".
            return new Result(null, String.valueOf(e.getMessage()));
        }
    }
}
