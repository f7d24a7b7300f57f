package com.quarevo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「待办」—— 自己的待办（Todos 存的那些）。
 * 上面一张输入卡（可带期限），下面没做完的、做完的两卡；勾一下就完成 / 取消完成。
 * 本机加的能改能删；带 dev 的（别的设备加的）只看。
 */
public class TodoActivity extends SetPage {

    /**
     * Kept as fields so addTodo can read and then clear them.
     */
    private EditText eText, eDue;
    /**
     * Both are emptied and refilled on every render.
     */
    private LinearLayout openBox, doneBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        topBar("待办", "要做的事记在这里，可以带个期限；做完勾掉就行。");

        // —— 加一条 ——
        LinearLayout entry = ui.card();
        root.addView(entry, ui.lpCard());
        eText = ui.field("", 0);
        eText.setHint("要做什么");
        entry.addView(eText);
        LinearLayout dueRow = ui.row();
        dueRow.setGravity(Gravity.CENTER_VERTICAL);
        dueRow.addView(ui.hint("期限"));
        eDue = ui.field("", 0);
        eDue.setHint("yyyy-MM-dd 或 M-D，不填也行");
        // Width 0 with weight 1 makes the due field take whatever row width the label leaves.
        LinearLayout.LayoutParams lpD = new LinearLayout.LayoutParams(0, -2, 1); lpD.leftMargin = ui.dp(8);
        dueRow.addView(eDue, lpD);
        entry.addView(dueRow, ui.lpTop(-1, -2, 10));
        entry.addView(ui.primary("加上这条", new OnClickListener() { public void onClick(View v) { addTodo(); } }),
                ui.lpTop(-1, ui.dp(48), 12));

