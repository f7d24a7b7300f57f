/*
 * A settings screen for stricter reminder thresholds during class time: an on/off switch, three
 * minute thresholds, a minimum reminder level, manual strict time ranges and apps allowed during
 * class, each prefilled from prefs. The minimum level is kept in the minLevel field rather than in
 * a widget, and paintMin rebuilds its buttons to show it. save reads every input back, forces L1 ≤
 * L2 ≤ L3, keeps only well-formed time lines, writes all of it to prefs, puts the cleaned values
 * back into the fields and restarts GuardService if it reports running. paintStatus shows the
 * current strict state after create, on resume and after each save.
 */
package com.quarevo.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 上课加严设置页：按课表判断的更严阈值、最低提醒级别、手动严格时段和课上放行的 App。
 */
public class StrictActivity extends SetPage {
    private EditText eL1, eL2, eL3, eManual, eExempt;
    private CheckBox cOn;
    private TextView status;
    private LinearLayout minRow;
    /**
     * Level 1 to 3 picked with the buttons; taps only change this field, and it reaches prefs in
     * save.
     */
    private int minLevel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        topBar("上课时加严", "读课表自动判断：上课时段用下面这套更严的阈值；午休、晚上自动回到「提醒规则」里的默认值。");

        // Loaded before paintMin runs at the end of onCreate, so the stored level is the one
        // highlighted.
        minLevel = prefs.strictMin();

        root.addView(ui.sectionTitle("开关"), ui.lp(-1, -2));
        LinearLayout switchCard = ui.card();
        root.addView(switchCard, ui.lpCard());
        cOn = ui.check("上课时段自动加严（按课表判断，含当天临时调课）", prefs.strictOn());
        switchCard.addView(cOn);
        status = ui.tv("", 13, ui.primaryText());
        switchCard.addView(status, ui.lpTop(-1, -2, 10));
        switchCard.addView(ui.hint("下面写的「手动严格时段」也算严格 —— 自习、图书馆这种课表上没写的时段可以手动加。"),
                ui.lpTop(-1, -2, 6));

        root.addView(ui.sectionTitle("上课时的阈值（分钟）"), ui.lpTop(-1, -2, 22));
        LinearLayout levelCard = ui.card();
        root.addView(levelCard, ui.lpCard());
        LinearLayout row = ui.row();
        eL1 = mini(row, "L1 觉察", String.valueOf(prefs.strictL1()), 15);
        eL2 = mini(row, "L2 警示", String.valueOf(prefs.strictL2()), 15);
        eL3 = mini(row, "L3 干预", String.valueOf(prefs.strictL3()), 15);
        levelCard.addView(row);
        levelCard.addView(ui.hint("默认 3 / 5 / 10 分钟。上课一拿起手机就想刷的话，填得越小越拦得住。严格时段里不再叠深夜减半 —— 就用这一套。"),
                ui.lpTop(-1, -2, 12));

        root.addView(ui.sectionTitle("至少按第几级提醒"), ui.lpTop(-1, -2, 22));
        LinearLayout minCard = ui.card();
        root.addView(minCard, ui.lpCard());
        minRow = ui.row();
        minCard.addView(minRow);
        minCard.addView(ui.hint("L1 只提示一下、L2 弹窗、L3 强制打断（点「回桌面」才消失）。上课建议至少 L2。"),
                ui.lpTop(-1, -2, 10));

        root.addView(ui.sectionTitle("手动严格时段（可选）"), ui.lpTop(-1, -2, 22));
        LinearLayout manualCard = ui.card();
        root.addView(manualCard, ui.lpCard());
        eManual = ui.field(prefs.strictManual(), 0);
        eManual.setMinLines(2);
        manualCard.addView(eManual);
        manualCard.addView(ui.hint("每行一段，写成 09:50-11:30；叠在课表之上。留空 = 只按课表。"),
                ui.lpTop(-1, -2, 8));

        root.addView(ui.sectionTitle("课上也放行的 App（可选）"), ui.lpTop(-1, -2, 22));
        LinearLayout exemptCard = ui.card();
        root.addView(exemptCard, ui.lpCard());
        eExempt = ui.field(prefs.strictExempt(), 0);
        eExempt.setMinLines(2);
        exemptCard.addView(eExempt);
        exemptCard.addView(ui.hint("每行一个包名。这些 App 只在上课严格时放行（比如上课要用的网课 / 学习通）；想永久不拦，请加在「盯哪些 App」的豁免名单里。"),
                ui.lpTop(-1, -2, 8));

