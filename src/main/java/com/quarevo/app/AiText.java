/*
 * Produces a one-line nudge to stop using an app, either offline or from a model. local picks a
 * level- and category-specific pool of two templates, pick chooses one at random and fill
 * substitutes {app}, {min} and {today}. remote builds a prompt from the same inputs, sends it
 * through AiClient and tidies the reply, returning null on any failure. esc and extract are
 * standalone JSON string helpers with no shared state.
 */
package com.quarevo.app;

/**
 * AI 文案生成模块。
 *
 * 两条路：
 * 1) 本地模板池：按 app 类别（短视频 / 游戏 / 其它）+ 提醒级别选一句，
 *    插值变量（{app}、{min}、{today}）。
 * 2) 远程：经 AiClient 调用已配置的模型生成一句话；失败返回 null。
 */
public class AiText {

    /** 模板变量插值。 */
    private static String fill(String s, String app, int minutes, int today) {
        // Replacements run in order, so with app "X" and minutes 30, "{app} 连续 {min} 分钟" becomes
        // "X 连续 30 分钟"; an app name that itself contains "{min}" or "{today}" is then substituted
        // too.
        return s.replace("{app}", app)
                .replace("{min}", String.valueOf(minutes))
                .replace("{today}", String.valueOf(today));
    }

    /** 随机取一句并插值。 */
    private static String pick(String[] pool, String app, int minutes, int today) {
        // Math.random() is below 1.0, so for a two-entry pool idx is 0 or 1; the clamp below only
        // guards the upper bound, and an empty pool would still fail on access.
        int idx = (int) (Math.random() * pool.length);
        if (idx >= pool.length) idx = pool.length - 1;
        return fill(pool[idx], app, minutes, today);
    }

    /** 本地模板。category：短视频/游戏/其它；level 越大语气越重。 */
    public static String local(int level, String category, String app, int minutes, int today) {
        String[] pool;
        // Levels of 3 or more share the harshest pools, 2 the middle ones, and anything lower,
        // including 0 or negative, the mildest; a category other than the two exact strings, or
        // null, gets the generic pool.
        if (level >= 3) {
            if ("游戏".equals(category)) pool = new String[]{
                    "{app} 已经吃掉你今天 {today} 分钟了，这一局打完就退——现在退，比十分钟后退容易得多。",
                    "连续 {min} 分钟了。今天 {app} 累计 {today} 分钟，够本了，退出来吧。"};
            else if ("短视频".equals(category)) pool = new String[]{
                    "{min} 分钟，今天累计 {today} 分钟。这不是休息，是被算法牵着走，现在关掉。",
                    "{app} 已经吞掉你 {min} 分钟，今天 {today} 分钟了。停手，去做一件你真正想做的事。"};
            else pool = new String[]{
                    "{app} 连续 {min} 分钟，今天累计 {today} 分钟。现在停下，比十分钟后再停容易得多。",
                    "已经 {min} 分钟了，今天在 {app} 花了 {today} 分钟。该收手了。"};
        } else if (level == 2) {
            if ("游戏".equals(category)) pool = new String[]{
                    "{min} 分钟了，今天在 {app} 已经 {today} 分钟。这一局结束就收手，行吗？",
                    "{app} 连续 {min} 分钟，眼睛和手腕都在抗议了。定个点，打完这局就下线。"};
            else if ("短视频".equals(category)) pool = new String[]{
                    "{app} 刷了 {min} 分钟，今日累计 {today} 分钟。再刷下去，今晚的计划就没了。",
                    "第 {min} 分钟了。要不把手机放桌上，去洗把脸？"};
            else pool = new String[]{
                    "{app} 连续 {min} 分钟，今天累计 {today} 分钟，该收一收了。",
                    "{min} 分钟了，切换一下状态吧。"};
        } else {
            if ("游戏".equals(category)) pool = new String[]{
                    "{app} 已经 {min} 分钟了，先打完这局就起来倒杯水吧。",
                    "{min} 分钟没挪窝了，站起来伸个懒腰再决定要不要继续。"};
            else if ("短视频".equals(category)) pool = new String[]{
                    "{app} 刷了 {min} 分钟，手指停一下，抬头看看窗外。",
                    "已经 {min} 分钟了，刷到的这些明天还记得几条？"};
            else pool = new String[]{
                    "{app} 连续 {min} 分钟了，停一下，喝口水。",
                    "注意到你在 {app} 待了 {min} 分钟，稍微歇会儿。"};
        }
        return pick(pool, app, minutes, today);
    }

