/*
 * Builds the AI-interface screen in code: a card for the local MCP server, the token card, a
 * battery-exemption warning card shown only when needed, the cloud-channel card, a self-test, the
 * recent-request log and usage help. Buttons save settings through Prefs, start or stop ApiService
 * or CloudService, then schedule render() a little later so it shows the new state read from
 * HttpSrv and CloudService's static fields. While the page is in the foreground, the tick Runnable
 * refreshes the log and re-renders every 2 seconds. onResume starts tick and onPause removes it.
 * render() uses the views made in onCreate, so it must run after them.
 */
package com.quarevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

/**
 * AI 接口页 —— 本机（或同一 Wi-Fi）内让 AI 直接读写本 App，另有云通道供云端 AI 连接。
 * 需显式开启；接口都要带口令。
 */
public class ApiActivity extends Activity {

    private Ui ui;
    private Prefs prefs;
    private TextView tState, tAddr, tTok, tLog, tTest;
    private TextView tCloud, tCloudUrl;      // 云通道：状态 + 给 AI 客户端贴的地址
    private EditText ePort;
    private CheckBox cLan;
    private Button bToggle;
    private Button bCloud;                   // 云通道开关
    /**
     * Only changes how render() shows the token, full or masked; the stored token is untouched.
     */
    private boolean showToken = false;

