/*
 * Holds a fixed in-memory table that maps Android package names to a display name, a category and
 * a default-monitor flag. The static initializer fills it once through add, and nothing modifies
 * it afterwards. The lookup helpers read that table. isRisk decides whether a package is
 * monitored: the whitelist wins, then the extra set, then the table's flag. explain walks the same
 * order and builds a readable verdict, including how strict lesson hours treat the package. lines
 * turns edit-box text into the sets these methods take, and isRelay tests membership in such a
 * set.
 */
package com.quarevo.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内置常见 App 表。精选的一批热门娱乐 App（带 true=默认会拦），
 * 外加几个常见非娱乐 App（带 false=默认放过）。
 */
public class Catalog {

    /** 默认的中转包名，每行一个。 */
    public static final String RELAY_DEFAULT = "com.miui.home\ncom.android.systemui\ncom.miui.securitycenter\ncom.miui.securitycore\ncom.android.intentresolver\ncom.miui.screenshot\ncom.iflytek.inputmethod\ncom.sohu.inputmethod.sogou.xiaomi";

    /**
     * One immutable table entry. When risk is true, the package is monitored by default unless it
     * is whitelisted.
     */
    public static class Info {
        public final String name, cat;
        public final boolean risk;
        Info(String n, String c, boolean r) { name = n; cat = c; risk = r; }
    }

    /**
     * Keyed by package name. As a HashMap, its iteration order is unspecified, which affects the
     * order of pkgs and which names riskExamples picks.
     */
    private static final Map<String, Info> M = new HashMap<>();

    static {
        // ---------- 默认拦的娱乐 App（精选热门） ----------
        add("com.tencent.tmgp.sgame", "王者荣耀", "游戏", true);
        add("com.tencent.tmgp.osgame", "腾讯手游", "游戏", true);
        add("com.netease.dwrg", "第五人格", "游戏", true);
        add("com.netease.l22", "永劫无间手游", "游戏", true);
        add("com.netease.godlikelite", "网易手游", "游戏", true);
        add("com.zzdbwku.zizbnea", "未知小游戏", "游戏", true);
        add("com.m4399.gamecenter", "4399游戏盒", "游戏", true);
        add("com.taptap", "TapTap", "游戏", true);
        add("com.excean.splay", "OurPlay", "游戏", true);
        add("com.xlm.kaku", "卡酷", "游戏", true);
        add("com.tencent.gamehelper.smoba", "王者营地", "游戏", true);
        add("com.ss.android.ugc.aweme", "抖音", "短视频", true);
        add("com.ss.android.ugc.lifeservices", "抖音生活服务", "短视频", true);
        add("com.smile.gifmaker", "快手", "短视频", true);
        add("com.baidu.youavideo", "好看视频", "短视频", true);
        add("tv.danmaku.bili", "哔哩哔哩", "短视频", true);
        add("com.xingin.xhs", "小红书", "短视频", true);
        add("com.xunlei.downloadprovider", "迅雷", "短视频", true);
        add("com.phoenix.read", "番茄免费小说", "小说", true);
        add("com.kylin.read", "阅读App", "小说", true);
        add("com.quark.browser", "夸克浏览器", "浏览器", true);
        add("org.telegram.messenger", "Telegram", "社交", true);
        add("xyz.nextalone.nagram", "Telegram X", "社交", true);
        add("com.twitter.android", "X (Twitter)", "社交", true);

        // ---------- 常见但默认放过的 ----------
        add("com.tencent.mm", "微信", "社交", false);
        add("com.tencent.mobileqq", "QQ", "社交", false);
        add("com.taobao.taobao", "淘宝", "购物", false);
        add("com.jingdong.app.mall", "京东", "购物", false);
        add("com.xunmeng.pinduoduo", "拼多多", "购物", false);
        add("com.sankuai.meituan", "美团", "购物", false);
        add("com.taobao.idlefish", "闲鱼", "购物", false);
        add("com.larus.nova", "豆包", "AI聊天", false);
        add("com.mediavents.chatgpt", "ChatGPT", "AI聊天", false);
        add("com.ichi2.anki", "Anki", "学习", false);
        add("md.obsidian", "Obsidian", "学习", false);
        add("com.chaoxing.mobile", "学习通", "学习", false);
        add("cn.unipus.cloud", "U校园", "学习", false);
        add("cn.com.langeasy.EasyListen", "朗易思听", "学习", false);
        add("cn.com.langeasy.LangEasyLexis", "朗易Lexis", "学习", false);
        add("com.maimemo.android.momo", "墨墨背单词", "学习", false);
        add("net.xmind.doughnut", "XMind", "学习", false);
        add("cn.wps.moffice_eng", "WPS", "工具", false);
        add("com.deepseek.harness", "DeepSeek Harness", "工具", false);
        add("com.deepseek.chat", "DeepSeek", "工具", false);
        add("bin.mt.plus", "MT管理器", "工具", false);
        add("com.ticktick.task", "滴答清单", "工具", false);

        // ---------- 系统 App（默认放过） ----------
        add("com.miui.home", "桌面", "系统", false);
        add("com.android.systemui", "系统界面", "系统", false);
        add("com.android.settings", "设置", "系统", false);
        add("com.miui.securitycenter", "安全中心", "系统", false);
        add("com.miui.securitycore", "安全服务", "系统", false);
        add("com.iflytek.inputmethod", "讯飞输入法", "系统", false);
        add("com.miui.screenshot", "截屏", "系统", false);
        add("com.android.camera", "相机", "系统", false);
        add("com.miui.gallery", "相册", "系统", false);
        add("com.android.phone", "电话", "系统", false);
        add("com.android.mms", "短信", "系统", false);
        add("com.android.deskclock", "时钟", "系统", false);

        // ---------- 其他默认放过的 ----------
        add("com.miui.notes", "笔记", "工具", false);
        add("com.quarevo.app", "猫耳时间", "工具", false);
        add("com.eg.android.AlipayGphone", "支付宝", "工具", false);
        
        // ---------- 影音 ----------
        add("com.kugou.android.lite", "酷狗概念版", "影音", false);

    }

