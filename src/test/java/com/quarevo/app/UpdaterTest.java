/*
 * Opens SettingsActivity or MainActivity and waits for the update dialog that the check posts back
 * to the main thread. Its title names the version and channel: the stable channel by default, the
 * beta channel once 「接收内测版」 is toggled. The positive button opens the download link.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J28: the update check finds a newer build in the feed stand-in (stubs/update.json, stubs/beta.json). */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static String dialogTitle() throws InterruptedException {
        // The check finishes off the main thread, so this polls the main looper for up to 10 s
        // until a dialog exists.
        assertTrue(TestUi.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void checkOnSettingsThenBetaChannel() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestUi.click(s, "检查更新");
        assertEquals("有新版本 v1.1（正式通道）", dialogTitle());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 「去下载」
        ShadowLooper.idleMainLooper();
        Intent view = Shadows.shadowOf(s).getNextStartedActivity();
        // 「去下载」 starts a VIEW intent whose data is the download address of the newer build.
        assertEquals("https://updates.example/app-1.1.apk", view.getDataString());

        // Clears the latest dialog so that dialogTitle waits for the beta result instead of
        // returning the stable one again.
        ShadowAlertDialog.reset();
        TestUi.click(s, "接收内测版");
        TestUi.click(s, "检查更新");
        assertEquals("有新版本 v1.2-beta（内测通道）", dialogTitle());
    }

    @Test public void autoCheckWhenMainOpens() throws Exception {
        // the 6-hour throttle is per process; another test class in this JVM may have used it
        Field last = Updater.class.getDeclaredField("lastAuto");
        last.setAccessible(true);
        // A zero last-check time lets the throttle allow an automatic check at once.
        last.setLong(null, 0);
        // Setup runs the activity's create and resume steps, and the automatic check starts there.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("有新版本 v1.1（正式通道）", dialogTitle());
    }
}
