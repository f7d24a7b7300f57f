/*
 * Builds the account-and-sync settings screen out of two stacked boxes: a logged-out box for
 * creating or joining an account, and a logged-in box with the sync code, rename, device list, AI
 * address, local API toggle, sync switches and an advanced base address. render() shows one box or
 * the other depending only on whether prefs.syncCode() is non-empty, then fills in the logged-in
 * text. Network actions (create, join, sync, rename, device list, self-test) each run on a new
 * thread and post their result back through the main-looper handler before touching any view.
 * Create and join both end in doSync, which first saves the switches and reloads the device list
 * when it succeeds.
 */
package com.quarevo.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「账号与同步」页。
 *
 * 一个界面讲清几件事：
 *   1) 没账号：创建（这台是主设备）/ 粘别处的同步码加入；
 *   2) 已登录：这台叫什么、同步码（可复制分享）、同步设备清单（在线/最后活跃）；
 *   3) AI 服务地址：一个账号一个地址，几台设备共用。这里给能复制的地址 + 自测；
 *   4) 同步什么（开关）+ 想换服务地址的人的「高级」小入口；
 *   5) 「同时开本机接口」勾选框，显示本机接口当前是否在运行。
 */
public class AccountActivity extends SetPage {

    /**
     * loginBox is visible only while there is no sync code and inBox only while there is one;
     * devBox holds the device rows, which loadDevices rebuilds from scratch.
     */
    private LinearLayout loginBox, inBox, devBox;
    private TextView tState, tMsg, tAiUrl, tAiState, tCode;
    private EditText eName, eName2, eCode, eBase;
    private CheckBox cOn, cUsage, cMoment, cPlan, cApi;

