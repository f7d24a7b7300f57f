/*
 * Shows and edits the moment log for one day, and stores the settings that decide when moments are
 * recorded automatically. onCreate builds three cards once: a quick-note box, the auto-record
 * settings, and a day list with previous/next navigation. After any change of day, tab or record,
 * render wipes listBox and redraws it from Moments. It draws either the raw entry stream or,
 * through renderReview, the plan-versus-actual blocks from Moments.review. Tapping a row opens one
 * of two edit dialogs, which write through Moments.update, add or remove and then call render
 * again.
 */
package com.quarevo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 具体情况记录：和「时间计划」里排的段落对着看。
 * 自动记录有三种：定时问一次、回到桌面时、在分心 App 里停留；也可随时手动补一条。
 * AI 能经 MCP 的 moments 读同一份记录。
 */
public class MomentActivity extends SetPage {

    /**
     * Auto-record controls; they are filled from prefs only once, in onCreate, and written back
     * only in save.
     */
    private CheckBox cOn, cAsk, cHome, cRisk;
    private EditText eEvery, eGap, eNote;
    /**
     * The day being shown, in the string form Moments.today and Moments.ymd produce; every list,
     * review, update and remove call is keyed by it, and step is the only code that moves it.
     */
    private String date = Moments.today();
    private LinearLayout listBox;
    private TextView dateLabel;
    /**
     * Selects what render draws: true for the per-block review, false for the raw stream; it
     * starts on review and only the two tab buttons flip it.
     */
    private boolean reviewMode = true;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        topBar("具体情况记录",
                "每隔一阵、以及每次回到桌面时，自动记一条「那会儿在干什么」——带上当时计划里该做什么。"
                        + "AI 也能读（MCP 的 moments 工具），复盘时不用靠回忆。");

