/*
 * Settings page for the task-service link: it builds cards for an on/off switch, an API token,
 * reward minutes per finished task, and a read-only status summary. Every input starts with its
 * current value from prefs when the page is created. save reads the three inputs back into prefs,
 * then calls GuardService.start only when that service is already running.
 */
package com.quarevo.app;

import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** TickTick 联动设置页：开关 / Token / 娱乐额度；页面说明任务去 TickTick 里管。*/
public class TtActivity extends SetPage {
    private CheckBox cTt;
    private EditText eTt, eQuota;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        topBar("TickTick 联动",
            "任务只在 TickTick 里管。Token 在 TickTick 网页版 → 点头像 → 设置 → 账户与安全 → API Token 创建。");

        root.addView(ui.sectionTitle("开关"), ui.lp(-1, -2));
        LinearLayout switchCard = ui.card();
        root.addView(switchCard, ui.lpCard());
        cTt = ui.check("开启联动：拦截弹窗显示今日待办，做完的事换算娱乐额度", prefs.ttOn());
        switchCard.addView(cTt);

        root.addView(ui.sectionTitle("Token"), ui.lpTop(-1, -2, 22));
        LinearLayout tokenCard = ui.card();
        root.addView(tokenCard, ui.lpCard());
        tokenCard.addView(ui.hint("TickTick API Token（tp_ 开头）"));
        eTt = ui.field(prefs.ttToken(), 0);
        tokenCard.addView(eTt, ui.lpTop(-1, -2, 6));
        tokenCard.addView(ui.hint("Token 只存在这台手机上，接口调用也只在手机和 TickTick 之间走。"),
            ui.lpTop(-1, -2, 8));

        root.addView(ui.sectionTitle("娱乐额度"), ui.lpTop(-1, -2, 22));
        LinearLayout quotaCard = ui.card();
        root.addView(quotaCard, ui.lpCard());
        quotaCard.addView(ui.hint("每完成一件事，奖励多少分钟娱乐时间"));
        // The number-only input type limits the keyboard; the text is still parsed again on save.
        eQuota = ui.field(String.valueOf(prefs.quotaPerTask()), InputType.TYPE_CLASS_NUMBER);
        quotaCard.addView(eQuota, ui.lpTop(-1, -2, 6));

        root.addView(ui.sectionTitle("现在的状态"), ui.lpTop(-1, -2, 22));
        LinearLayout statusCard = ui.card();
        root.addView(statusCard, ui.lpCard());
        String ttMsg = prefs.ttMsg();
        statusCard.addView(ui.hint(ttMsg.length() > 0 ? ttMsg : "还没同步过"));
        // A value of 0 or below means no sync has happened and shows a dash; otherwise MM-dd HH:mm
        // in the device time zone.
        long at = prefs.ttSyncAt();
        String when = at > 0
            ? new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at)) : "——";
        statusCard.addView(ui.hint("上次同步：" + when + "　·　今天已完成 " + prefs.ttDoneToday() + " 件"),
            ui.lpTop(-1, -2, 8));
        // A token that is only whitespace counts as missing here, matching the trimming done on
        // save.
        String tokenHint = prefs.ttToken().trim().length() == 0
            ? "还没填 Token —— 联动现在等于没接上。"
            : "已填 Token，任务清单在 App 的「今天」页看。";
        statusCard.addView(ui.hint(tokenHint), ui.lpTop(-1, -2, 8));

        saveBar();
        done();
    }

    @Override protected void save(boolean quiet) {
        prefs.setTtOn(cTt.isChecked());
        prefs.setTtToken(eTt.getText().toString().trim());
        // The stored quota is passed as parseInt's second argument.
        prefs.setQuotaPerTask(parseInt(eQuota.getText().toString(), prefs.quotaPerTask()));
        // start is called only when RUNNING is set, so saving never starts the service when it is
        // off.
        if (GuardService.RUNNING) GuardService.start(this);
        // A quiet save skips the confirmation toast.
        if (!quiet) toast("已保存");
    }
}