    /**
     * render sets this on its first logged-in pass so the device list is fetched automatically
     * only once per activity instance; later fetches come from explicit loadDevices calls.
     */
    private boolean devLoaded = false;
    /**
     * Bound to the main looper because worker threads may not touch views; they post their UI
     * updates here, and the API toggle uses it for a delayed re-read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("账号与同步", "多设备用同一份记录和安排。账号就是一串「同步码」：在第一台设备点「创建账号」，把码复制到第二台设备「加入」即可。数据存在你自己的云通道里，不经过任何第三方。");

        // ── A) 没账号：创建 / 加入 ……
        loginBox = new LinearLayout(this);
        loginBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(loginBox);

        loginBox.addView(ui.sectionTitle("这台设备叫什么"), ui.lp(-1, -2));
        LinearLayout card = ui.card();
        loginBox.addView(card, ui.lpCard());
        // Prefilled from prefs; create and join read this field directly, and save() stores it
        // only while logged out.
        eName = ui.field(prefs.syncName(), 0);
        card.addView(eName);
        card.addView(ui.hint("只是给你自己看的，比如「主力机」「平板」"),
                ui.lpTop(-1, -2, 6));

        Button create = ui.primary("创建账号（这台设备是主设备）", new View.OnClickListener() {
            @Override public void onClick(View v) { doCreate(); }
        });
        loginBox.addView(create, ui.lpTop(-1, ui.dp(48), 16));

        loginBox.addView(ui.sectionTitle("已经有账号了？粘同步码加入"),
                ui.lpTop(-1, -2, 22));
        LinearLayout jc = ui.card();
        loginBox.addView(jc, ui.lpCard());
        eCode = ui.field("", 0);
        // The hint shows the expected shape, but doJoin only checks that the trimmed text has at
        // least 8 characters.
        eCode.setHint("MT1.xxxx.xxxx");
        jc.addView(eCode);
        jc.addView(ui.plain("加入", new View.OnClickListener() {
            @Override public void onClick(View v) { doJoin(); }
        }), ui.lpTop(-1, ui.dp(48), 10));

        // ── B) 已登录 ……
        inBox = new LinearLayout(this);
        inBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(inBox);

        inBox.addView(ui.sectionTitle("账号"), ui.lp(-1, -2));
        LinearLayout acc = ui.card();
        inBox.addView(acc, ui.lpCard());
        tState = ui.tv("", 15, ui.ink());
        tState.setTypeface(Typeface.DEFAULT_BOLD);
        acc.addView(tState);

        LinearLayout cr = ui.row();
        cr.setPadding(0, ui.dp(10), 0, 0);
        tCode = ui.tv("", 12, ui.primaryText());
        tCode.setTypeface(Typeface.MONOSPACE);
        cr.addView(tCode, new LinearLayout.LayoutParams(0, -2, 1));
        Button cp = ui.tiny("复制同步码", new View.OnClickListener() {
            // The code is read from prefs at click time, so the copied value always matches the
            // current account.
            @Override public void onClick(View v) { copy("同步码", prefs.syncCode()); }
        });
        LinearLayout.LayoutParams cl = ui.lp(-2, ui.dp(44));
        cl.leftMargin = ui.dp(8);
        cr.addView(cp, cl);
        acc.addView(cr);
        acc.addView(ui.hint("到另一台设备上：装同一个 App → 我的 → 账号 · AI · 同步 → 把同步码粘进「加入」。"),
                ui.lpTop(-1, -2, 6));

        // 改名：存下新名字后立即同步一次，再刷新设备列表。
        LinearLayout nr = ui.row();
        nr.setPadding(0, ui.dp(12), 0, 0);
        nr.addView(ui.hint("本机名称"));
        // Kept separate from eName: save() never reads this field, so a new name is persisted only
        // through the rename button.
        eName2 = ui.field(prefs.syncName(), 0);
        LinearLayout.LayoutParams nl = ui.lp(0, -2);
        nl.weight = 1;
        nl.leftMargin = ui.dp(8);
        nr.addView(eName2, nl);
        Button nrn = ui.tiny("改名", new View.OnClickListener() {
            @Override public void onClick(View v) { rename(); }
        });
        LinearLayout.LayoutParams nrl = ui.lp(-2, ui.dp(44));
        nrl.leftMargin = ui.dp(8);
        nr.addView(nrn, nrl);
        acc.addView(nr);
        acc.addView(ui.hint("比如「手机」「平板」—— 设备列表和用机记录里都用这个名字标是谁。"),
                ui.lpTop(-1, -2, 6));

        tMsg = ui.hint("");
        acc.addView(tMsg, ui.lpTop(-1, -2, 10));

        LinearLayout br = ui.row();
        br.setPadding(0, ui.dp(12), 0, 0);
        br.addView(ui.primary("立即同步", new View.OnClickListener() {
            @Override public void onClick(View v) { doSync(); }
        }), new LinearLayout.LayoutParams(0, ui.dp(48), 1));
        Button out = ui.plain("退出登录", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the code, account and auto-sync flag but no local data. devLoaded is not
                // reset, so a later render will not fetch devices by itself; after create or join
                // the list comes from doSync's refresh instead.
                prefs.setSyncCode(""); prefs.setSyncAccount(""); prefs.setSyncOn(false);
                toast("已退出（本机数据都还在）");
                render();
            }
        });
        LinearLayout.LayoutParams ol = ui.lp(-2, ui.dp(48));
        ol.leftMargin = ui.dp(10);
        br.addView(out, ol);
        acc.addView(br);

        // 设备列表＋刷新。
        LinearLayout dh = ui.row();
        dh.setPadding(0, ui.dp(22), 0, 0);
        dh.setGravity(Gravity.CENTER_VERTICAL);
        dh.addView(ui.sectionTitle("设备"), new LinearLayout.LayoutParams(0, -2, 1));
        dh.addView(ui.tiny("↻ 刷新", new View.OnClickListener() {
            @Override public void onClick(View v) { loadDevices(true); }
        }), ui.lp(-2, ui.dp(44)));
        inBox.addView(dh);
        LinearLayout dc = ui.card();
        inBox.addView(dc, ui.lpCard());
        devBox = new LinearLayout(this);
        devBox.setOrientation(LinearLayout.VERTICAL);
        dc.addView(devBox);
        dc.addView(ui.hint("同一账号下的设备共用一份计划、作息和课表；用机记录与情况记录按设备各存一份再合并。"),
                ui.lpTop(-1, -2, 10));

        // ── C) AI 服务地址 ……
        inBox.addView(ui.sectionTitle("AI 怎么连我"), ui.lpTop(-1, -2, 22));
        LinearLayout ai = ui.card();
        inBox.addView(ai, ui.lpCard());
        tAiUrl = ui.tv("", 12, ui.primaryText());
        tAiUrl.setTypeface(Typeface.MONOSPACE);
        tAiUrl.setOnClickListener(new View.OnClickListener() {
            // The URL is recomputed from prefs on each tap rather than read back from the label.
            @Override public void onClick(View v) { copy("MCP 地址", CloudService.mcpUrl(prefs)); }
        });
        ai.addView(tAiUrl);
        ai.addView(ui.hint("↑ 这是给 AI 客户端填的地址（一个账号一个地址，几台设备共用）。点一下复制。"),
                ui.lpTop(-1, -2, 6));

        tAiState = ui.hint("");
        ai.addView(tAiState, ui.lpTop(-1, -2, 8));

        LinearLayout ar = ui.row();
        ar.setPadding(0, ui.dp(10), 0, 0);
        ar.addView(ui.plain("复制地址", new View.OnClickListener() {
            @Override public void onClick(View v) { copy("MCP 地址", CloudService.mcpUrl(prefs)); }
        }), ui.lp(-2, ui.dp(44)));
        Button tst = ui.plain("测一下", new View.OnClickListener() {
            @Override public void onClick(View v) { testAi(); }
        });
        LinearLayout.LayoutParams tl = ui.lp(-2, ui.dp(44));
        tl.leftMargin = ui.dp(10);
        ar.addView(tst, tl);
        ai.addView(ar);

        // 同时开本机接口——点一下开 / 关；勾选状态反映本机接口是否在运行（renderAi 里同步刷新）。
        cApi = ui.check("同时开本机接口（同一 Wi-Fi 下直连，端口 " + prefs.apiPort() + "）", ApiService.RUNNING && HttpSrv.get().up());
        cApi.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // By the time onClick runs, the CheckBox has already toggled, so isChecked() is
                // the state the user asked for.
                if (cApi.isChecked()) ApiService.start(AccountActivity.this); else ApiService.stop(AccountActivity.this);
                // Waits 700 ms so the service can start or stop, then renderAi resets the box to
                // the real state; if the server did not come up, the box unchecks itself.
                handler.postDelayed(new Runnable() { @Override public void run() { renderAi(); } }, 700);
            }
        });
        ai.addView(cApi, ui.lpTop(-1, -2, 12));
        ai.addView(ui.hint("口令、日志和自测在「接口诊断」里。"), ui.lpTop(-1, -2, 6));
        ai.addView(ui.plain("接口诊断 / 日志", new View.OnClickListener() {
            @Override public void onClick(View v) { BottomNav.to(AccountActivity.this, ApiActivity.class); }
        }), ui.lpTop(-1, ui.dp(46), 10));

        // ── D) 同步什么 ……
        inBox.addView(ui.sectionTitle("同步什么"), ui.lpTop(-1, -2, 22));
        LinearLayout sv = ui.card();
        inBox.addView(sv, ui.lpCard());
        // These four switches are only read from prefs here; they are written back by save(),
        // which doSync, doCreate and doJoin call first.
        cOn = ui.check("打开自动同步（回到 App / 每半小时自动跑一次）", prefs.syncOn());
        sv.addView(cOn);
        cUsage = ui.check("用机记录（几点在用什么 App，近 30 天）", prefs.syncUsage());
        sv.addView(cUsage, ui.lpTop(-1, -2, 10));
        cMoment = ui.check("具体情况记录（问答 + 回桌面补记，近 30 天）", prefs.syncMoment());
        sv.addView(cMoment, ui.lpTop(-1, -2, 10));
        cPlan = ui.check("安排（每天的计划 + 作息课表）", prefs.syncPlan());
        sv.addView(cPlan, ui.lpTop(-1, -2, 10));
        sv.addView(ui.hint("用机记录和情况记录是按设备各存一份再合并的，两台设备同时开也不会互相覆盖；计划是「后改的生效」。"),
                ui.lpTop(-1, -2, 10));

        // ── E) 高级 ……
        inBox.addView(ui.sectionTitle("高级"), ui.lpTop(-1, -2, 22));
        LinearLayout av = ui.card();
        inBox.addView(av, ui.lpCard());
        eBase = ui.field(prefs.syncBase(), 0);
        av.addView(eBase);
        av.addView(ui.hint("同步服务地址。默认就是云通道那个 Worker，自己搭了别的填这里。"), ui.lpTop(-1, -2, 6));
        av.addView(ui.plain("保存地址", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The field and the toast are refilled from prefs.syncBase(), so they show the
                // value as stored rather than as typed.
                prefs.setSyncBase(eBase.getText().toString());
                eBase.setText(prefs.syncBase());
                toast("地址已保存：" + prefs.syncBase());
            }
        }), ui.lpTop(-1, ui.dp(46), 10));
        av.addView(ui.plain("清空本机同步缓存（下次重新拉一遍）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Runs on the UI thread; the result object carries ok and a deleted count, and
                // render afterwards refreshes the last-sync line.
                JSONObject r = CloudSync.clearCache(AccountActivity.this);
                toast(r.optBoolean("ok", false) ? "已清 " + r.optInt("deleted", 0) + " 个文件" : "没清掉");
                render();
            }
        }), ui.lpTop(-1, ui.dp(46), 10));

        saveBar();
        done();
        // Called last because it touches inBox widgets, which must all exist before the first
        // render.
        render();
    }

    @Override protected void save(boolean silent) {
        // Stores the auto-sync switches, and the login-box name only while logged out. The
        // logged-in name field is saved only by rename().
        prefs.setSyncOn(cOn.isChecked());
        prefs.setSyncUsage(cUsage.isChecked());
        prefs.setSyncMoment(cMoment.isChecked());
        prefs.setSyncPlan(cPlan.isChecked());
        if (prefs.syncCode().length() == 0) prefs.setSyncName(eName.getText().toString());
        // Callers that chain further work (create, join, sync) pass silent=true, so only an
        // explicit save shows a toast.
        if (!silent) toast("已保存");
    }

    /** 按登录态切换两块界面 + 刷新文案。 */
    private void render() {
        // Being logged in depends only on a non-empty sync code; account and device ids are not
        // checked.
        boolean logged = prefs.syncCode().length() > 0;
        loginBox.setVisibility(logged ? View.GONE : View.VISIBLE);
        inBox.setVisibility(logged ? View.VISIBLE : View.GONE);
        // The logged-out view needs no further text, and no device fetch happens until a code
        // exists.
        if (!logged) return;

        tState.setText("已登录　·　本机是「" + prefs.syncName() + "」");
        tCode.setText(prefs.syncCode());
        // A value of 0 or less means no sync has happened yet; otherwise it is shown as "MM-dd
        // HH:mm" in the device's default time zone.
        long at = prefs.syncAt();
        String when = at > 0
                ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at))
                : "还没同步过";
        tMsg.setText("上次同步：" + when + (prefs.syncMsg().length() > 0
                ? "　·　" + prefs.syncMsg() : ""));
        // The name is refilled only when the field is blank, so repeated renders after sync do not
        // overwrite a name the user is still typing.
        if (eName2 != null && eName2.getText().toString().trim().length() == 0) {
            eName2.setText(prefs.syncName());
        }

        renderAi();
        if (!devLoaded) {
            devLoaded = true;
            loadDevices(true);
        }
    }

    /** 创建账号：建完立刻同步一次。 */
    private void doCreate() {
        // Saves the switches and login name before the thread starts; the thread still reads eName
        // itself for the name it sends.
        save(true);
        tMsg.setText("正在创建…");
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                try { CloudSync.create(AccountActivity.this, eName.getText().toString()); }
                catch (Throwable t) { err = CloudSync.brief(t); }
                final String fin = err;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (fin != null) { toast("没建成：" + fin); return; }
                        toast("账号建好了，去同步一次");
                        cOn.setChecked(prefs.syncOn());   // create 打开了自动同步，别被 doSync 的 save 盖掉
                        eName2.setText(prefs.syncName());
                        render();
                        // render runs first so inBox is visible and tMsg shows progress while the
                        // first sync runs.
                        doSync();
                    }
                });
            }
        }).start();
    }

    /** 加入：成功后立刻同步一次。 */
    private void doJoin() {
        save(true);
        final String code = eCode.getText().toString().trim();
        // Only length is checked: "MT1.ab" (6 characters) is rejected, while any 8-character
        // string goes on to CloudSync.join.
        if (code.length() < 8) { toast("把同步码粘全"); return; }
        tMsg.setText("正在加入…");
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                try { CloudSync.join(AccountActivity.this, code, eName.getText().toString()); }
                catch (Throwable t) { err = CloudSync.brief(t); }
                final String fin = err;
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (fin != null) { toast("没加入：" + fin); return; }
                        toast("加入成功，开始同步");
                        cOn.setChecked(prefs.syncOn());   // join 同上
                        eName2.setText(prefs.syncName());
                        render();
                        doSync();
                    }
                });
            }
        }).start();
    }

    /** 立即同步一次。 */
    private void doSync() {
        save(true);   // 先把开关与名字存下来
        tMsg.setText("同步中…");
        new Thread(new Runnable() {
            @Override public void run() {
                // The result is a JSON object with ok plus either msg or error; this thread does
                // not wrap the call in try/catch.
                final JSONObject r = CloudSync.run(AccountActivity.this, true);
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (r.optBoolean("ok", false)) {
                            toast(r.optString("msg", "同步完成"));
                            // The device list is refreshed only on success, while render runs in
                            // both cases to update the last-sync time and message.
                            loadDevices(true);   // 同步成功后刷新设备清单
                        } else {
                            toast(r.optString("error", "同步失败"));
                        }
                        render();
                    }
                });
            }
        }).start();
    }

    /** 刷新 AI 服务区：地址、云通道状态、本机接口状态。 */
    private void renderAi() {
        // An empty URL means there is no account yet, so a prompt is shown in its place.
        String url = CloudService.mcpUrl(prefs);
        tAiUrl.setText(url.length() > 0 ? url : "（还没有账号：先在上面建一个或加入）");
        boolean cloudOn = CloudService.RUNNING;
        boolean apiOn = ApiService.RUNNING && HttpSrv.get().up();
        tAiState.setText("云通道：" + (cloudOn ? "已连接（外面随时能连上）" : "没开")
                + "　·　本机接口：" + (apiOn ? "开着，端口 " + prefs.apiPort() : "关着")
                + (prefs.syncPrimary() ? "　·　本机是主设备" : ""));
        // Sets the checkbox to the measured state, overriding a tap whose start or stop did not
        // take effect.
        if (cApi != null) cApi.setChecked(apiOn);
    }

    /** 一键自测，结果显示在 AI 状态行。 */
    private void testAi() {
        tAiState.setText("正在自测……");
        new Thread(new Runnable() {
            @Override public void run() {
                String msg;
                // The self-test returns a ready-to-show message; exceptions are turned into the
                // same kind of text.
                try { msg = Mcp.selfTest(AccountActivity.this); }
                catch (Throwable t) { msg = "自测出错：" + CloudSync.brief(t); }
                final String fin = msg;
                handler.post(new Runnable() {
                    // renderAi runs first and its status line is then replaced, so the test result
                    // stays visible while the URL and checkbox refresh.
                    @Override public void run() { renderAi(); tAiState.setText(fin); }
                });
            }
        }).start();
    }

    /** 改本机名字，然后立即同步一次。 */
    private void rename() {
        // Blank or whitespace-only input is rejected, and a null field counts as blank.
        String n = eName2 == null ? "" : eName2.getText().toString().trim();
        if (n.length() == 0) { toast("名字不能空"); return; }
        // The name is stored before the sync starts so that CloudSync.run sends the new name.
        prefs.setSyncName(n);
        toast("已改名为「" + n + "」，正在同步给服务端…");
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = CloudSync.run(AccountActivity.this, true);
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (!r.optBoolean("ok", false))
                            toast("同步没成功：" + r.optString("error", ""));
                        render();
                        // Unlike doSync, the device list is reloaded even when the sync fails.
                        loadDevices(true);
                    }
                });
            }
        }).start();
    }

    /** ISO8601 → 「N 分钟前」。太短给「未知」，解析失败直接截出日期时间。 */
    private String ago(String iso) {
        // At least 19 characters are needed for the "yyyy-MM-ddTHH:mm:ss" prefix that is parsed;
        // anything shorter shows as unknown.
        if (iso == null || iso.length() < 19) return "未知";
        // If parsing fails, the catch returns characters 5 to 15 (month-day and hour:minute) with
        // the T replaced by a space.
        try {
            SimpleDateFormat p = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // The prefix is read as UTC; any fraction or zone suffix after the 19th character is
            // ignored by substring.
            p.setTimeZone(TimeZone.getTimeZone("UTC"));
            long ts = p.parse(iso.substring(0, 19)).getTime();
            long d = System.currentTimeMillis() - ts;
            // Examples: a difference of 60 s or a negative one (clock skew) gives "刚刚"; 2,700,000
            // ms gives "45 分钟前"; 5 h gives "5 小时前"; 24 h or more gives the date in local time.
            if (d < 90_000) return "刚刚";
            if (d < 3600_000) return (d / 60_000) + " 分钟前";
            if (d < 24L * 3600_000) return (d / 3600_000) + " 小时前";
            return new SimpleDateFormat("MM-dd HH:mm", Locale.US)
                .format(new Date(ts));
        } catch (Throwable t) { return iso.substring(5, 16).replace("T", " "); }
    }

    /** 拉同步设备列表渲染。本机标「（本机）」，在线/离线用徽章区分。 */
    private void loadDevices(boolean fresh) {
        // The guard returns early if the device box has not been built yet.
        if (devBox == null) return;
        // With fresh=false, the old rows would stay until the reply arrives; every call in this
        // class passes true.
        if (fresh) devBox.removeAllViews();
        if (fresh) devBox.addView(ui.hint("正在问服务端…"));
        new Thread(new Runnable() {
            @Override public void run() {
                String err = null;
                JSONArray list = null;
                String primary = "";
                try {
                    // The reply carries a devices array and the id of the primary device, which is
                    // marked as the one the AI connects to by default.
                    JSONObject o = CloudSync.online(AccountActivity.this);
                    list = o.optJSONArray("devices");
                    primary = o.optString("primary", "");
                } catch (Throwable t) { err = CloudSync.brief(t); }
                final String fe = err; final JSONArray fl = list; final String fp = primary;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Removes the waiting hint or any earlier rows before the result is drawn.
                        devBox.removeAllViews();
                        if (fe != null) {
                            devBox.addView(ui.hint("问不到设备列表：" + fe));
                            return;
                        }
                        // The local device id is compared with each entry's id to mark the row for
                        // this device.
                        String myId = prefs.syncDevice();
                        // The null check in the loop condition covers a reply with no devices
                        // array, which then falls through to the empty message.
                        for (int i = 0; fl != null && i < fl.length(); i++) {
                            JSONObject d = fl.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (d == null) continue;
                            String id = d.optString("id", "");
                            String nm = d.optString("name", "?");
                            boolean on = d.optBoolean("online", false);
                            boolean isMe = id.equals(myId);
                            boolean isPrim = id.equals(fp);
                            LinearLayout row = ui.row();
                            row.setPadding(0, ui.dp(8), 0, 0);
                            LinearLayout meta = new LinearLayout(AccountActivity.this);
                            meta.setOrientation(LinearLayout.VERTICAL);
                            TextView tNm = ui.tv(nm + (isMe ? "（本机）" : ""), 15, ui.ink());
                            tNm.setTypeface(Typeface.DEFAULT_BOLD);
                            meta.addView(tNm);
                            meta.addView(ui.hint("编号 " + id + (isPrim ? "　·　AI 默认连这台" : "")
                                + "　·　最后活跃 " + ago(d.optString("last", ""))),
                                ui.lpTop(-1, -2, 2));
                            row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
                            row.addView(ui.badge(on ? "在线" : "离线", on ? ui.ok() : ui.sub()));
                            devBox.addView(row);
                            // A divider is added after each row except the last index, so the list
                            // is not closed with a trailing line.
                            if (i < fl.length() - 1)
                                devBox.addView(ui.divider(),
                                    ui.lpTop(-1, ui.dp(1), 8));
                        }
                        if (fl == null || fl.length() == 0)
                            devBox.addView(ui.hint("还没有设备信息。"));
                    }
                });
            }
        }).start();
    }

    /**
     * Any clipboard failure, including a missing service, is caught and reported in a toast with
     * its message.
     */
    private void copy(String what, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(what, text));
            toast("已复制：" + what);
        } catch (Throwable t) { toast("复制失败：" + t.getMessage()); }
    }
}