    /**
     * put replaces any earlier entry for the same package, so if a package were added twice, the
     * later call would win.
     */
    private static void add(String p, String n, String c, boolean r) { M.put(p, new Info(n, c, r)); }

    /** 包名是否在中转名单里。 */
    public static boolean isRelay(String pkg, Set<String> relaySet) {
        // A null or empty package never counts as relay, and a null set also means no match rather
        // than an exception.
        if (pkg == null || pkg.isEmpty()) return false;
        return relaySet != null && relaySet.contains(pkg);
    }

    /** 内置风险表里有多少个 App 默认会拦。 */
    public static int riskCount() {
        int n = 0;
        // Counts only the built-in flags; the extra and whitelist sets are not considered here.
        for (Info i : M.values()) if (i.risk) n++;
        return n;
    }

    /**
     * 挑最多 want 个默认拦的名字，拼成「a、b、c」，不求全。
     */
    public static String riskExamples(int want) {
        StringBuilder sb = new StringBuilder();
        int got = 0;
        // Entries come in HashMap order, so the chosen names are not stable across table changes.
        // For example, want 3 with five risky entries gives three names as "a、b、c", while want 0
        // or a negative value gives an empty string.
        for (Map.Entry<String, Info> e : M.entrySet()) {
            Info i = e.getValue();
            if (!i.risk) continue;
            if (got >= want) break;
            if (got > 0) sb.append("、");
            sb.append(i.name);
            got++;
        }
        return sb.toString();
    }

    /**
     * Returns a new list, so callers can reorder or edit it without touching the table.
     */
    public static List<String> pkgs() { return new ArrayList<>(M.keySet()); }

    public static Info get(String pkg) { return M.get(pkg); }

    public static String name(String pkg) {
        Info i = M.get(pkg);
        // Uses the table's name first, otherwise the raw package, and uses the fallback label only
        // for a null or empty package.
        return i != null ? i.name : (pkg == null || pkg.isEmpty()) ? "未知应用" : pkg;
    }

