/*
 * Builds the "我的" hub page. onCreate sets the theme and builds a fixed header: title row, intro
 * line and version banner. It then adds an empty `body` container, sets the framed content and
 * calls render. render clears `body` and rebuilds grouped cards whose rows read their status text
 * from Prefs and other classes; most rows open another screen through BottomNav.to, while one
 * starts an update check and one toggles the beta channel in place. onResume re-renders so values
 * saved on those screens show at once, or recreates the activity when the theme changed.
 */
package com.quarevo.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 「我的」页：账号与 AI、数据来源、计划、外观、权限与更新、关于等入口列表。
 */
public class SettingsActivity extends Activity {

    /**
     * Accent colours passed to the badge and tile rows, grouped by kind of entry.
     */
    private static final int C_SYS = 0xFF2E9E5B;
    private static final int C_TASK = 0xFFEF5350;
    private static final int C_LOOK = 0xFF00ACC1;
    private static final int C_DATA = 0xFF2F6FED;

    private Prefs prefs;
    private Ui ui;
    private ScrollView sc;
    /**
     * Only this container is rebuilt by render; the header above it is built once in onCreate.
     */
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.set(Theme.load(this));   // 先于 Ui 构造
        prefs = new Prefs(this);
        ui = new Ui(this);
        sc = new ScrollView(this);
        sc.setFitsSystemWindows(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        sc.addView(root);

        // 标题「我的」；钻入时左侧留「← 返回」同排
        LinearLayout top = ui.row();
        // Same drill-mode back button and title layout as the shared sub-page skeleton.
        if (BottomNav.isDrill(this)) {
            Button back = ui.tiny("← 返回", new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
            back.setMinHeight(0); back.setMinimumHeight(0);
            top.addView(back, ui.lp(-2, ui.dp(44)));
        }
        TextView title = ui.pageTitle("我的");
        LinearLayout.LayoutParams tp = ui.lp(0, -2);
        if (BottomNav.isDrill(this)) tp.leftMargin = ui.dp(12);
        top.addView(title, tp);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1;
        root.addView(top);
        TextView intro = ui.hint("AI 怎么连、数据从哪来、外观和权限 —— 都在这儿。要改哪项点哪一行，进去改完自动存。");
        intro.setPadding(0, ui.dp(6), 0, ui.dp(6));
        root.addView(intro);

        // 版本头：头像 + 应用名 + 版本号
        String ver = ""; try { ver = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        // ver stays empty when the package lookup throws, and the subtitle then drops the
        // separator and version.
        root.addView(ui.banner(R.drawable.q_avatar, "猫耳时间",
                ver.length() > 0 ? "陪你好好过日子　·　" + ver : "陪你好好过日子"), ui.lpTop(-1, -2, 4));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, ui.lp(-1, -2));

        // Content is set before render runs; the views render adds to `body` appear in the already
        // attached tree.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, sc, BottomNav.tabOf(this))));
        render();
    }

    private void render() {
        // Clearing first makes render repeatable; it runs from onCreate, onResume and the beta
        // toggle, and without this every call would append a second set of cards.
        body.removeAllViews();

        // ── 账号与 AI ──
        body.addView(ui.sectionTitle("账号与 AI"), ui.lpTop(-1, -2, 20));
        LinearLayout accountCard = ui.listCard();   // 组内各行之间用 rowDivider 分隔
        body.addView(accountCard, ui.lpCard());
        // Logged-in state is judged only by a non-empty sync code, both for the badge text and its
        // colour.
        accountCard.addView(ui.badgeRow(Glyph.CHECK, C_DATA, "账号 · AI · 同步", syncSummary(),
                prefs.syncCode().length() > 0 ? "已登录" : "未登录",
                prefs.syncCode().length() > 0 ? ui.ok() : ui.sub(),
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, AccountActivity.class); } }));
        accountCard.addView(ui.hint("AI 地址、多设备同步、设备列表、接口诊断、给 AI 的说明书 —— 都在这一页里。"),
                ui.lpTop(-1, -2, 6));

        // ── 数据 ──
        body.addView(ui.sectionTitle("数据来源"), ui.lpTop(-1, -2, 22));
        LinearLayout dataCard = ui.listCard();
        body.addView(dataCard, ui.lpCard());
        dataCard.addView(ui.badgeRow(Glyph.CHECK, C_TASK, "TickTick 待办", ttSummary(),
                prefs.ttOn() ? "已开启" : "已关闭", prefs.ttOn() ? ui.ok() : ui.sub(),
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, TtActivity.class); } }));
        dataCard.addView(ui.rowDivider());
        // The token is trimmed, so a whitespace-only value counts as not filled.
        dataCard.addView(ui.badgeRow(Glyph.BOOK, C_DATA, "墨墨背单词", mmSummary(),
                prefs.maimemoToken().trim().length() > 0 ? "已填 Token" : "未填",
                prefs.maimemoToken().trim().length() > 0 ? ui.ok() : ui.sub(),
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, MaimemoActivity.class); } }));

        // ── 计划 ──
        body.addView(ui.sectionTitle("计划与作息"), ui.lpTop(-1, -2, 22));
        LinearLayout planCard = ui.listCard();
        body.addView(planCard, ui.lpCard());
        planCard.addView(ui.tileRow(Glyph.CLOCK, C_DATA, "计划与作息", "今天的时间表 · 每周课表 · 起床/下线锚点",
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, PlanActivity.class); } }));

        // ── 外观 ──
        body.addView(ui.sectionTitle("外观"), ui.lpTop(-1, -2, 22));
        LinearLayout lookCard = ui.listCard();
        body.addView(lookCard, ui.lpCard());
        lookCard.addView(ui.tileRow(Glyph.PENCIL, C_LOOK, "外观美化", lookSummary(),
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, AppearanceActivity.class); } }));

        // ── 权限与更新 ──
        body.addView(ui.sectionTitle("权限与更新"), ui.lpTop(-1, -2, 22));
        LinearLayout permCard = ui.listCard();
        body.addView(permCard, ui.lpCard());
        permCard.addView(ui.tileRow(Glyph.SHIELD, C_SYS, "权限检查", permSummary(),
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, PermActivity.class); } }));
        permCard.addView(ui.rowDivider());
        // Subtitle joins the app version, the build code and the current update channel name;
        // tapping starts a check right away.
        permCard.addView(ui.tileRow(Glyph.DOWN, C_SYS, "检查更新", "当前 v" + Mcp.version(this) + "（build " + Updater.selfCode(this) + "） · " + Updater.channelName(prefs),
                new View.OnClickListener() { @Override public void onClick(View v) { Updater.check(SettingsActivity.this, true); } }));   // 手动点 = 强制检查
        permCard.addView(ui.rowDivider());
        // 内测版开关：开 = 走内测通道，关 = 走正式通道；副句随开关态变化
        permCard.addView(ui.badgeRow(Glyph.DOWN, C_SYS, "接收内测版", prefs.betaOn()
                        ? "更新检测走内测通道：https://updates.example/beta.json"
                        : "更新检测走正式通道：https://updates.example/update.json",
                prefs.betaOn() ? "已开启" : "已关闭", prefs.betaOn() ? ui.ok() : ui.sub(),
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Flips the stored flag. The toast then reads the new value, and render
                    // rebuilds the rows so this row's subtitle and badge switch with it.
                    prefs.setBetaOn(!prefs.betaOn());
                    Toast.makeText(SettingsActivity.this,
                            prefs.betaOn() ? "已切到内测通道" : "已切回正式通道", Toast.LENGTH_SHORT).show();
                    render();
                } }));

        // ── 关于 ──
        body.addView(ui.sectionTitle("关于"), ui.lpTop(-1, -2, 22));
        LinearLayout aboutCard = ui.listCard();
        body.addView(aboutCard, ui.lpCard());
        aboutCard.addView(ui.tileRow(Glyph.PIC, C_LOOK, "重看引导页", "第一次打开时那四张图",
                new View.OnClickListener() { @Override public void onClick(View v) { BottomNav.to(SettingsActivity.this, OnboardingActivity.class); } }));
    }

    /** TT 状态副句：没填 Token 先提示；填了则显示状态消息或「今天完成 N 件」 */
    private String ttSummary() {
        // A null token is treated like an empty one.
        String tok = prefs.ttToken() == null ? "" : prefs.ttToken().trim();
        if (tok.length() == 0) return "还没填 Token，联动等于没接上";
        String msg = prefs.ttMsg();
        // A non-empty status message wins over the daily done count.
        return msg.length() > 0 ? msg : "Token 已填 · 今天完成 " + prefs.ttDoneToday() + " 件";
    }

    /** 云账号入口副句：本机名、云通道状态、上次同步时间 */
    private String syncSummary() {
        // No sync code means no account yet, so the prompt replaces all the status parts.
        if (prefs.syncCode().length() == 0) return "建一个账号：多设备同步 + AI 从外面连你的入口";
        String me = "本机「" + prefs.syncName() + "」" + (prefs.syncPrimary() ? "（主设备）" : "");
        String chan = CloudService.RUNNING ? "云通道在线" : "云通道没开";
        long at = prefs.syncAt();
        // Formatted in the device's default time zone; Locale.US keeps the digits ASCII, and a
        // stored 0 or less shows the never-synced text.
        String last = at > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at)) : "还没同步过";
        return me + "　·　" + chan + "　·　上次同步 " + last;
    }

    /** 墨墨副句：没存 Token 先提示；存了则显示上次拉数据时间 */
    private String mmSummary() {
        if (prefs.maimemoToken().trim().length() == 0) return "存 Token，看今日进度 / 计划词数，外部 AI 也能读";
        // Same rule as syncAt: a time of 0 or less means no data pulled yet.
        long at = prefs.maimemoAt();
        return "已存 Token（只在本机）　·　上次拉数据 "
                + (at > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at)) : "还没拉过数据");
    }

    /** 云通道就绪（服务在跑且已连上） */
    private static boolean cloudLinked() {
        return CloudService.RUNNING && CloudService.STATUS != null && CloudService.STATUS.startsWith("已连接");
    }

    /** 外观状态副句：实时反映当前 Theme */
    private String lookSummary() {
        Theme th = ui.th;
        // bgMode 1 is gradient, 2 is image, and any other value falls back to solid.
        String bg = th.bgMode == 1 ? "渐变背景" : th.bgMode == 2 ? "图片背景" : "纯色背景";
        return "主题色 " + Theme.hex(th.primary) + " · " + (th.dark ? "深色" : "浅色")
                + " · " + bg + " · 圆角 " + th.radius + "dp";
    }

    /** 权限缺口副句：口径同 PermActivity.missing() */
    private String permSummary() {
        // A count of 0 shows the all-granted text; for example, 2 gives "还差 2 项".
        int miss = PermActivity.missing(this);
        return miss == 0 ? "该开的都开了"
                : "还差 " + miss + " 项 —— 缺一个都会「看着在跑、其实没效果」";
    }

    /** 非空行数 */
    private static int lines(String s) {
        if (s == null) return 0;
        int n = 0; for (String l : s.split("\n")) if (l.trim().length() > 0) n++; return n;
    }

    /** 二级钻入时系统原生后退；顶层页走退出确认 */
    @Override public void onBackPressed() {
        // Same back rule as the sub-pages: native back when drilled in, exit confirmation on the
        // top tab.
        if (BottomNav.isDrill(this)) super.onBackPressed(); else BottomNav.confirmExit(this);
    }

    @Override protected void onResume() {
        super.onResume();
        if (ui == null) return;
        // Returning after recreate skips render on an activity that is about to be rebuilt.
        if (!Theme.load(this).signature().equals(ui.th.signature())) { recreate(); return; }
        render();   // 从编辑页返回立刻反映最新存值
    }
}
