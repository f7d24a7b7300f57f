/*
 * Settings screen for reminder thresholds: three minute levels, a night-time toggle and a night
 * time range. onCreate fills the fields from prefs, and save reads them back, normalizes them,
 * stores them and writes the stored values back into the fields.
 */
package com.quarevo.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

// 提醒阈值：三档分钟 + 开关 + 深夜时段。
public class RemindActivity extends SetPage {

    /**
     * Assigned in onCreate and read in save, so save depends on onCreate having built the views.
     */
    private EditText eL1, eL2, eL3, eNight;
    private CheckBox cNight;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        topBar("提醒规则", "连续刷同一个 App 超过下面的分钟数就提醒；当天累计到 3 倍也会提醒。");

        root.addView(ui.sectionTitle("阈值（分钟）"), ui.lp(-1, -2));
        LinearLayout card1 = ui.card();
        root.addView(card1, ui.lpCard());
        LinearLayout row = ui.row();
        eL1 = mini(row, "L1 觉察", String.valueOf(prefs.l1()), 15f);
        eL2 = mini(row, "L2 警示", String.valueOf(prefs.l2()), 15f);
        eL3 = mini(row, "L3 干预", String.valueOf(prefs.l3()), 15f);
        card1.addView(row);
        card1.addView(ui.hint("从轻到重：L1 只是点你一下，L2 弹窗，L3 强制打断。填反了会自动排好（L1 ≤ L2 ≤ L3）。"), ui.lpTop(-1, -2, 12));

        root.addView(ui.sectionTitle("深夜"), ui.lpTop(-1, -2, 22));
        LinearLayout card2 = ui.card();
        root.addView(card2, ui.lpCard());
        cNight = ui.check("深夜时段阈值减半，且至少按 L2 提醒", prefs.nightOn());
        card2.addView(cNight);
        LinearLayout r2 = ui.row();
        r2.setPadding(0, ui.dp(12), 0, 0);
        r2.addView(ui.hint("深夜时段"));
        eNight = ui.field(prefs.nightRange(), 0);
        eNight.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nf = ui.lp(ui.dp(150), -2);
        nf.leftMargin = ui.dp(10);
        r2.addView(eNight, nf);
        card2.addView(r2);
        card2.addView(ui.hint("跨午夜直接写「23:30-06:00」就行（开始比结束晚 = 跨过零点）；注意：上课 / 手动严格时段里不再叠加这里的减半（严格时段本来就压得更低）。填「23:30-23:30」等于关掉这一段。"), ui.lpTop(-1, -2, 8));

        saveBar();
        done();
    }

    @Override
    protected void save(boolean silent) {
        int v1 = parseInt(eL1.getText().toString(), prefs.l1());
        int v2 = parseInt(eL2.getText().toString(), prefs.l2());
        int v3 = parseInt(eL3.getText().toString(), prefs.l3());
        // The levels are only ever raised, never lowered: entering 30, 10, 20 gives v2 = 30 and
        // then v3 = 30, so L1 ≤ L2 ≤ L3 is stored.
        if (v1 > v2) v2 = v1;
        if (v2 > v3) v3 = v2;
        prefs.setLevels(v1, v2, v3);

        prefs.setNightOn(cNight.isChecked());
        // Spaces are removed first so "23:30 - 06:00" still matches the pattern, which wants one
        // or two hour digits and two minute digits on each side.
        String range = eNight.getText().toString().trim().replace(" ", "");
        if (range.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
            prefs.setNightRange(range);
        } else if (!silent) {
            toast("深夜时段要写成 23:30-06:00 这样（跨午夜也这么写）");
        }
        // Resetting from prefs replaces rejected range text with the stored range.
        eNight.setText(prefs.nightRange());
        eL1.setText(String.valueOf(v1));
        eL2.setText(String.valueOf(v2));
        eL3.setText(String.valueOf(v3));

        if (GuardService.RUNNING) GuardService.start(this);   // 服务运行中则重新启动，让新设置生效
        if (!silent) toast("已保存");
    }
}
