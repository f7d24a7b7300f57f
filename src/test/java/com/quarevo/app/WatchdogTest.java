/*
 * Calls Watchdog.schedule three times and checks, through the shadow AlarmManager, that only one
 * alarm is pending, so repeated calls replace the alarm instead of adding more.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J24: the fallback alarm (MainActivity / BootReceiver call Watchdog.schedule every time). */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    @Test public void scheduleSetsOneAlarmHoweverOftenItIsCalled() {
        Context c = RuntimeEnvironment.getApplication();
        Watchdog.schedule(c); Watchdog.schedule(c); Watchdog.schedule(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, Shadows.shadowOf(am).getScheduledAlarms().size());
    }
}
