package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J31/J36: the server's device list gives other devices' records their names, not raw ids. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Test public void deviceListNamesRemoteRecords() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // a /a/<acct>/status reply, as online() gets it
        CloudSync.keepNames(c, new JSONObject("{\"ok\":true,\"primary\":\"dpad001\",\"devices\":"
                + "[{\"id\":\"dpad001\",\"name\":\"平板\",\"online\":true,\"last\":\"2026-01-01T08:00:00\"}]}"));
        String day = Moments.today();
        CloudSync.write(new File(CloudSync.sub(c, "moment"), day + ".dpad001"), "{\"t\":1,\"note\":\"看书\"}\n");
        assertEquals("平板", CloudSync.remoteMoments(c, day).getJSONObject(0).getString("dev"));
    }
}
