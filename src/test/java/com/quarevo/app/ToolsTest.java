package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Context;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J36: MCP tools called through Mcp.handle, as HttpSrv and the cloud channel call them. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static JSONObject call(String tool) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String req = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"" + tool + "\",\"arguments\":{}}}";
        return new JSONObject(Mcp.handle(req, c)).getJSONObject("result");
    }

    @Test public void overviewReportsTheDaysDoneCount() throws Exception {
        new Prefs(RuntimeEnvironment.getApplication()).setTtDoneToday(3);   // as a completion or a TickTick pull leaves it
        assertEquals(3, call("today_overview").getJSONObject("structuredContent").getInt("done_today"));
    }
}
