/*
 * Builds a settings screen whose content is rebuilt from scratch after every change. onCreate
 * stacks an image layer, a dimming view and the scroll view in one FrameLayout. rebuild then
 * clears the root column, refreshes those background layers and refills five section containers
 * through the build methods. Every control edits a field of the shared Theme object th, calls
 * th.save and then calls rebuild, so the page always shows the stored values. Image picking goes
 * out through the system document picker and comes back in onActivityResult, which copies the file
 * into app storage before switching the background to image mode.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 外观美化页：换主题色 / 深浅模式 / 页面背景（纯色/渐变/图片）/ 通透度 / 卡片圆角。
 * 每项改动立刻保存并重建页面。
 */
public class AppearanceActivity extends Activity {

    /**
     * Helper for building styled views for this activity; the reset handler replaces it together
     * with th.
     */
    private Ui ui;
    /**
     * The Theme being edited. Every handler changes it in place and saves it before rebuilding.
     */
    private Theme th;
    private LinearLayout root;
    private ScrollView sc;
    /**
     * Empty containers that rebuild adds to root in display order. The build methods fill them
     * afterwards, so each one must exist before its builder runs.
     */
    private LinearLayout secPreview, secColor, secBg, secAlpha, secRadius;

    // 单选按钮行的选中回调
    private interface OnPick { void onPick(int value); }

    /**
     * Layers stacked bottom to top in wrapper: bgLayer holds the image, bgVeil covers it with the
     * veil color, and the ScrollView with the content sits on top.
     */
    private FrameLayout wrapper;
    private View bgVeil;
    private ImageView bgLayer;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The stored theme is loaded and registered with Theme.set before Theme.get reads it, so
        // th and the Ui created next start from the saved values.
        Theme.set(Theme.load(this));
        th = Theme.get(this);
        ui = new Ui(this);