    // ---------------- 远程 ----------------

    /** 最简 JSON 字符串转义。 */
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

    /** 从响应 JSON 里抠出 "content" 字段的字符串值。 */
    private static String extract(String body) {
        int ck = body.indexOf("\"content\"");
        if (ck < 0) return null;
        // The key literal is 9 characters long, so searching from ck + 9 starts just past its
        // closing quote and finds the quote that opens the value after the colon.
        int q1 = body.indexOf('"', ck + 9);
        if (q1 < 0) return null;
        StringBuilder sb = new StringBuilder();
        int i = q1 + 1;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '\\') {
                // 末尾孤立的反斜杠：直接结束
                if (i + 1 >= body.length()) break;
                char n = body.charAt(i + 1);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else sb.append(n);
                i += 2;
            } else if (c == '"') {
                break;
            } else {
                sb.append(c);
                i++;
            }
        }
        String t = sb.toString().trim();
        // One wrapping quote or corner bracket is stripped from each end only while more than one
        // character remains, then the text is cut to 70 characters.
        if (t.length() > 1 && (t.startsWith("\"") || t.startsWith("「"))) t = t.substring(1);
        if (t.length() > 1 && (t.endsWith("\"") || t.endsWith("」"))) t = t.substring(0, t.length() - 1);
        if (t.length() > 70) t = t.substring(0, 70);
        return t.trim();
    }

    /**
     * 调用远程 AI 生成一句提醒。失败返回 null。
     */
    public static String remote(Prefs prefs, int level, String category, String app, int minutes, int today, String curHm) {
        try {
            StringBuilder prompt = new StringBuilder()
                    .append("你是手机防沉迷守护的文案模块。当前情况：\n")
                    .append("- 应用：").append(app).append("（").append(category).append("）\n")
                    .append("- 连续使用：").append(minutes).append(" 分钟\n")
                    .append("- 今日累计：").append(today).append(" 分钟\n")
                    .append("- 现在时间：").append(curHm).append("\n")
                    .append("- 提醒级别：").append(level).append("（越高越需要立刻停下）\n\n")
                    .append("请写一句直接显示在手机弹窗里的提醒。要求：\n")
                    .append("1. 不超过 40 个字，一句话，不要换行；\n")
                    .append("2. 像一个了解他的朋友，简短、具体、不说教、不喊口号；\n")
                    .append("3. 必须点出「连续 ").append(minutes).append(" 分钟」这个数字，并给一个可立刻执行的动作；\n")
                    .append("4. 不要引号、不要 emoji、不要称呼；只输出这句话本身。");
            // The reply is flattened to one line for a single-sentence popup; a null reply or any
            // exception from the call lands in the catch and returns null.
            String out = AiClient.chat(AiClient.cfg(prefs), AiClient.textMessages(prompt.toString()), 4000, 1.20, false, 25);
            String t = out.trim().replace("\n", " ");
            if (t.length() > 1 && (t.startsWith("\"") || t.startsWith("「"))) t = t.substring(1);
            if (t.length() > 1 && (t.endsWith("\"") || t.endsWith("」"))) t = t.substring(0, t.length() - 1);
            // Same cleanup as extract: for "「连续 30 分钟，起身走走」" both brackets go, leaving the bare
            // sentence, and anything past 70 characters is dropped.
            if (t.length() > 70) t = t.substring(0, 70);
            return t.trim();
        } catch (Throwable t) {
            return null;
        }
    }
}