        // 简记
        root.addView(ui.sectionTitle("记一笔"), ui.lp(-1, -2));
        LinearLayout note = ui.card();
        root.addView(note, ui.lpCard());
        eNote = ui.field("", 0);
        eNote.setHint("一句话：在干嘛 / 为什么 / 卡在哪（可留空，留空就只记当时的环境）");
        note.addView(eNote);
        // An empty note is still recorded, so the entry then carries only what Moments captures by
        // itself; render is called so the list reflects the new entry.
        note.addView(ui.primary("记下现在", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Moments.add(MomentActivity.this, "manual", eNote.getText().toString());
                eNote.setText("");
                toast("已记一条");
                render();
            }
        }), ui.lpTop(-1, ui.dp(48), 10));

        // 自动记录
        root.addView(ui.sectionTitle("什么时候自动记"), ui.lpTop(-1, -2, 22));
        LinearLayout card = ui.card();
        root.addView(card, ui.lpCard());

        cOn = ui.check("开启自动记录", prefs.momentOn());
        card.addView(cOn);
        cAsk = ui.check("到点弹窗问我「这段时间在做什么」", prefs.momentAsk());
        card.addView(cAsk, ui.lpTop(-1, -2, 10));
        cHome = ui.check("每次回到桌面时记一条", prefs.momentHome());
        card.addView(cHome, ui.lpTop(-1, -2, 10));
        cRisk = ui.check("在会分心的 App 里待够 5 分钟记一条", prefs.momentRisk());
        card.addView(cRisk, ui.lpTop(-1, -2, 10));

        LinearLayout eveRow = ui.row();
        eveRow.setPadding(0, ui.dp(12), 0, 0);
        eveRow.addView(ui.hint("每隔"));
        // Prefilled with the stored minutes; the typed text reaches prefs only when save parses
        // it.
        eEvery = ui.field(String.valueOf(prefs.momentEvery()), InputType.TYPE_CLASS_NUMBER);
        eEvery.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ep = ui.lp(ui.dp(76), -2);
        ep.leftMargin = ui.dp(8);
        ep.rightMargin = ui.dp(8);
        eveRow.addView(eEvery, ep);
        eveRow.addView(ui.hint("分钟问一次（10–720）"));
        card.addView(eveRow);

        LinearLayout gapRow = ui.row();
        gapRow.setPadding(0, ui.dp(8), 0, 0);
        gapRow.addView(ui.hint("两条之间至少隔"));
        eGap = ui.field(String.valueOf(prefs.momentGap()), InputType.TYPE_CLASS_NUMBER);
        eGap.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gp = ui.lp(ui.dp(76), -2);
        gp.leftMargin = ui.dp(8);
        gp.rightMargin = ui.dp(8);
        gapRow.addView(eGap, gp);
        gapRow.addView(ui.hint("分钟（防止刷屏）"));
        card.addView(gapRow);

        card.addView(ui.hint("存本机，留 90 天。回桌面 / 分心这两种是从系统事件里回溯补记的，"
                + "守护关着也照样记；定时那条由守护每分钟检查，守护没开时由看门狗每 15 分钟兜底。"),
                ui.lpTop(-1, -2, 10));

        Button ask = ui.plain("现在弹一次问问我", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves silently first, so a checkbox the user just ticked counts in the momentOn
                // check below and in the overlay, without a toast or a list redraw.
                save(true);
                if (!prefs.momentOn()) {
                    toast("先打开上面的「开启自动记录」");
                    return;
                }
                // 重置节流，确保这次点了一定弹
                prefs.setMomentAt(0);
                prefs.setMomentSnooze(0);
                AskOverlay.ask(MomentActivity.this, "你点的");
                toast("弹出来了（如果没看到，检查「显示在其他应用上层」权限）");
            }
        });
        root.addView(ask, ui.lpTop(-1, ui.dp(46), 10));

        // 当天
        root.addView(ui.sectionTitle("记录"), ui.lpTop(-1, -2, 22));
        LinearLayout listCard = ui.card();
        root.addView(listCard, ui.lpCard());

        LinearLayout nav = ui.row();
        nav.addView(ui.tiny("‹ 前一天", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        }), ui.lp(-2, ui.dp(44)));
        // Shows 今天 or the date string; the review edit dialog reads this label back for its title,
        // so the two texts have to stay in step.
        dateLabel = ui.tv("", 13, ui.ink());
        dateLabel.setGravity(Gravity.CENTER);
        dateLabel.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the label take all space left between the two arrow
        // buttons.
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dp2.leftMargin = ui.dp(8);
        dp2.rightMargin = ui.dp(8);
        nav.addView(dateLabel, dp2);
        nav.addView(ui.tiny("后一天 ›", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        }), ui.lp(-2, ui.dp(44)));
        listCard.addView(nav);

        // 原始流水 vs 按时段（修正后）
        listCard.addView(ui.hint("点任意一条就能改内容 / 改时间段 / 删掉。"), ui.lpTop(-1, -2, 8));
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listCard.addView(listBox, ui.lpTop(-1, -2, 6));

        // render runs last because it needs dateLabel and listBox, both created above.
        saveBar();
        done();
        render();
    }

    private void step(int dir) {
        // dir is -1 or +1, added as a calendar day, so a 23- or 25-hour day is stepped whole.
        long t = Moments.dayStart(Timeline.shift(date, dir));
        // Day starts are compared rather than raw strings, so stepping forward stops at today:
        // from today, shift +1 gives tomorrow's start, which is greater, and date stays unchanged.
        // Going back has no lower bound here.
        if (t > Moments.dayStart(Moments.today())) return;
        date = Moments.ymd(t);
        render();
    }

    @Override
    protected void save(boolean silent) {
        // All six values are written on every save, even unchanged ones; each number field passes
        // the currently stored value along to parseInt as its default.
        prefs.setMomentOn(cOn.isChecked());
        prefs.setMomentAsk(cAsk.isChecked());
        prefs.setMomentHome(cHome.isChecked());
        prefs.setMomentRisk(cRisk.isChecked());
        prefs.setMomentEvery(parseInt(eEvery.getText().toString(), prefs.momentEvery()));
        prefs.setMomentGap(parseInt(eGap.getText().toString(), prefs.momentGap()));
        // 守护开着就重启一次，让新设置生效
        if (GuardService.RUNNING) GuardService.start(this);
        // Silent saves skip both the toast and the list redraw; the ask button relies on this.
        if (!silent) {
            toast("已保存");
            render();
        }
    }

    private void render() {
        String today = Moments.today();
        dateLabel.setText(today.equals(date) ? "今天" : date);
        // Everything inside listBox, the tab row included, is rebuilt on each call, so nothing
        // drawn here keeps state between renders.
        listBox.removeAllViews();

        // 顶部：按时段复盘 / 原始流水
        LinearLayout tab = ui.row();
        tab.setPadding(0, ui.dp(8), 0, 0);
        Button bR = ui.tiny("按时段（修正后）", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewMode = true;
                render();
            }
        });
        // The active tab gets primary text on a primary tint with alpha 31 of 255, and the other
        // gets sub text on the field colour; bO below uses the same pair inverted.
        bR.setTextColor(reviewMode ? ui.primaryText() : ui.sub());
        bR.setBackground(Ui.round(reviewMode ? Ui.withAlpha(ui.primary(), 31) : ui.field(), ui.dp(12)));
        LinearLayout.LayoutParams t1 = ui.lp(-2, ui.dp(44));
        t1.rightMargin = ui.dp(8);
        tab.addView(bR, t1);
        Button bO = ui.tiny("原始流水", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewMode = false;
                render();
            }
        });
        bO.setTextColor(reviewMode ? ui.sub() : ui.primaryText());
        bO.setBackground(Ui.round(reviewMode ? ui.field() : Ui.withAlpha(ui.primary(), 31), ui.dp(12)));
        tab.addView(bO, ui.lp(-2, ui.dp(44)));
        listBox.addView(tab);

        if (reviewMode) {
            renderReview();
            return;
        }

        // An empty day ends the drawing after a single hint.
        JSONArray arr = Moments.list(this, date, 60);
        if (arr.length() == 0) {
            listBox.addView(ui.hint("这天没有情况记录。它来自「这段时间在做什么」的定时弹窗，跳过就没记。"));
            return;
        }
        listBox.addView(ui.hint("这天共 " + arr.length() + " 条（原始流水）"), ui.lpTop(-1, -2, 6));
        // 最近在上
        for (int i = arr.length() - 1; i >= 0; i--) {
            final JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            // A divider goes before every row except the first one drawn, which is the last index
            // because the loop runs backwards.
            if (i < arr.length() - 1) listBox.addView(ui.divider(), ui.lpTop(-1, ui.dp(1), 6));
            // t is the entry's identity: the edit dialog finds the record again by matching this
            // value.
            final long ts = e.optLong("t", 0);

            LinearLayout row = ui.row();
            row.setPadding(0, ui.dp(8), 0, 0);
            TextView time = ui.tv(span(e), 12, ui.sub());
            time.setTypeface(Typeface.MONOSPACE);
            row.addView(time, ui.lp(ui.dp(86), -2));

            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            String head = e.optString("app_name", "");
            long dur = e.optLong("app_minutes", 0);
            if (dur > 0) head += "　已用 " + dur + " 分钟";
            if (e.optBoolean("risk", false)) head += "　⚠︎ 分心 App";
            TextView h = ui.tv(head, 15, e.optBoolean("risk", false) ? 0xFFEF6C6C : ui.ink());
            h.setTypeface(Typeface.DEFAULT_BOLD);
            col.addView(h);

            String plan = e.optString("plan", "");
            if (plan.length() > 0) {
                // A missing on_plan counts as on plan, so only an explicit false turns the plan
                // line orange and adds the arrow.
                boolean ok = e.optBoolean("on_plan", true);
                col.addView(ui.tv("计划：" + plan + "（" + e.optString("plan_range", "") + "）"
                        + (ok ? "" : "　← 这会儿不该是这个"),
                        12, ok ? ui.sub() : 0xFFE4572E), ui.lpTop(-1, -2, 3));
            }
            String note = e.optString("note", "");
            if (note.length() > 0) {
                col.addView(ui.tv("「" + note + "」", 13, ui.primaryText()), ui.lpTop(-1, -2, 3));
            }
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            String kind = e.optString("kind", "");
            // Entries the user wrote, manual and ask, get the primary-coloured chip; every other
            // kind gets the muted one.
            row.addView(ui.chip(kindName(kind),
                    "manual".equals(kind) || "ask".equals(kind) ? ui.primary() : ui.sub()));
            TextView edit = ui.tv("改 ›", 12, ui.primaryText());
            row.addView(edit, ui.lp(-2, -2));

            // The whole row is the tap target; 改 › is only a label.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(ts);
                }
            });
            listBox.addView(row);
        }
    }

    /** 按时段（修正后）：计划内和计划外的时段逐段对照计划与实际。 */
    private void renderReview() {
        // The result holds two arrays, blocks and outside; either may be absent or empty, and its
        // pass is then skipped without drawing a title.
        JSONObject rev = Moments.review(this, date, 10);
        JSONArray blocks = rev.optJSONArray("blocks");
        JSONArray outside = rev.optJSONArray("outside");
        // The three counters run across both passes, so the summary covers planned and unplanned
        // blocks together.
        int total = 0;
        int off = 0;
        int corrected = 0;
        for (int pass = 0; pass < 2; pass++) {
            JSONArray arr = pass == 0 ? blocks : outside;
            if (arr == null || arr.length() == 0) continue;
            listBox.addView(ui.sectionTitle(pass == 0 ? "按时段（修正后）" : "计划外的时段"),
                    ui.lpTop(-1, -2, pass == 0 ? 6 : 18));
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject b = arr.optJSONObject(i);
                if (b == null) continue;
                total++;
                // on_plan 为 null 表示这段没有记录，不算计划外
                boolean hasRecord = !b.isNull("on_plan");
                // optBoolean falls back to true when on_plan is missing or JSON null, so a block
                // without a record is never counted off plan. Example: on_plan absent gives
                // hasRecord false and offPlan false, and the chip reads 无记录; false gives 计划外; true
                // gives 按计划.
                boolean offPlan = !b.optBoolean("on_plan", true);
                boolean risk = b.optBoolean("risk", false);
                boolean isCorrected = b.optBoolean("corrected", false);
                if (offPlan) off++;
                if (isCorrected) corrected++;

                // i restarts at 0 in each pass, so the first row of each section has no divider.
                if (i > 0) listBox.addView(ui.divider(), ui.lpTop(-1, ui.dp(1), 6));
                LinearLayout row = ui.row();
                row.setPadding(0, ui.dp(8), 0, 0);
                TextView time = ui.tv(b.optString("from", "") + "–" + b.optString("to", ""),
                        12, ui.sub());
                time.setTypeface(Typeface.MONOSPACE);
                row.addView(time, ui.lp(ui.dp(94), -2));

                LinearLayout col = new LinearLayout(this);
                col.setOrientation(LinearLayout.VERTICAL);
                String plan = b.optString("plan", "");
                // The plan title turns red only when the block is both off plan and flagged risk.
                TextView p = ui.tv(plan.length() > 0 ? plan : "（计划里没排）", 15,
                        offPlan && risk ? 0xFFEF6C6C : ui.ink());
                p.setTypeface(Typeface.DEFAULT_BOLD);
                col.addView(p);
                String what = b.optString("apps", "");
                // A block that has a record but an empty apps string also shows 没记录.
                col.addView(ui.tv((hasRecord && what.length() > 0 ? "实际：" + what : "没记录") + (risk ? "　⚠︎ 分心" : ""),
                        12, risk ? 0xFFE4572E : ui.sub()), ui.lpTop(-1, -2, 3));
                String cn = b.optString("note", "");
                // A stored note always wins; the warning prompt appears only for recorded off-plan
                // blocks that lack one.
                if (cn.length() > 0) {
                    col.addView(ui.tv("修正记录：「" + cn + "」", 13, ui.primaryText()), ui.lpTop(-1, -2, 3));
                } else if (hasRecord && offPlan) {
                    col.addView(ui.tv("还没写修正记录 —— 点一下补上", 12, ui.warn()), ui.lpTop(-1, -2, 3));
                }
                row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                if (offPlan) {
                    row.addView(ui.chip("计划外", 0xFFEF6C6C));
                } else if (!hasRecord) {
                    row.addView(ui.chip("无记录", ui.sub()));
                } else {
                    row.addView(ui.chip("按计划", ui.ok()));
                }
                row.addView(ui.tv("改 ›", 12, ui.primaryText()), ui.lp(-2, -2));

                final long ts = b.optLong("t", 0);
                // Every block opens the dialog. One with a record timestamp edits that record; one
                // with t <= 0 gets a new manual record for its time span (补写).
                final String fr = b.optString("from", "");
                final String tt = b.optString("to", "");
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // plan and apps are read from b at tap time, not at draw time, which is
                        // why b is captured final.
                        edit(ts, fr, tt, b.optString("plan", ""), b.optString("apps", ""));
                    }
                });
                listBox.addView(row);
            }
        }
        // Example: three blocks plus one outside block, one off plan and two marked corrected,
        // give 这天 4 个时段：计划外 1 段，已有修正记录 2 段。 The summary is added even when total is 0, followed by
        // the empty-day hint.
        String tail = "这天 " + total + " 个时段：计划外 " + off + " 段，已有修正记录 " + corrected + " 段。";
        listBox.addView(ui.hint(tail + "（点任意一段补写/修改「修正记录」）"),
                ui.lpTop(-1, -2, 2));
        if (total == 0) listBox.addView(ui.hint("这天没有可复盘的内容。"));
    }

    // 复盘模式：点一段就在原地写「修正记录」，不跳转到原始流水
    private void edit(long ts, String from, String to, String plan, String apps) {
        // Called from the review view: ts > 0 names an existing record to change, while ts ≤ 0
        // means the block had none and saving creates one.
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0);

        String line = (plan.length() > 0 ? plan : "计划外")
                + (apps.length() > 0 ? "　·　实际：" + apps : "");
        f.addView(ui.hint(line));

        // 预填已有修正记录
        String seed = "";
        // The existing note is found by scanning the day's list for a matching t; if nothing
        // matches, the field starts empty.
        if (ts > 0) {
            JSONArray arr = Moments.list(this, date, 0);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optLong("t", 0) == ts) {
                    seed = o.optString("note", "");
                    break;
                }
            }
        }
        final EditText eN = ui.field(seed, 0);
        eN.setHint("这段时间实际在做什么 / 为什么没按计划（写清楚才好改计划）");
        eN.setMinLines(2);
        f.addView(eN, ui.lpTop(-1, -2, 12));

        LinearLayout tr = ui.row();
        tr.addView(ui.hint("时段"));
        // from and to are prefilled from the block and sent on as typed text, whether or not the
        // user edits them.
        final EditText eF = ui.field(from, 0);
        eF.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fromLp = ui.lp(ui.dp(72), -2);
        fromLp.leftMargin = ui.dp(8);
        fromLp.rightMargin = ui.dp(6);
        tr.addView(eF, fromLp);
        tr.addView(ui.hint("–"));
        final EditText eT = ui.field(to, 0);
        eT.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams toLp = ui.lp(ui.dp(72), -2);
        toLp.leftMargin = ui.dp(6);
        tr.addView(eT, toLp);
        tr.addView(ui.hint("　（HH:MM，可改）"));
        f.addView(tr, ui.lpTop(-1, -2, 12));

        // The title reads dateLabel, so it shows 今天 exactly when render labelled the shown day
        // that way.
        new AlertDialog.Builder(this)
                .setTitle(("今天".equals(dateLabel.getText().toString()) ? "今天" : date) + "　修正记录")
                .setView(f)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        JSONObject r;
                        // With a record, update changes its note and span and returns ok or an
                        // error message.
                        if (ts > 0) {
                            r = Moments.update(MomentActivity.this, date, ts,
                                    eN.getText().toString(),
                                    eF.getText().toString(), eT.getText().toString());
                        } else {
                            // Without a record, Moments.at turns the typed HH:MM values into times
                            // on the shown day and a new manual entry is added with that span; r
                            // is built with ok true, so the toast on this branch reads 已保存.
                            long sT = Moments.at(date, eF.getText().toString());
                            long eTm = Moments.at(date, eT.getText().toString());
                            Moments.add(MomentActivity.this, "manual",
                                    eN.getText().toString(), sT, eTm);
                            r = new JSONObject();
                            try {
                                r.put("ok", true);
                            } catch (Throwable ignore) {
                            }
                        }
                        toast(r.optBoolean("ok", false) ? "已保存"
                                : "没改成：" + r.optString("error", ""));
                        render();
                    }
                })
                .setNeutralButton("删除这条", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // A block with no record has nothing to delete, so the button just closes
                        // the dialog.
                        if (ts <= 0) return;
                        JSONObject r = Moments.remove(MomentActivity.this, date, ts);
                        toast(r.optBoolean("ok", false) ? "已删除"
                                : "没删掉：" + r.optString("error", ""));
                        render();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Entries with both from and to show a range such as 09:00–09:30; otherwise the single hhmm,
     * or an empty string when that is missing too.
     */
    private static String span(JSONObject e) {
        String f = e.optString("from", "");
        String t = e.optString("to", "");
        if (f.length() > 0 && t.length() > 0) return f + "–" + t;
        return e.optString("hhmm", "");
    }

    /** 编辑对话框：改时间段 / 改内容 / 删除。 */
    private void edit(final long at) {
        // The record is looked up again from storage rather than taken from the drawn row, so the
        // dialog shows current data; if it has gone since the last render, the tap does nothing.
        JSONArray arr = Moments.list(this, date, 0);
        JSONObject cur = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optLong("t", 0) == at) {
                cur = o;
                break;
            }
        }
        if (cur == null) return;

        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), 0);

        LinearLayout tr = ui.row();
        tr.addView(ui.hint("时间段"));
        // 老记录没 from/to，退回用单点时间 hhmm
        String f0 = cur.optString("from", cur.optString("hhmm", ""));
        String t0 = cur.optString("to", cur.optString("hhmm", ""));
        final EditText eF = ui.field(f0, 0);
        eF.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fromLp = ui.lp(ui.dp(72), -2);
        fromLp.leftMargin = ui.dp(8);
        fromLp.rightMargin = ui.dp(6);
        tr.addView(eF, fromLp);
        tr.addView(ui.hint("–"));
        final EditText eT = ui.field(t0, 0);
        eT.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams toLp = ui.lp(ui.dp(72), -2);
        toLp.leftMargin = ui.dp(6);
        tr.addView(eT, toLp);
        tr.addView(ui.hint("　（HH:MM）"));
        f.addView(tr);

        final EditText eN = ui.field(cur.optString("note", ""), 0);
        eN.setHint("这条记了什么（可留空）");
        eN.setMinLines(2);
        f.addView(eN, ui.lpTop(-1, -2, 12));

        // The title shows the record's own date taken from its t, then its kind label and app
        // name.
        new AlertDialog.Builder(this)
                .setTitle(Moments.ymd(cur.optLong("t", 0)) + " "
                        + kindName(cur.optString("kind", "")) + "　·　" + cur.optString("app_name", ""))
                .setView(f)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Both buttons call render afterwards, so the list reflects the outcome
                        // whether the call succeeded or not.
                        JSONObject r = Moments.update(MomentActivity.this, date, at,
                                eN.getText().toString(),
                                eF.getText().toString(), eT.getText().toString());
                        toast(r.optBoolean("ok", false) ? "已保存" : "没改成：" + r.optString("error", ""));
                        render();
                    }
                })
                .setNeutralButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        JSONObject r = Moments.remove(MomentActivity.this, date, at);
                        toast(r.optBoolean("ok", false) ? "已删除" : "没删掉：" + r.optString("error", ""));
                        render();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Maps stored kind codes to labels; an unknown code is shown unchanged.
     */
    private static String kindName(String k) {
        if ("timer".equals(k)) return "定时";
        if ("home".equals(k)) return "回桌面";
        if ("risk".equals(k)) return "分心";
        if ("manual".equals(k)) return "手动";
        if ("ask".equals(k)) return "答了";
        if ("skip".equals(k)) return "跳过";
        return k;
    }
}