        sc = new ScrollView(this);
        sc.setFitsSystemWindows(true);   // 给状态栏/导航栏留位，标题不顶进状态栏
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(40));
        sc.addView(root);

        // 根容器：最底是页面背景图层，上面是遮罩，再上面才是内容（标题/卡片）
        wrapper = new FrameLayout(this);
        bgLayer = new ImageView(this);
        bgLayer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT, so each layer covers the whole window; the order of the addView
        // calls sets the drawing order.
        wrapper.addView(bgLayer, new FrameLayout.LayoutParams(-1, -1));
        bgVeil = new View(this);
        wrapper.addView(bgVeil, new FrameLayout.LayoutParams(-1, -1));
        wrapper.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        setContentView(wrapper);

        // rebuild can only run after sc and the layers exist, because it reads the scroll position
        // and updates the background views.
        rebuild();
    }

    /** 页面背景图：图片模式下铺到整页最底，盖上遮罩压暗保证字能看见 */
    private void updateBgLayer() {
        // In image mode the ScrollView background is cleared so bgLayer shows through. If
        // imageBitmap returns null, the image layer is hidden, but the veil still follows
        // dimImage.
        if (th.hasImage()) {
            Bitmap bmp = th.imageBitmap(this);
            if (bmp != null) { bgLayer.setImageBitmap(bmp); bgLayer.setVisibility(View.VISIBLE); }
            else bgLayer.setVisibility(View.GONE);
            bgVeil.setBackgroundColor(th.imageVeil());
            bgVeil.setVisibility(th.dimImage ? View.VISIBLE : View.GONE);
            sc.setBackground(null);   // ScrollView 本身透明，露出底下的图
        } else {
            bgLayer.setVisibility(View.GONE);
            bgVeil.setVisibility(View.GONE);
            sc.setBackground(th.flatBackground()); // 纯色/渐变作整页背景
        }
    }

    private void rebuild() {
        // 记住当前滚动位置，重建完再滚回去，避免每改一个颜色都跳回顶部
        final int keepY = sc.getScrollY();
        // Clearing root throws away every old view, including the section containers, so each call
        // recreates all of them.
        root.removeAllViews();
        updateBgLayer();

        // 顶栏
        LinearLayout top = ui.row();
        top.addView(ui.tiny("← 守护", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }), ui.lp(-2, ui.dp(44)));
        TextView ttl = ui.pageTitle("外观美化");
        LinearLayout.LayoutParams tl = ui.lp(0, -2);
        tl.leftMargin = ui.dp(12);
        top.addView(ttl, tl);
        ((LinearLayout.LayoutParams) ttl.getLayoutParams()).weight = 1;
        root.addView(top);

        TextView tip = ui.hint("改完立刻生效，三个页面和拦截弹窗一起变");
        tip.setPadding(0, ui.dp(6), 0, ui.dp(16));
        root.addView(tip);

        // 预览
        secPreview = new LinearLayout(this);
        secPreview.setOrientation(LinearLayout.VERTICAL);
        root.addView(secPreview);

        // 区块占位（先建空，最后统一填内容）
        root.addView(ui.sectionTitle("主题色"), ui.lpTop(-1, -2, 22));
        secColor = new LinearLayout(this);
        secColor.setOrientation(LinearLayout.VERTICAL);
        root.addView(secColor);

        root.addView(ui.sectionTitle("深色模式"), ui.lpTop(-1, -2, 22));
        LinearLayout modeCard = ui.card();
        root.addView(modeCard, ui.lpCard());
        CheckBox cb = ui.check("深色模式（夜里看不刺眼）", th.dark);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // applyModeDefaults runs before save, so the values it sets for the new mode are
                // what gets stored.
                th.dark = ((CheckBox) v).isChecked();
                th.applyModeDefaults(th.dark); // 套用该模式的默认值
                th.save(AppearanceActivity.this);
                rebuild();
            }
        });
        modeCard.addView(cb);

        root.addView(ui.sectionTitle("背景"), ui.lpTop(-1, -2, 22));
        secBg = new LinearLayout(this);
        secBg.setOrientation(LinearLayout.VERTICAL);
        root.addView(secBg);

        root.addView(ui.sectionTitle("通透度"), ui.lpTop(-1, -2, 22));
        secAlpha = new LinearLayout(this);
        secAlpha.setOrientation(LinearLayout.VERTICAL);
        root.addView(secAlpha);

        root.addView(ui.sectionTitle("卡片圆角"), ui.lpTop(-1, -2, 22));
        secRadius = new LinearLayout(this);
        secRadius.setOrientation(LinearLayout.VERTICAL);
        root.addView(secRadius);

        // 保存
        Button save = ui.primary("保存并应用", new View.OnClickListener() {
            @Override public void onClick(View v) {
                th.save(AppearanceActivity.this);
                Toast.makeText(AppearanceActivity.this, "外观已应用", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        root.addView(save, ui.lpTop(-1, ui.dp(52), 26));
        Button reset = ui.plain("恢复默认外观", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A fresh Theme replaces th and is also passed to Theme.set before saving, and a new
                // Ui takes it, so this page and anything reading Theme.get use the defaults.
                th = new Theme();
                Theme.set(th);
                ui = new Ui(AppearanceActivity.this);
                th.save(AppearanceActivity.this);
                rebuild();
                Toast.makeText(AppearanceActivity.this, "已恢复默认", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(reset, ui.lpTop(-1, ui.dp(48), 10));

        // The builders run only after all containers are attached. Each clears its own container
        // first.
        buildPreview();
        buildColor();
        buildBg();
        buildAlpha();
        buildRadius();

        // 等新内容量出来再滚回原位置（即便用户在滚动中改色也不跳顶部）
        sc.post(new Runnable() { @Override public void run() { sc.scrollTo(0, keepY); } });
    }

    // ===== 预览 =====
    private void buildPreview() {
        secPreview.removeAllViews();
        FrameLayout box = new FrameLayout(this);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        int pad = ui.dp(18);
        inner.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.TRANSPARENT);
        // The preview frame draws th.radius in dp with a 1dp border in th.line(), so it follows
        // the corner setting. Its fill is transparent so the page background stays visible.
        bg.setCornerRadius(ui.dp(th.radius));
        bg.setStroke(ui.dp(1), th.line());
        box.setBackground(bg);
        box.addView(inner, new FrameLayout.LayoutParams(-1, -2));

        // 预览里放一个示例卡片 + 按钮，按当前主题显示
        LinearLayout sample = ui.card();
        sample.addView(ui.itemTitle("示例标题"));
        sample.addView(ui.hint("这是提示文字的样子"), ui.lpTop(-1, -2, 4));
        // The sample button gets no click handler; it only shows the current primary color.
        sample.addView(ui.primary("主色按钮", null), ui.lpTop(-1, ui.dp(44), 12));
        inner.addView(sample);

        secPreview.addView(box);
    }

    // ===== 主题色 =====
    private void buildColor() {
        secColor.removeAllViews();
        LinearLayout card = ui.card();
        secColor.addView(card, ui.lpCard());
        card.addView(ui.hint("点一个颜色即可换主题色"));
        // Target 0 sends swatch taps to th.primary through pick.
        card.addView(swatchGrid(Theme.PRESETS, th.primary, 0), ui.lpTop(-1, -2, 10));

        LinearLayout row = ui.row();
        // The field starts out holding the current primary color as hex text.
        eHex = ui.field(Theme.hex(th.primary), 0);
        row.addView(eHex, new LinearLayout.LayoutParams(0, -2, 1));
        Button pick = ui.tiny("用这个", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // parseHex gets 0 as its fallback, and a result of 0 counts as invalid. In that
                // case a toast shows the expected form and nothing is saved.
                int c = Theme.parseHex(eHex.getText().toString(), 0);
                if (c == 0) { Toast.makeText(AppearanceActivity.this, "颜色格式像这样：#2F6FED", Toast.LENGTH_SHORT).show(); return; }
                th.primary = c; th.save(AppearanceActivity.this); rebuild();
            }
        });
        LinearLayout.LayoutParams pl = ui.lp(-2, ui.dp(44));
        pl.leftMargin = ui.dp(10);
        row.addView(pick, pl);
        card.addView(row, ui.lpTop(-1, -2, 10));
        card.addView(ui.hint("也可以自己填色号，例如 #FF6B35"), ui.lpTop(-1, -2, 6));
    }

    /** 调色用的十六进制输入框 */
    private EditText eHex;

    // ===== 背景 =====
    private void buildBg() {
        secBg.removeAllViews();
        LinearLayout card = ui.card();
        secBg.addView(card, ui.lpCard());

        LinearLayout modeRow = ui.row();
        String[] mn = {"纯色", "渐变", "图片"};
        for (int i = 0; i < 3; i++) {
            final int m = i;
            // The current bgMode (0 solid, 1 gradient, 2 image) is drawn as the primary button and
            // the other two as plain buttons.
            Button bb = (th.bgMode == m) ? ui.primary(mn[i], null) : ui.plain(mn[i], null);
            bb.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    th.bgMode = m; th.save(AppearanceActivity.this);
                    // 切成图片时，自动把内容透明度调得更通透，免得卡片盖住图片不见了（除非用户已自己调过更低）
                    if (m == 2 && th.surfAlpha > 85) { th.surfAlpha = 65; th.save(AppearanceActivity.this); }
                    rebuild();
                }
            });
            // Zero width with equal weights splits the row into three buttons of the same size.
            // Only the buttons after the first get a left margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            if (i > 0) lp.leftMargin = ui.dp(8);
            modeRow.addView(bb, lp);
        }
        card.addView(modeRow);

        // The rest of the card depends on the mode: one swatch grid for solid, start and end grids
        // (targets 1 and 2) for gradient, and picker controls for image.
        if (th.bgMode == 0) {
            card.addView(ui.hint("选一个背景色"), ui.lpTop(-1, -2, 14));
            card.addView(swatchGrid(Theme.BGS, th.bgColor, 1), ui.lpTop(-1, -2, 8));
        } else if (th.bgMode == 1) {
            card.addView(ui.hint("起始颜色（上）"), ui.lpTop(-1, -2, 14));
            card.addView(swatchGrid(Theme.BGS, th.bgColor, 1), ui.lpTop(-1, -2, 8));
            card.addView(ui.hint("结束颜色（下）"), ui.lpTop(-1, -2, 12));
            card.addView(swatchGrid(Theme.BGS, th.bgColor2, 2), ui.lpTop(-1, -2, 8));
        } else { // 图片
            // Only the file name of the stored path is shown.
            String cur = th.hasImage() ? ("当前图片：" + new File(th.bgImage).getName()) : "还没选图片";
            card.addView(ui.hint(cur), ui.lpTop(-1, -2, 14));

            LinearLayout btns = ui.row();
            btns.addView(ui.ghost("从相册选图", new View.OnClickListener() {
                @Override public void onClick(View v) { pickImage(); }
            }), new LinearLayout.LayoutParams(0, ui.dp(44), 1));
            Button clear = ui.plain("清除图片", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clearing empties bgImage but leaves bgMode at image. updateBgLayer then
                    // falls into its non-image branch, provided hasImage reports false.
                    th.bgImage = ""; th.save(AppearanceActivity.this); rebuild();
                }
            });
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            cl.leftMargin = ui.dp(10);
            btns.addView(clear, cl);
            card.addView(btns, ui.lpTop(-1, -2, 10));

            CheckBox dim = ui.check("图片上压一层暗色（文字更清楚）", th.dimImage);
            dim.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    th.dimImage = ((CheckBox) v).isChecked(); th.save(AppearanceActivity.this); rebuild();
                }
            });
            card.addView(dim, ui.lpTop(-1, -2, 12));
            card.addView(ui.hint("图片会按屏幕比例居中裁剪，不会拉伸变形；只存在本机 App 私有目录，不会上传"),
                    ui.lpTop(-1, -2, 8));
        }
    }

    // ===== 通透度 =====
    private void buildAlpha() {
        secAlpha.removeAllViews();
        LinearLayout card = ui.card();
        secAlpha.addView(card, ui.lpCard());

        card.addView(ui.hint("卡片通透度：调小以后卡片变半透明，背景图能透出来"));
        // 卡片不透明度：100=实体, 越小越透。给几个常用档
        int[] sa = {100, 85, 65, 40};
        String[] sl = {"不透明", "较实", "半透明", "很透"};
        // The chip whose value equals th.surfAlpha is highlighted. A stored value that matches
        // none of these four leaves every chip plain.
        card.addView(chipRow(sl, sa, th.surfAlpha, new OnPick() {
            @Override public void onPick(int v) { th.surfAlpha = v; th.save(AppearanceActivity.this); rebuild(); }
        }), ui.lpTop(-1, -2, 10));

        card.addView(ui.hint("拦截弹窗遮罩：调小以后被拦下时能看见背景；调 0 就是全透明"), ui.lpTop(-1, -2, 16));
        // With five scrim levels, chipRow puts the fifth chip on a second row, because it starts a
        // new row every four items.
        int[] ma = {90, 75, 55, 35, 0};
        String[] ml = {"很深", "较深", "中等", "很浅", "透明"};
        card.addView(chipRow(ml, ma, th.scrimAlpha, new OnPick() {
            @Override public void onPick(int v) { th.scrimAlpha = v; th.save(AppearanceActivity.this); rebuild(); }
        }), ui.lpTop(-1, -2, 10));
    }

    /** 一行几个小按钮（单选） */
    private View chipRow(String[] names, int[] values, int cur, final OnPick cb) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < names.length; i++) {
            // New rows start at indexes 0, 4, 8 and so on, so row is set before its first use. For
            // example, five names give a row of four and a row of one.
            if (i % 4 == 0) {
                row = ui.row();
                wrap.addView(row, ui.lpTop(-1, -2, i == 0 ? 0 : 8));
            }
            final int v = values[i];
            // The selected chip gets the primary style and text size 15; the others get the plain
            // style and size 13.
            Button b = (cur == v) ? ui.primary(names[i], null) : ui.plain(names[i], null);
            b.setTextSize(cur == v ? 15 : 13);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View vv) { cb.onPick(v); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            // Every chip has a right margin, including the last one in its row.
            lp.rightMargin = ui.dp(8);
            row.addView(b, lp);
        }
        return wrap;
    }

    // ===== 圆角 =====
    private void buildRadius() {
        secRadius.removeAllViews();
        LinearLayout card = ui.card();
        secRadius.addView(card, ui.lpCard());
        // Radius presets go through chipRow; buildPreview draws the chosen value in dp.
        int[] rr = {8, 16, 24, 32};
        String[] rn = {"小", "中", "大", "超大"};
        card.addView(chipRow(rn, rr, th.radius, new OnPick() {
            @Override public void onPick(int v) { th.radius = v; th.save(AppearanceActivity.this); rebuild(); }
        }));
    }

    // ===== 颜色格子（每行 6 个） =====
    /** target: 0=主色 1=背景1 2=背景2 */
    private View swatchGrid(int[] colors, int cur, final int target) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // Same layout as chipRow, but six items per row. For example, 14 colors give rows of
            // 6, 6 and 2, and rows after the first get a top gap of 10.
            if (i % 6 == 0) {
                row = ui.row();
                wrap.addView(row, ui.lpTop(-1, -2, i == 0 ? 0 : 10));
            }
            final int c = colors[i];
            // A swatch is marked selected only when its color equals cur exactly, so a typed
            // primary that matches no preset leaves none marked.
            View sw = ui.swatch(c, c == cur, new View.OnClickListener() {
                @Override public void onClick(View v) { pick(target, c); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ui.dp(44), 1);
            lp.rightMargin = ui.dp(8);
            row.addView(sw, lp);
        }
        return wrap;
    }

    private void pick(int target, int c) {
        // Any target other than 0 or 1 writes bgColor2.
        if (target == 0) th.primary = c;
        else if (target == 1) th.bgColor = c;
        else th.bgColor2 = c;
        th.save(this);
        rebuild();
    }

    // ===== 选图片 =====
    private static final int REQ_PICK = 1001;

    private void pickImage() {
        try {
            Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            in.addCategory(Intent.CATEGORY_OPENABLE);
            in.setType("image/*");
            startActivityForResult(in, REQ_PICK);
        } catch (Throwable e) {
            Toast.makeText(this, "打不开相册：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Replies for other requests, cancelled picks and results without a Uri are ignored.
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // 把选中的图完整复制到 App 私有目录，之后不依赖原相册
        InputStream in = null; FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // The copy is written to a temporary file and renamed onto bg_custom.jpg only after
            // every byte is written. A failed rename throws and is reported by the catch below.
            File dst = new File(getFilesDir(), "bg_custom.jpg"), tmp = new File(getFilesDir(), "bg_custom.jpg.tmp");
            out = new FileOutputStream(tmp);   // the image in use stays whole until the copy is done
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            if (!tmp.renameTo(dst)) throw new Exception("存不下图片");
            // The new path, image mode and any lowered surfAlpha are saved together, once the file
            // is in place.
            th.bgImage = dst.getAbsolutePath();
            th.bgMode = 2;
            // 选图即用图：自动把卡片调得够通透，背景图才看得见（用户仍可在上面再微调）
            if (th.surfAlpha > 85) th.surfAlpha = 65;
            th.save(this);
            rebuild();
            Toast.makeText(this, "背景图已设置（居中裁剪，不会拉伸）", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(this, "读取图片失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Each stream is closed in its own try, so a failure while closing one still lets the
            // other close.
            try { if (in != null) in.close(); } catch (Throwable t) {}
            try { if (out != null) out.close(); } catch (Throwable t) {}
        }
    }
}