    /**
     * Main-looper handler that carries self-test results from the worker thread and runs the
     * delayed renders and the 2-second tick.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The theme is applied before Ui is built. onResume later compares a fresh Theme.load
        // against ui.th to decide whether to recreate the page.
        Theme.set(Theme.load(this));
        prefs = new Prefs(this);
        ui = new Ui(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        scroll.addView(root);

        // 顶部：返回 + 标题
        LinearLayout top = ui.row();
        top.addView(ui.tiny("← 返回", v -> finish()), ui.lp(-2, ui.dp(44)));
        TextView title = ui.pageTitle("AI 接口");
        // In ui.lp, -1 and -2 are LayoutParams MATCH_PARENT and WRAP_CONTENT. Width 0 plus the
        // weight of 1 set below makes the title fill the space left beside the back button.
        LinearLayout.LayoutParams tlp = ui.lp(0, -2);
        tlp.leftMargin = ui.dp(12);
        top.addView(title, tlp);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 1f;
        root.addView(top);
        TextView intro = ui.hint("开启后，这个 App 就是一个 MCP 服务器：外面的 AI（Claude、Cherry Studio、你自己写的脚本……）能直接读你的课表、计划和守护状态，也能改；还能借这里的 TickTick 通道间接增删改任务。");
        intro.setPadding(0, ui.dp(6), 0, ui.dp(16));
        root.addView(intro);

        // —— 本机接口 ——
        root.addView(ui.sectionTitle("本机接口（本机 / 同一个 Wi-Fi 用）"), ui.lp(-1, -2));
        LinearLayout scard = ui.card();
        root.addView(scard, ui.lpCard());

        tState = ui.tv("", 17, ui.ink());
        tState.setTypeface(Typeface.DEFAULT_BOLD);
        scard.addView(tState);

        tAddr = ui.tv("", 13, ui.primaryText());
        tAddr.setPadding(0, ui.dp(10), 0, 0);
        // The copied URL is built from saved prefs at click time. Unsaved edits to the port field
        // or the LAN box are not included until toggle() stores them.
        tAddr.setOnClickListener(v -> copy("MCP 地址", HttpSrv.url(prefs.apiLan(), prefs.apiPort())));
        scard.addView(tAddr);
        scard.addView(ui.hint("↑ 点一下复制地址"), ui.lpTop(-1, -2, 4));

        bToggle = ui.primary("开启", v -> toggle());
        scard.addView(bToggle, ui.lpTop(-1, ui.dp(50), 14));

        // 端口 + 局域网开关
        LinearLayout prow = ui.row();
        prow.setPadding(0, ui.dp(14), 0, 0);
        prow.addView(ui.hint("端口"));
        // Starts from the saved port; the text is only read and range-checked in toggle().
        ePort = ui.field(String.valueOf(prefs.apiPort()), InputType.TYPE_CLASS_NUMBER);
        ePort.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp = ui.lp(ui.dp(90), -2);
        plp.leftMargin = ui.dp(8);
        prow.addView(ePort, plp);
        // Ticking this box does nothing by itself. toggle() compares it with the running server's
        // lan() to decide whether to restart.
        cLan = ui.check("允许局域网访问", prefs.apiLan());
        LinearLayout.LayoutParams clp = ui.lp(0, -2);
        clp.leftMargin = ui.dp(12);
        prow.addView(cLan, clp);
        ((LinearLayout.LayoutParams) cLan.getLayoutParams()).weight = 1f;
        scard.addView(prow);

        scard.addView(ui.hint("关掉「允许局域网访问」= 只有本机的 App 能连（更安全）；开了同 Wi-Fi 的电脑才能连。不管开不开，都必须带口令。"),
                ui.lpTop(-1, -2, 8));

        // 口令区
        root.addView(ui.sectionTitle("口令"), ui.lpTop(-1, -2, 22));
        LinearLayout tcard = ui.card();
        root.addView(tcard, ui.lpCard());

        tTok = ui.tv("", 13, ui.ink());
        tTok.setTypeface(Typeface.MONOSPACE);
        tcard.addView(tTok);

        LinearLayout trow = ui.row();
        trow.setPadding(0, ui.dp(12), 0, 0);
        // Flipping the flag and re-rendering switches tTok between the full token and the masked
        // form.
        trow.addView(ui.ghost("显示 / 隐藏", v -> { showToken = !showToken; render(); }),
                ui.lp(-2, ui.dp(44)));
        LinearLayout.LayoutParams t1 = ui.lp(-2, ui.dp(44));
        t1.leftMargin = ui.dp(8);
        trow.addView(ui.plain("复制口令", v -> copy("接口口令", prefs.apiToken())), t1);
        LinearLayout.LayoutParams t2 = ui.lp(-2, ui.dp(44));
        t2.leftMargin = ui.dp(8);
        trow.addView(ui.plain("换一个", v -> {
            prefs.rotateToken();
            if (HttpSrv.get().up()) ApiService.start(this);   // 让运行中的服务换上新口令
            render();
            Toast.makeText(this, "已换新口令，老口令立刻失效", Toast.LENGTH_SHORT).show();
        }), t2);
        tcard.addView(trow);

        tcard.addView(ui.ghost("复制完整接入信息（贴给 AI 客户端）", v ->
                copy("接入信息", infoText())), ui.lpTop(-1, ui.dp(46), 12));
        tcard.addView(ui.plain("给 AI 的说明书（怎么说、怎么改、有哪些坑）", v ->
                BottomNav.to(this, McpGuideActivity.class)), ui.lpTop(-1, ui.dp(46), 8));

        // —— 不被系统冻结（后台常驻的前提；云通道与守护都靠它）——
        if (!Keep.exempt(this)) {
            LinearLayout kcard = ui.card();
            root.addView(kcard, ui.lpTop(-1, -2, 22));
            TextView kh = ui.tv("⚠︎ 系统会冻结后台，云通道会断", 17, ui.warn());
            kh.setTypeface(Typeface.DEFAULT_BOLD);
            kcard.addView(kh);
            kcard.addView(ui.hint("云通道和守护都靠「后台常驻」才能一直在线。现在这个应用没在系统的「不优化电池」名单里 —— 息屏几分钟后就可能被冻结，表现就是 AI 突然连不上、守护悄悄停了。点下面的按钮，在弹出来的系统对话框里选「允许」。"), ui.lpTop(-1, -2, 8));
            kcard.addView(ui.primary("一键设置：允许后台运行", v -> Keep.askExempt(this)),
                    ui.lpTop(-1, ui.dp(48), 12));
            kcard.addView(ui.plain("没弹出对话框？去系统的自启动管理里开", v -> {
                // Falls back to the app's detail settings when no auto-start screen could be
                // opened.
                if (!Keep.openAutoStart(this)) Keep.openDetail(this);
            }), ui.lpTop(-1, ui.dp(46), 8));
        }

        // —— 云通道 ——
        root.addView(ui.sectionTitle("云通道（手机在任何网络下都能被连上）"), ui.lpTop(-1, -2, 22));
        LinearLayout ccard = ui.card();
        root.addView(ccard, ui.lpCard());

        ccard.addView(ui.hint("上面的地址只在本机 / 同一个 Wi-Fi 里能用，跑在云上的 AI（豆包那类）够不着。开启云通道后，手机会主动连到中转服务，换来一个固定的公网地址 —— 云端 AI 也能连。它跑在前台服务里，手机休眠也不会断。"));

        tCloud = ui.tv("", 15, ui.ink());
        tCloud.setTypeface(Typeface.DEFAULT_BOLD);
        ccard.addView(tCloud, ui.lpTop(-1, -2, 12));

        tCloudUrl = ui.tv("", 12, ui.primaryText());
        tCloudUrl.setTypeface(Typeface.MONOSPACE);
        // Built from prefs at click time, so the copy always matches the current cloud identity.
        tCloudUrl.setOnClickListener(v -> copy("云通道地址", CloudService.mcpUrl(prefs)));
        ccard.addView(tCloudUrl, ui.lpTop(-1, -2, 10));
        ccard.addView(ui.hint("↑ 点一下复制。豆包里新建「自定义连接器」→ 传输类型 HTTP → URL 粘这个就行，口令已经写在地址里，不用另外配 header。"),
                ui.lpTop(-1, -2, 6));

        bCloud = ui.primary("开启云通道", v -> askThenCloud());
        ccard.addView(bCloud, ui.lpTop(-1, ui.dp(48), 12));

        ccard.addView(ui.plain("立即重连", v -> {
            // Render runs at once to show the current status; the 2-second tick shows the
            // reconnect as it happens.
            CloudService.poke(this);
            Toast.makeText(this, "已要求重连，几秒内恢复", Toast.LENGTH_SHORT).show();
            render();
        }), ui.lpTop(-1, ui.dp(46), 8));
        ccard.addView(ui.plain("重新生成地址（旧的立刻失效）", v -> {
            // The new identity is saved first, so the restarted service and the copied URL both
            // use it.
            prefs.rotateCloudIdentity();
            if (CloudService.RUNNING) CloudService.start(this);
            copy("新的云通道地址", CloudService.mcpUrl(prefs));
            render();
        }), ui.lpTop(-1, ui.dp(46), 8));

        // —— 自测 + 日志 ——
        root.addView(ui.sectionTitle("自测"), ui.lpTop(-1, -2, 22));
        LinearLayout tstcard = ui.card();
        root.addView(tstcard, ui.lpCard());
        tstcard.addView(ui.hint("点一下，App 会自己请求自己一次，确认接口真的通"));
        tstcard.addView(ui.primary("跑一次自测", v -> selfTest()),
                ui.lpTop(-1, ui.dp(48), 10));
        tTest = ui.hint("");
        tTest.setPadding(0, ui.dp(10), 0, 0);
        tstcard.addView(tTest);

        root.addView(ui.sectionTitle("最近请求"), ui.lpTop(-1, -2, 22));
        LinearLayout lcard = ui.card();
        root.addView(lcard, ui.lpCard());
        tLog = ui.tv("（还没有请求）", 12, ui.sub());
        tLog.setTypeface(Typeface.MONOSPACE);
        lcard.addView(tLog);
        // Clears the view at once; the next tick fills it again from logText(), which after
        // clearLog() holds only new requests.
        lcard.addView(ui.tiny("清空日志", v -> { HttpSrv.get().clearLog(); tLog.setText(""); }),
                ui.lpTop(-2, ui.dp(44), 10));

        // —— 怎么用 ——
        root.addView(ui.sectionTitle("怎么用"), ui.lpTop(-1, -2, 22));
        LinearLayout hcard = ui.card();
        root.addView(hcard, ui.lpCard());
        // toolNames() runs once here, so the list shows whatever Mcp.toolList() returned when the
        // page was built.
        hcard.addView(ui.hint(
                "1. 在上面点「开启」，然后「复制完整接入信息」。\n\n" +
                "2. 打开你的 AI 客户端（Claude Desktop / Cherry Studio / Cline / Continue 等），新增一个 MCP 服务器，类型选「Streamable HTTP」（有的叫 HTTP / SSE 远程），地址填上面那个，请求头加一行 Authorization: Bearer 你的口令。\n\n" +
                "3. 也支持最朴素的写法：POST /api/工具名，body 直接是参数 JSON，例如 POST /api/today_overview。用 curl 就能调。\n\n" +
                "4. 能用的工具：" + toolNames() + "\n\n" +
                "5. 手机和电脑要在同一个 Wi-Fi 下；只给本机用就把「允许局域网访问」关掉。"));
        hcard.addView(ui.hint("注意：口令就是钥匙，别往群里发。用完可以点「换一个」。"), ui.lpTop(-1, -2, 12));

        // render() comes after setContentView and after every view field is assigned, since it
        // writes to all of them.
        setContentView(ui.wrapBackground(BottomNav.frame(this, ui, scroll, BottomNav.tabOf(this))));
        render();
    }

    /**
     * Joins each tool's "name" with "、". A tool with no name adds an empty entry, and any failure
     * reading the list returns the fallback text instead of throwing. The help card and infoText()
     * both use it.
     */
    private String toolNames() {
        try {
            JSONArray tools = Mcp.toolList();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tools.length(); i++) {
                if (i > 0) sb.append("、");
                sb.append(tools.getJSONObject(i).optString("name", ""));
            }
            return sb.toString();
        } catch (Throwable e) {
            return "（读不到工具清单）";
        }
    }

    /** 完整接入信息：复制给别人/AI 客户端用。 */
    private String infoText() {
        // Uses saved prefs, not the edit fields, so the text matches what the server was last
        // started with.
        String url = HttpSrv.url(prefs.apiLan(), prefs.apiPort());
        StringBuilder sb = new StringBuilder();
        sb.append("【猫耳时间 · AI 接口】\n");
        sb.append("MCP 地址：").append(url).append('\n');
        sb.append("口令：").append(prefs.apiToken()).append('\n');
        sb.append("传输：Streamable HTTP（JSON-RPC 2.0），请求头加 Authorization: Bearer <口令>\n");
        if (!prefs.apiLan()) sb.append("（当前只允许本机访问，外面的设备连不上）\n");
        // Every "/mcp" in the URL is replaced. A URL ending in /mcp becomes one ending in
        // /api/<工具名>; a URL without /mcp is printed unchanged.
        sb.append("朴素接口：POST ").append(url.replace("/mcp", "/api/<工具名>")).append("，body 是参数 JSON\n");
        sb.append("工具：").append(toolNames()).append('\n');
        sb.append('\n').append("在支持 MCP 的客户端里新增一个「Streamable HTTP」类型的服务器，填上面的地址和请求头即可。\n");
        return sb.toString();
    }

    private void selfTest() {
        tTest.setText("正在自测……");
        // Port and token are read on the main thread before the worker starts, so the probe uses
        // the values current at tap time.
        final int port = prefs.apiPort();
        final String token = prefs.apiToken();
        // The probe runs on a new thread so a slow or hanging request can't block the UI. Its
        // result is posted back because views may only be changed on the main thread.
        new Thread(() -> {
            String r = HttpSrv.get().up() ? HttpSrv.probe(port, token) : "服务没在跑，先点「开启」";
            mainHandler.post(() -> tTest.setText(r));
        }).start();
    }

    // ── 云通道 ──────────────────────────────────────────────

    /** 开云通道前先确认后台放行；没放行就先提示用户去开启。 */
    private void askThenCloud() {
        // With the battery exemption already granted, or when switching off, the warning dialog is skipped.
        if (CloudService.RUNNING || Keep.exempt(this)) { toggleCloud(); return; }
        // "去开启" only opens the exemption request and does not start the channel; the user must tap
        // the button again. "仍然开启" starts it anyway.
        new AlertDialog.Builder(this)
                .setTitle("先允许后台运行")
                .setMessage("云通道靠后台常驻才能随时被连上。现在这个应用没在系统的「不优化电池」名单里，息屏几分钟后可能被冻结 —— 表现就是 AI 突然连不上。\n\n"
                        + "建议先去开启，再回来打开云通道。")
                .setPositiveButton("去开启", (d, w) -> Keep.askExempt(this))
                .setNegativeButton("仍然开启", (d, w) -> toggleCloud())
                .show();
    }

    /**
     * Stops if running, otherwise starts. The 500 ms and 900 ms delays give the service time to
     * update RUNNING and STATUS before render() reads them.
     */
    private void toggleCloud() {
        if (CloudService.RUNNING) {
            CloudService.stop(this);
            mainHandler.postDelayed(this::render, 500);
        } else {
            askNotify();                      // 前台服务要显示通知
            CloudService.start(this);
            mainHandler.postDelayed(this::render, 900);
        }
    }

    // ── 动作 ────────────────────────────────────────────────

    private void toggle() {
        // An empty or non-numeric port falls back to the saved port, which still goes through the
        // range check. For example, typing 80 only shows the toast and changes nothing.
        HttpSrv s = HttpSrv.get();
        int p;
        try { p = Integer.parseInt(ePort.getText().toString().trim()); }
        catch (Throwable e) { p = prefs.apiPort(); }
        if (p < 1024 || p > 65535) {
            Toast.makeText(this, "端口要在 1024~65535 之间", Toast.LENGTH_SHORT).show();
            return;
        }
        // 改了端口/局域网选项就重启一次，否则直接总开关当「关」
        boolean restart = s.up() && (p != s.port() || cLan.isChecked() != s.lan());
        // Running with the same port and LAN choice means the button acts as "off". Otherwise,
        // whether the server is down or its settings changed, the code goes on to save and start.
        if (s.up() && !restart) {
            ApiService.stop(this);
            mainHandler.postDelayed(this::render, 400);
            return;
        }
        // Saved before ApiService.start so the new port, LAN choice and on flag are stored when
        // the service is asked to start.
        prefs.setApiPort(p);
        prefs.setApiLan(cLan.isChecked());
        prefs.setApiOn(true);
        askNotify();
        ApiService.start(this);
        mainHandler.postDelayed(this::render, 700);
    }

    /**
     * Before Android 13 no runtime notification permission exists. The request is not waited on:
     * callers start their service right after. Any exception is ignored so a failed request never
     * blocks starting.
     */
    private void askNotify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 91);
            }
        } catch (Throwable ignored) { }
    }

    // ── 渲染 ────────────────────────────────────────────────

    private void render() {
        HttpSrv s = HttpSrv.get();
        boolean up = s.up();
        tState.setText(up ? "● 运行中"
                : (CloudService.RUNNING ? "○ 本机接口没开（云通道在线，云端 AI 照样能用）" : "○ 未开启"));
        tState.setTextColor(up ? ui.ok() : ui.sub());
        bToggle.setText(up ? "关闭接口" : "开启");

        String addr = HttpSrv.url(prefs.apiLan(), prefs.apiPort());
        tAddr.setText(addr);

        String tok = prefs.apiToken();
        // Tokens of 10 characters or fewer are shown in full. Longer ones show the first 6, eight
        // dots and the last 4, so a 32-character token shows 6 of its characters up front and 4 at
        // the end.
        tTok.setText(showToken || tok.length() <= 10 ? tok
                : tok.substring(0, 6) + "••••••••" + tok.substring(tok.length() - 4));

        // 云通道：状态 + 最近一次收到数据（LAST_RX）距今多久，看得出“通了 / 断了 / 没数据”
        boolean cloudOn = CloudService.RUNNING;
        // Green status needs both a running service and a STATUS starting with "已连接". A running
        // service without it is shown in the warning colour.
        boolean paired = cloudOn && CloudService.STATUS != null && CloudService.STATUS.startsWith("已连接");
        long last = CloudService.LAST_RX;
        String rxTag = "";
        if (cloudOn && last > 0) {
            // Integer division: 45 s ago reads "45 秒前还收到数据". 200 s ago is past the 90 s cutoff and
            // reads "已经 3 分钟没收到数据".
            long sec = (System.currentTimeMillis() - last) / 1000;
            rxTag = "　（" + (sec < 90 ? (sec + " 秒前还收到数据）") : ("已经 " + (sec / 60) + " 分钟没收到数据）"));
        } else if (cloudOn) rxTag = "　（还没收到过数据）";
        String cstat = (cloudOn ? "● " : "○ ")
                + (CloudService.STATUS == null ? "未开启" : CloudService.STATUS)
                + rxTag
                + (Keep.exempt(this) ? "" : "　⚠︎ 后台受限，随时可能被系统冻结")
                + (CloudService.OK_COUNT > 0 ? "　（已处理 " + CloudService.OK_COUNT + " 次请求）" : "");
        tCloud.setText(cstat);
        tCloud.setTextColor(paired ? ui.ok() : (cloudOn ? ui.warn() : ui.sub()));
        tCloudUrl.setText(CloudService.mcpUrl(prefs));
        bCloud.setText(cloudOn ? "关闭云通道" : "开启云通道");
    }

    /**
     * Any failure, such as a missing clipboard service, is caught and shown as a toast with the
     * exception message.
     */
    private void copy(String label, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, "已复制：" + label, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, "复制失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ── 日志刷新：页面在屏上时每 2 秒刷一次，平时不耗 ─────────

    private final Runnable tick = new Runnable() {
        // Re-posts itself every 2000 ms, so exactly one chain must run; onResume removes any
        // pending copy before posting and onPause stops it.
        @Override public void run() {
            if (tLog != null) tLog.setText(HttpSrv.get().logText());
            // 每 2 秒重画一次，才能看出 LAST_RX 是不是在走
            if (tCloud != null) render();
            mainHandler.postDelayed(this, 2000);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // A theme changed on another page is detected here; recreate() rebuilds the page, and
        // returning skips work the new instance will repeat.
        if (ui != null && !Theme.load(this).signature().equals(ui.th.signature())) {
            recreate();
            return;
        }
        // If the cloud channel is saved as on but the service reports unhealthy, a reconnect is
        // requested each time the page comes back.
        if (prefs.cloudOn() && !CloudService.healthy()) CloudService.poke(this);
        render();
        mainHandler.removeCallbacks(tick);
        mainHandler.post(tick);
    }

    @Override protected void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(tick);
    }
}