        saveBar();
        done();
        // Both paint calls come last because they need minRow and status to exist.
        paintMin();
        paintStatus();
    }

    private void paintMin() {
        minRow.removeAllViews();
        String[] lv = {"1 只提示", "2 弹窗", "3 强制打断"};
        for (int i = 0; i < 3; i++) {
            final int v = i + 1;
            // The button matching minLevel gets the primary style and the others plain; the click
            // handler is attached below because null is passed here.
            Button b = v == minLevel ? ui.primary(lv[i], null) : ui.plain(lv[i], null);
            b.setOnClickListener(new View.OnClickListener() {
                // Each tap clears and recreates all three buttons, so exactly one is highlighted
                // afterwards.
                @Override public void onClick(View x) { minLevel = v; paintMin(); }
            });
            // Zero width with weight 1 splits the row equally; the 8dp left margin puts gaps
            // between buttons but not before the first.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            if (i > 0) lp.leftMargin = ui.dp(8);
            minRow.addView(b, lp);
        }
    }

    private void paintStatus() {
        // Returns early if called before the status view has been built.
        if (status == null) return;
        String s = GuardService.strictLabel(prefs);
        status.setText("现在：" + s + "　·　" + GuardService.nightLabel(prefs));
        // Strict state is read from the label text itself, so the warning color depends on these
        // two prefixes staying in the GuardService wording.
        boolean strictNow = s.startsWith("上课中") || s.startsWith("手动");
        status.setTextColor(strictNow ? ui.warn() : ui.sub());
    }

    /**
     * Refreshed on return because the current class or time window may have changed while the page
     * was hidden.
     */
    @Override protected void onResume() { super.onResume(); paintStatus(); }

    @Override protected void save(boolean quiet) {
        // Each read passes the currently stored threshold as parseInt's second argument.
        int l1 = parseInt(eL1.getText().toString(), prefs.strictL1());
        int l2 = parseInt(eL2.getText().toString(), prefs.strictL2());
        int l3 = parseInt(eL3.getText().toString(), prefs.strictL3());
        // Raises later levels rather than lowering earlier ones: 8/5/4 becomes 8/8/8, and 3/10/5
        // becomes 3/10/10.
        if (l1 > l2) l2 = l1;
        if (l2 > l3) l3 = l2;
        prefs.setStrictLevels(l1, l2, l3);
        prefs.setStrictOn(cOn.isChecked());
        prefs.setStrictMin(minLevel);
        prefs.setStrictExempt(eExempt.getText().toString());

        // 只保留合法行，坏行过滤掉不毒化列表
        StringBuilder sb = new StringBuilder();
        // Each line is trimmed and has its spaces removed, so " 9:50 - 11:30 " becomes
        // "9:50-11:30" and then passes the pattern of one or two hour digits and two minute digits
        // on each side.
        String[] rows = eManual.getText().toString().split("\n");
        for (int i = 0; i < rows.length; i++) {
            String x = rows[i].trim().replace(" ", "");
            if (x.length() == 0) continue;
            if (!x.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
                // quiet only suppresses the toast; a bad line is dropped either way.
                if (!quiet) toast("这行时段格式不对，已忽略：" + rows[i].trim());
                continue;
            }
            sb.append(x).append("\n");
        }
        // trim drops the trailing newline; an empty result stores an empty string, meaning the
        // schedule alone decides.
        prefs.setStrictManual(sb.toString().trim());

        // Writing the normalized values back lets the user see clamped thresholds and the filtered
        // time list.
        eL1.setText(String.valueOf(l1));
        eL2.setText(String.valueOf(l2));
        eL3.setText(String.valueOf(l3));
        eManual.setText(prefs.strictManual());
        // Restarts the service only when it is already running, so the new settings take effect
        // without starting it.
        if (GuardService.RUNNING) GuardService.start(this);
        paintStatus();
        if (!quiet) toast("已保存");
    }
}
