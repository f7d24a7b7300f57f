/*
 * Robolectric tests of AppearanceActivity that read back what it stored with Theme.load. The first
 * test maps each tapped option to stored numbers. The second feeds a picked photo through the
 * activity-result path. The third checks that reset restores the default Theme both in storage and
 * on screen.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J27: the 外观美化 page stores the look the user picks and restores the defaults. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void saveAndApplyStoresTheChoices() {
        AppearanceActivity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        // Field 0 is the colour box; 用这个 applies the hex typed into it.
        TestUi.field(a, 0).setText("#E91E63");
        TestUi.click(a, "用这个");
        TestUi.click(a, "深色模式（夜里看不刺眼）");
        TestUi.click(a, "渐变");
        TestUi.click(a, "半透明");
        TestUi.click(a, "很浅");
        TestUi.click(a, "大");
        TestUi.click(a, "保存并应用");
        assertTrue(a.isFinishing());
        assertEquals("外观已应用", ShadowToast.getTextOfLatestToast());
        Theme t = Theme.load(ctx);
        // #E91E63 is stored with full alpha added, giving 0xFFE91E63.
        assertEquals(0xFFE91E63, t.primary);
        assertTrue(t.dark);
        assertEquals(0xFF101215, t.bgColor);   // 深色模式换掉默认浅底
        // 渐变 stores background mode 1; the picture test below shows 图片 gives 2.
        assertEquals(1, t.bgMode);
        // The tapped options 半透明, 很浅 and 大 store 65, 35 and 24.
        assertEquals(65, t.surfAlpha);
        assertEquals(35, t.scrimAlpha);
        assertEquals(24, t.radius);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real decoding, as the start draws the pages
    @Test public void pickedImageBecomesTheBackground() throws Exception {
        // A real 40×30 PNG serves as the photo the picker returns.
        File src = new File(ctx.getCacheDir(), "photo.png");
        try (FileOutputStream o = new FileOutputStream(src)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        AppearanceActivity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        TestUi.click(a, "图片");
        TestUi.click(a, "从相册选图");
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's result is delivered straight to the activity with a file URI.
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        Theme t = Theme.load(ctx);
        assertEquals(2, t.bgMode);
        assertEquals(65, t.surfAlpha);
        // Equal lengths show the picked bytes were copied unchanged to the file t.bgImage names.
        assertEquals(src.length(), new File(t.bgImage).length());
        assertTrue(TestUi.hasText(a, "当前图片：bg_custom.jpg"));
        assertNotNull(t.imageBitmap(ctx));      // the photo is drawn, not only the veil (issue 8 item 1)
    }

    @Test public void resetRestoresTheDefaults() {
        Theme t = new Theme();
        // A non-default theme is saved before the page opens, so its title is drawn in a
        // non-default ink.
        t.primary = 0xFF00897B; t.dark = true; t.radius = 8;
        t.save(ctx);
        AppearanceActivity a = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        int def = new Theme().ink();
        assertNotEquals(def, TestUi.find(a.getWindow().getDecorView(), "外观美化").getCurrentTextColor());
        TestUi.click(a, "恢复默认外观");
        // Comparing signatures checks the whole stored theme against a fresh default one.
        assertEquals(new Theme().signature(), Theme.load(ctx).signature());
        assertEquals("已恢复默认", ShadowToast.getTextOfLatestToast());
        // the page redraws in the default look (issue 4 item 12)
        assertEquals(def, TestUi.find(a.getWindow().getDecorView(), "外观美化").getCurrentTextColor());
    }
}
