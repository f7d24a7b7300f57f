/*
 * Robolectric tests for AccountActivity. Each test starts from prefs with a sync base, code and
 * name set in @Before, builds the activity, and drives it through TestUi helpers that find text,
 * click, read the clipboard, wait for text and edit fields. They check that the sync code is shown
 * and that tapping the MCP address copies it. They also check that the local-API box starts and
 * then stops ApiService, that a failed join toasts a reason, that the self-test result stays
 * visible, and that a rename is saved once the page pauses.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J31: the logged-in 「账号与同步」 page. No sync server here: its address is a closed loopback port. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Prefs prefs;

    @Before public void loggedIn() {
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        // The join and self-test tests rely on network calls to this base failing.
        prefs.setSyncBase("http://127.0.0.1:1");
        prefs.setSyncCode("MT1.acct1.secret1");
        prefs.setSyncName("旧名字");
    }

    @Test public void showsTheSyncCode() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(TestUi.hasText(a, "MT1.acct1.secret1"));
    }

    @Test public void tappingTheAiAddressCopiesIt() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        String url = CloudService.mcpUrl(prefs);
        TestUi.click(a, url);
        assertEquals(url, TestUi.clipboard());
    }

    @Test public void localApiBoxStartsAndStopsTheService() {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The label is built from prefs.apiPort, so the test follows whatever port is set.
        String box = "同时开本机接口（同一 Wi-Fi 下直连，端口 " + prefs.apiPort() + "）";
        TestUi.click(a, box);
        Intent on = Shadows.shadowOf(a).getNextStartedService();
        assertEquals(ApiService.class.getName(), on.getComponent().getClassName());
        // The start intent carries no action; the second click sends ACTION_STOP.
        assertNull(on.getAction());
        TestUi.click(a, box);
        assertEquals(ApiService.ACTION_STOP, Shadows.shadowOf(a).getNextStartedService().getAction());
    }

    @Test public void aFailedJoinSaysWhyToALoggedOutUser() throws Exception {
        // Clearing the code makes the page show the logged-out join form.
        prefs.setSyncCode("");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TestUi.field(a.getWindow().getDecorView(), "MT1.xxxx.xxxx").setText("MT1.bad.code");
        TestUi.click(a, "加入");
        // Only the prefix is checked, so any failure reason passes.
        assertTrue(TestUi.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("没加入：")));
    }

    @Test public void selfTestResultStaysOnScreen() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        TestUi.click(a, "测一下");
        // Any tool list passes, as long as text beginning with this prefix appears.
        assertNotNull(TestUi.await(a, "工具 "));
    }

    @Test public void renameSurvivesLeavingThePage() {
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity a = c.get();
        // The name field is taken as the second child of the row holding its label.
        EditText name = (EditText) ((LinearLayout) TestUi.find(a.getWindow().getDecorView(), "本机名称").getParent()).getChildAt(1);
        name.setText("平板");
        TestUi.click(a, "改名");
        // Pausing alone, without destroying the activity, must leave the new name in prefs.
        c.pause();
        assertEquals("平板", prefs.syncName());
    }
}