    public static String cat(String pkg) {
        Info i = M.get(pkg);
        // Packages not in the table all fall under the fallback category.
        return i != null ? i.cat : "其他";
    }

    /** 把编辑框里的多行文本拆成包名集合（按空白/逗号/分号）。 */
    public static Set<String> lines(String text) {
        Set<String> out = new HashSet<>();
        if (text == null) return out;
        // Splits on runs of whitespace, ASCII commas and semicolons, and their full-width forms.
        // For example, "a, b；c\n\na" yields {a, b, c}: the duplicate collapses in the set, and the
        // empty token from a leading separator is dropped by the length check.
        for (String s : text.split("[\\s,;，；]+")) {
            String t = s.trim();
            if (t.length() > 0) out.add(t);
        }
        return out;
    }

    /** 监控判定：白名单优先 > 额外监控 > 内置风险表。 */
    public static boolean isRisk(String pkg, Set<String> extra, Set<String> wl) {
        if (pkg == null || pkg.length() == 0) return false;
        // wl and extra must be non-null, because they are used without checks. A package in both
        // sets is not risky because the whitelist is checked first. Unlike explain, pkg is not
        // trimmed here.
        if (wl.contains(pkg)) return false;
        if (extra.contains(pkg)) return true;
        Info i = M.get(pkg);
        return i != null && i.risk;
    }

    /**
     * 把一个包名的最终处置讲成人话，供「查一下」测试页显示，
     * 看这段就知道这个 App 为啥被拦/被放。
     * strictOn==false 表示「上课加严」没开（全天都是默认阈值）。
     */
    public static String explain(String pkg, Set<String> extra, Set<String> wl,
                                 Set<String> lessonPass, boolean strictOn, boolean inStrictNow) {
        // Blank input returns a prompt before any set is read.
        if (pkg == null || pkg.trim().length() == 0)
            return "填一个包名再点「查一下」。不知道包名就填中文名试试，比如 抖音 / 王者荣耀。";
        // Trimming before every lookup lets input with surrounding spaces still match the table
        // and the sets.
        pkg = pkg.trim();
        StringBuilder s = new StringBuilder();
        s.append(name(pkg)).append("　").append(pkg).append("\n");

        Info inner = M.get(pkg);
        boolean risky = false;

        // —— 第一步：名单判定（白名单优先）——
        if (wl.contains(pkg)) {
            s.append("① 在「豁免名单」里 → 不盯\n（这条优先级最高，永远不会被拦；想让上课加严也管住它，就得先从这里删掉）");
            return s.toString();
        }
        if (extra.contains(pkg)) {
            risky = true;
            s.append("② 在「额外监控」里 → 盯\n");
            // This extra note appears only when the extra set overrides a table entry that is not
            // monitored by default.
            if (inner != null && !inner.risk)
                s.append("（内置表本来把它算「").append(inner.cat).append("」，默认不盯，是你手动加进来的）\n");
        } else if (inner != null && inner.risk) {
            risky = true;
            s.append("③ 内置分类「").append(inner.cat).append("」 → 盯\n");
        } else if (inner != null) {
            s.append("④ 内置分类「").append(inner.cat).append("」，默认不盯 → 想盯就把它加到「额外监控」\n");
        } else {
            s.append("⑤ 既不在内置表、也不在额外监控里 → 不盯（想盯就加包名）\n");
        }

        // Packages that are not monitored stop here, so the strict-hours text appears only for
        // packages that would actually be intercepted.
        if (!risky) {
            s.append("结果：不会被拦。");
            return s.toString();
        }

        // —— 第二步：这条命中后，实际怎么处置 ——
        if (!strictOn) {
            s.append("上课加严没开 → 全天都用默认阈值");
        } else if (lessonPass.contains(pkg)) {
            s.append("上课严格时段：**放行**（在「课上也放行的 App」里）\n平时照旧盯");
        } else {
            s.append("上课严格时段：**照盯**，阈值更紧、至少 L2");
        }
        // Always appended, even when strictOn is off.
        s.append("\n现在").append(inStrictNow ? "是" : "不是").append("严格时段。");
        return s.toString();
    }
}
