/*
 * Lets the user write free-text records with an optional HH:MM time span and browse saved records
 * one day at a time. The `date` field is the shared state: step moves it, addNote resets it to
 * today, and render rebuilds the day card for whatever it holds. Each write path (add, save,
 * delete) ends with render, so the list is re-read from Notes after every change. Rows without a
 * "dev" key get a ripple and a click that calls edit. edit loads the record and opens a dialog
 * whose buttons lead to saveOne or Notes.remove.
 */
package com.quarevo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「我记的」—— 你自己随手记的一条条记录。
 * 上面一张输入卡，下面一卡一天，可前后翻天。
 * 点本机记的那条开编辑框（改 / 删）；带 dev 的（别的设备记的）只读。
 */
public class NotesActivity extends SetPage {

    /**
     * Day being viewed, in the string form Notes.today() and Notes.ymd produce; step keeps it from
     * moving past today.
     */
    private String date = Notes.today();          // 正在看第几天的「我记的」

    private EditText eText, eFrom, eTo;
    private TextView dateLabel, countLabel;
    private LinearLayout listBox;

    /**
     * Builds the entry card first, then the day card; render runs last because it writes into
     * dateLabel, countLabel and listBox, which must already exist.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        topBar("我记的", "你自己写的一条条记录 —— 和「情况记录」自动采样不是一回事，这里全是你自己写的。");

        // —— 写一条 ——
        root.addView(ui.sectionTitle("写一条"), ui.lp(-1, -2));
        LinearLayout entry = ui.card();
        root.addView(entry, ui.lpCard());

        eText = ui.field("", 0);
        eText.setHint("今天做了什么 / 感觉怎么样 / 卡在哪，随便写");
        eText.setMinLines(2);
        entry.addView(eText);

        LinearLayout timeRow = ui.row();
        timeRow.setPadding(0, ui.dp(10), 0, 0);
        timeRow.addView(ui.hint("时段"));
        eFrom = ui.field("", 0); eFrom.setHint("HH:MM"); eFrom.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpT = ui.lp(ui.dp(72), -2); lpT.leftMargin = ui.dp(8); lpT.rightMargin = ui.dp(6);
        timeRow.addView(eFrom, lpT);
        timeRow.addView(ui.hint("–"));
        eTo = ui.field("", 0); eTo.setHint("HH:MM"); eTo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpT2 = ui.lp(ui.dp(72), -2); lpT2.leftMargin = ui.dp(6);
        timeRow.addView(eTo, lpT2);
        timeRow.addView(ui.hint("　（不填也行）"));
        entry.addView(timeRow, ui.lpTop(-1, -2, 10));
        entry.addView(ui.hint("「时段」是这条记录对应哪一段时间，例如 09:30–10:10；只记当下就不用填。"), ui.lpTop(-1, -2, 8));

        entry.addView(ui.primary("记下这条", new OnClickListener() { public void onClick(View v) { addNote(); } }),
                ui.lpTop(-1, ui.dp(48), 12));

        // —— 一卡一天 ——
        root.addView(ui.sectionTitle("我的记录"), ui.lpTop(-1, -2, 22));
        LinearLayout listCard = ui.card();
        root.addView(listCard, ui.lpCard());

        LinearLayout nav = ui.row();
        nav.addView(ui.tiny("‹ 前一天", new OnClickListener() { public void onClick(View v) { step(-1); } }),
                ui.lp(-2, ui.dp(44)));
        dateLabel = ui.tv("", 13, ui.ink());
        dateLabel.setGravity(Gravity.CENTER); dateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lpD = new LinearLayout.LayoutParams(0, -2, 1);
        lpD.leftMargin = ui.dp(8); lpD.rightMargin = ui.dp(8);
        nav.addView(dateLabel, lpD);
        nav.addView(ui.tiny("后一天 ›", new OnClickListener() { public void onClick(View v) { step(1); } }),
                ui.lp(-2, ui.dp(44)));
        listCard.addView(nav);

        countLabel = ui.tv("", 13, ui.sub());
        listCard.addView(countLabel, ui.lpTop(-1, -2, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(listBox, ui.lpTop(-1, -2, 6));
        done();
        render();
    }

    private void step(int days) {
        // Days are added on the calendar, so a 23- or 25-hour day is stepped whole.
        long ms = Notes.dayStart(Timeline.shift(date, days));
        // Compares day-start times, so on today a step of +1 yields tomorrow's start, which is
        // greater than today's, and `date` is left unchanged.
        if (ms > Notes.dayStart(Notes.today())) return;          // 还没到的天，不看
        date = Notes.ymd(ms);
        render();
    }

    /** 追加一条；时段两个都填且认得出才记上，否则只记正文。 */
    private void addNote() {
        String text = eText.getText().toString().trim();
        if (text.length() == 0) { toast("先写点什么再记"); return; }
        String day = Notes.today();                    // 写的是今天
        String f = eFrom.getText().toString().trim(), t = eTo.getText().toString().trim();
        long from = 0, to = 0; String extra = "";
        // With both fields filled, each is parsed against today; if either gives a non-positive
        // time, both are reset to 0 so a half span is never stored.
        if (f.length() > 0 && t.length() > 0) {
            from = Notes.at(day, f); to = Notes.at(day, t);
            if (from <= 0 || to <= 0) { from = 0; to = 0; extra = "（时段没认出来，先只记正文）"; }
        } else if (f.length() > 0 || t.length() > 0) {
            extra = "（时段要两个都填，先只记正文）";
        }
        // A from and to of 0 is what this method passes when there is no usable span.
        JSONObject r = Notes.add(this, text, from, to);
        // Counts as failure if the result is null, lacks a positive "t", or has "ok" set to false;
        // a missing "ok" counts as success here, unlike ok().
        if (r == null || r.optLong("t", 0) <= 0 || !r.optBoolean("ok", true)) {
            String reason = err(r);
            toast("没记上：" + (reason.length() > 0 ? reason : "没写进文件"));
            // The input fields are left filled, so the user can retry without retyping.
            render();
            return;
        }
        eText.setText(""); eFrom.setText(""); eTo.setText("");
        date = day;                                    // 看回刚写的那天
        toast("已记下" + extra);
        render();
    }

