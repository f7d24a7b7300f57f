package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J33/J35: the local API checks the token the 「AI 接口」 page shows, copies and self-tests with. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @After public void stopServer() { HttpSrv.get().stop(); }

    @Test public void pageTokenOpensServerStartedWithAnAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Prefs p = new Prefs(app);
        p.setSyncCode("MT1.acct1.accountsecret");   // an account exists
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        p.setApiPort(port);
        p.setApiLan(false);
        Robolectric.buildService(ApiService.class, new Intent(app, ApiService.class)).create().startCommand(0, 1);
        assertTrue(HttpSrv.get().up());

        ApiActivity a = Robolectric.buildActivity(ApiActivity.class).setup().get();
        TestUi.click(a, "跑一次自测");
        assertNotNull(TestUi.await(a, "自测通过"));

        TestUi.click(a, "复制口令");
        String tok = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/today_overview").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + tok);
        c.getOutputStream().write("{}".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }
}