        // —— 没做完 / 做完了 ——
        root.addView(ui.sectionTitle("没做完"), ui.lpTop(-1, -2, 22));
        openBox = ui.card();
        root.addView(openBox, ui.lpCard());
        root.addView(ui.sectionTitle("做完了"), ui.lpTop(-1, -2, 22));
        doneBox = ui.card();
        root.addView(doneBox, ui.lpCard());
        done();
    }

    private void addTodo() {
        JSONObject r = Todos.add(this, eText.getText().toString(), eDue.getText().toString());
        // 没加上就留着输入，改改再加
        if (!ok(r)) { toast("没加上：" + err(r)); return; }
        // Cleared only after a successful add, so a rejected entry can be corrected.
        eText.setText(""); eDue.setText("");
        toast("已加上");
        render();
    }

    private void render() {
        // Clearing both cards first keeps rows from piling up across repeated renders.
        openBox.removeAllViews(); doneBox.removeAllViews();
        // Fetched once, so every row compares against the same date string.
        String today = Todos.today();
        JSONArray open = Todos.list(this, false);
        // The cat image and hint appear only when there are no open items; the loop below then
        // adds nothing.
        if (open.length() == 0) {
            ImageView nc = new ImageView(this);
            nc.setImageResource(Art.POSE_TODO);
            nc.setScaleType(ImageView.ScaleType.FIT_CENTER);
            nc.setContentDescription("没有待办时的小猫");
            LinearLayout.LayoutParams lpN = ui.lp(ui.dp(130), ui.dp(130));
            lpN.gravity = Gravity.CENTER_HORIZONTAL;
            openBox.addView(nc, lpN);
            TextView em = ui.hint("眼下没有要做的事。上面写一条，就会出现在这里。");
            em.setGravity(Gravity.CENTER_HORIZONTAL);
            openBox.addView(em, ui.lpTop(-1, -2, 8));
        }
        for (int i = 0; i < open.length(); i++) addRow(openBox, open.optJSONObject(i), today);
        // Done rows come from the full list filtered on the done flag.
        JSONArray all = Todos.list(this, true);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && o.optBoolean("done", false)) addRow(doneBox, o, today);
        }
        // A placeholder hint appears only when the filter added no rows.
        if (doneBox.getChildCount() == 0) doneBox.addView(ui.hint("勾掉的待办会挪到这里。"));
    }

    /** 一行：勾选框（正文）+ 期限标记 +「改」；别的设备的只显示设备名。 */
    private void addRow(LinearLayout box, JSONObject o, String today) {
        // Null entries from optJSONObject are skipped silently.
        if (o == null) return;
        // t is the key passed to tick and edit; it is 0 when missing.
        final long t = o.optLong("t", 0);
        // Any dev key, even an empty one, makes the row read-only.
        final boolean mine = !o.has("dev");
        boolean isDone = o.optBoolean("done", false);
        // A divider goes before every row except the first in a card.
        if (box.getChildCount() > 0) box.addView(ui.divider(), ui.lpTop(-1, ui.dp(1), 4));
        LinearLayout line = ui.row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        final CheckBox cb = ui.check(o.optString("text", ""), isDone);
        if (isDone) cb.setTextColor(ui.sub());
        cb.setEnabled(mine);
        // The click fires after the box toggles, so isChecked already holds the new state.
        cb.setOnClickListener(new OnClickListener() { public void onClick(View v) { tick(t, cb.isChecked()); } });
        line.addView(cb, new LinearLayout.LayoutParams(0, -2, 1));
        // 期限：逾期用警示色，今天到期用主色（同今天页的待办条）
        String dd = Todos.normDue(o.optString("due", ""));
        if (!isDone && dd != null && dd.length() > 0) {
            // A lexical comparison orders the dates correctly only when both strings share one
            // fixed-width date format.
            int c = dd.compareTo(today);
            // A negative result means overdue and uses the warning colour, zero means due today
            // and uses the primary colour, and positive shows the plain date.
            TextView d = ui.tv(c < 0 ? "已逾期 " + dd : (c == 0 ? "今天到期" : "期限 " + dd), 12,
                    c < 0 ? ui.warn() : (c == 0 ? ui.primaryText() : ui.sub()));
            line.addView(d, ui.lp(-2, -2));
        }
        if (mine) {
            Button b = ui.tiny("改", new OnClickListener() { public void onClick(View v) { edit(t); } });
            LinearLayout.LayoutParams lpB = ui.lp(-2, ui.dp(40)); lpB.leftMargin = ui.dp(8);
            line.addView(b, lpB);
        } else {
            TextView dv = ui.tv(o.optString("dev", "别的设备"), 12, ui.sub());
            LinearLayout.LayoutParams lpV = ui.lp(-2, -2); lpV.leftMargin = ui.dp(8);
            line.addView(dv, lpV);
        }
        box.addView(line);
    }

    private void tick(long t, boolean done) {
        // Ticking passes only the done flag with text and due as null; the edit dialog does the
        // reverse.
        JSONObject r = Todos.update(this, t, null, null, done);
        if (!ok(r)) toast("没改成：" + err(r));
        render();
    }

    /** 改一条 / 删一条 —— 只改本机加的。 */
    private void edit(final long t) {
        JSONObject o = Todos.get(this, t);
        // If the entry has vanished since the row was drawn, the screen is redrawn to drop it.
        if (o == null) { toast("这条已经不在了"); render(); return; }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0);
        final EditText et = ui.field(o.optString("text", ""), 0);
        et.setHint("要做什么");
        box.addView(et);
        final EditText ed = ui.field(o.optString("due", ""), 0);
        ed.setHint("期限 yyyy-MM-dd，空着就是不设");
        box.addView(ed, ui.lpTop(-1, -2, 12));

        new AlertDialog.Builder(this)
            .setTitle("改待办")
            .setView(box)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String text = et.getText().toString().trim();
                    // The positive button dismisses the dialog even on this early return, so an
                    // emptied entry has to be reopened.
                    if (text.length() == 0) { toast("内容不能空着，想删就点「删除」"); return; }
                    JSONObject r = Todos.update(TodoActivity.this, t, text, ed.getText().toString(), null);
                    toast(ok(r) ? "已保存" : "没改成：" + err(r));
                    render();
                }})
            .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    JSONObject r = Todos.remove(TodoActivity.this, t);
                    toast(ok(r) ? "已删除" : "没删掉：" + err(r));
                    render();
                }})
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * A missing result, or one without ok set to true, counts as failure.
     */
    private static boolean ok(JSONObject r) { return r != null && r.optBoolean("ok", false); }
    /**
     * With no error key this gives "", and the toast shows only its prefix.
     */
    private static String err(JSONObject r) { return r == null ? "没有返回结果" : r.optString("error", ""); }

    /**
     * The ui check skips rendering before onCreate has built the views. Otherwise the lists are
     * reloaded each time the page comes back.
     */
    @Override protected void onResume() { super.onResume(); if (ui != null) render(); }
}