    private void render() {
        dateLabel.setText(Notes.today().equals(date) ? "今天" : date);
        // The count comes from Notes.count, a separate call from the list fetched below.
        countLabel.setText((Notes.today().equals(date) ? "今天" : date) + " " + Notes.count(this, date) + " 条");
        // Rows are rebuilt from scratch on every call, so repeated renders never duplicate
        // entries.
        listBox.removeAllViews();
        JSONArray all = Notes.list(this, date, 0);
        // An empty day shows the waving cat and a hint instead of rows, then returns before the
        // edit hint is added.
        if (all.length() == 0) {
            ImageView nc = new ImageView(this);
            nc.setImageResource(R.drawable.pose_wave);
            nc.setScaleType(ImageView.ScaleType.FIT_CENTER);
            nc.setContentDescription("这天还没写记录时的招手小猫");
            LinearLayout.LayoutParams lpN = ui.lp(ui.dp(130), ui.dp(130));
            lpN.gravity = Gravity.CENTER_HORIZONTAL; lpN.topMargin = ui.dp(6);
            listBox.addView(nc, lpN);
            TextView em = ui.hint("这天还没写。上面写一条，就会出现在这里。");
            em.setGravity(Gravity.CENTER_HORIZONTAL);
            listBox.addView(em, ui.lpTop(-1, -2, 8));
            return;
        }
        // 只有本机记的那些能改；别的设备记的（带 dev）只看
        listBox.addView(ui.hint("点本机记的那条能改内容 / 改时段 / 删掉；别的设备记的在这里只看。"), ui.lpTop(-1, -2, 6));
        // Walks the array from its last element to its first, so rows appear in reverse of the
        // stored order.
        for (int i = all.length() - 1; i >= 0; i--) {
            final JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            final long t = o.optLong("t", 0);
            // Records without a positive "t" are skipped because "t" is the key edit and
            // Notes.remove use to find a record.
            if (t <= 0) continue;
            // Puts a divider above each row except the one built from the array's last element.
            if (i < all.length() - 1) listBox.addView(ui.divider(), ui.lpTop(-1, ui.dp(1), 6));
            // Only records with no "dev" key are treated as written on this device and made
            // editable.
            boolean mine = !o.has("dev");
            LinearLayout line = ui.row();
            line.setMinimumHeight(ui.dp(44));
            line.setPadding(0, ui.dp(8), 0, ui.dp(8));
            // The ripple uses the primary colour at alpha 31 (out of 255) and is set only on
            // clickable rows.
            if (mine) line.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Ui.withAlpha(ui.primary(), 31)), null, null));
            TextView when = ui.tv(o.optString("hhmm", ""), 12, ui.sub());
            when.setTypeface(Typeface.MONOSPACE);
            line.addView(when, ui.lp(ui.dp(46), -2));
            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.addView(ui.tv(o.optString("text", ""), 15, ui.ink()));
            String span = spanOf(o);
            if (span.length() > 0) mid.addView(ui.tv(span, 12, ui.sub()), ui.lpTop(-1, -2, 3));
            LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(0, -2, 1); lpM.leftMargin = ui.dp(10);
            line.addView(mid, lpM);
            if (mine) {
                line.addView(ui.tv("改 ›", 12, ui.primaryText()), ui.lp(-2, -2));
                line.setOnClickListener(new OnClickListener() { public void onClick(View x) { edit(t); } });
            } else {
                line.addView(ui.tv(o.optString("dev", "别的设备"), 12, ui.sub()), ui.lp(-2, -2));
            }
            listBox.addView(line);
        }
    }

    /** 改一条 / 删一条 —— 只改本机记的。 */
    private void edit(final long t) {
        // The day is captured now, so saving or deleting after a later step still targets the day
        // the record came from.
        final String day = date;                       // 记录就在看着的这一天
        JSONObject o = Notes.get(this, day, t);
        if (o == null) {                               // 没取到就从这一天的列表里找
            // Fallback when Notes.get finds nothing: scans the day's list for a matching "t" and
            // uses the first hit.
            JSONArray all = Notes.list(this, day, 0);
            for (int i = 0; i < all.length(); i++) {
                JSONObject it = all.optJSONObject(i);
                if (it != null && it.optLong("t", 0) == t) { o = it; break; }
            }
        }
        if (o == null) { toast("这条已经不在了"); render(); return; }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0);

        // Shows the original time, plus a marker when the record carries a positive "edited"
        // value.
        box.addView(ui.hint("写下时间 " + o.optString("hhmm", "")
                + (o.optLong("edited", 0) > 0 ? "　·　改过" : "")));
        final EditText etText = ui.field(o.optString("text", ""), 0);
        etText.setHint("这条记了什么"); etText.setMinLines(2);
        box.addView(etText, ui.lpTop(-1, -2, 12));

        LinearLayout row = ui.row();
        row.addView(ui.hint("时段"));
        // Stored spans may be millisecond strings; hhmm turns those back into HH:MM for editing.
        final EditText etFrom = ui.field(hhmm(o.optString("from", "")), 0);
        etFrom.setHint("HH:MM"); etFrom.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpT = ui.lp(ui.dp(72), -2); lpT.leftMargin = ui.dp(8); lpT.rightMargin = ui.dp(6);
        row.addView(etFrom, lpT);
        row.addView(ui.hint("–"));
        final EditText etTo = ui.field(hhmm(o.optString("to", "")), 0);
        etTo.setHint("HH:MM"); etTo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpT2 = ui.lp(ui.dp(72), -2); lpT2.leftMargin = ui.dp(6);
        row.addView(etTo, lpT2);
        row.addView(ui.hint("　（两个都填才生效）"));
        box.addView(row, ui.lpTop(-1, -2, 12));

        // Save calls saveOne, Delete removes the record by day and t, and Cancel just closes the
        // dialog; both Save and Delete re-render afterwards.
        new AlertDialog.Builder(this)
            .setTitle((Notes.today().equals(day) ? "今天" : day) + " " + o.optString("hhmm", "")
                    + "　我记的")
            .setView(box)
            .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { saveOne(day, t, etText, etFrom, etTo); }
            })
            .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    JSONObject r = Notes.remove(NotesActivity.this, day, t);
                    toast(ok(r) ? "已删除" : "没删掉：" + err(r));
                    render();
                }})
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * The span is passed to Notes.update as the raw text the user typed; null is passed whenever
     * the span is unusable or both fields are blank.
     */
    private void saveOne(String day, long t, EditText etText, EditText etFrom, EditText etTo) {
        String text = etText.getText().toString().trim();
        if (text.length() == 0) { toast("正文不能空着，想删就点「删除」"); return; }
        String fromText = etFrom.getText().toString().trim(), toText = etTo.getText().toString().trim();
        String from = fromText, to = toText; String extra = "";
        if (fromText.length() > 0 && toText.length() > 0) {
            from = fromText; to = toText;
            // Notes.at is used here only to validate; the parsed times are discarded and the HH:MM
            // strings are sent on.
            if (Notes.at(day, from) <= 0 || Notes.at(day, to) <= 0) {
                from = null; to = null; extra = "（时段要写成 HH:MM，这次只改了正文）";
            }
        } else if (fromText.length() > 0 || toText.length() > 0) {
            from = null; to = null; extra = "（时段要两个都填，这次只改了正文）";
        } else { from = null; to = null; }
        JSONObject r = Notes.update(this, day, t, text, from, to);
        toast(ok(r) ? "已保存" + extra : "没改成：" + err(r));
        render();
    }

    /**
     * Requires an explicit ok=true, so a null result or one with no "ok" key counts as failure.
     */
    private static boolean ok(JSONObject r) { return r != null && r.optBoolean("ok", false); }
    /**
     * Returns an empty string when a non-null result has no "error" field, so callers' messages
     * may end with just the prefix.
     */
    private static String err(JSONObject r) { return r == null ? "没有返回结果" : r.optString("error", ""); }

    /** 记录的时段：from/to 都有时显示成「时段 HH:MM–HH:MM」，否则空。 */
    private static String spanOf(JSONObject o) {
        String from = hhmm(o.optString("from", "")), to = hhmm(o.optString("to", ""));
        // Both ends must be present; a record with only from or only to shows no span line.
        if (from.length() == 0 || to.length() == 0) return "";
        return "时段 " + from + "–" + to;
    }

    /** 时段文本只显示 HH:MM：全是数字（6 位以上）时当作毫秒时间戳来格式化。 */
    private static String hhmm(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() == 0) return "";
        // A string of six or more digits is parsed as epoch milliseconds and formatted in the
        // device's default time zone, while "09:30" contains a colon and passes through unchanged.
        if (s.matches("[0-9]{6,}"))      // 毫秒时间戳 → HH:mm
            try { return new SimpleDateFormat("HH:mm", Locale.US)
                    .format(new Date(Long.parseLong(s))); }
            catch (Throwable th) { return s; }
        return s;                         // 已经是 HH:MM 或手写的任何样子，原样收下
    }

    /**
     * Re-reads the day on return to the screen; the ui check skips the refresh if the page's
     * helpers are not set up yet.
     */
    @Override protected void onResume() { super.onResume(); if (ui != null) render(); }
}
