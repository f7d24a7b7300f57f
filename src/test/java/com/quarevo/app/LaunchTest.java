/*
 * Runs SplashActivity under Robolectric and follows the intent it starts once its delay has
 * passed. A fresh install goes to onboarding, and a set onboarded flag goes to MainActivity. An
 * extra that only opens a page is passed on, while extras that would write the schedule or token
 * are dropped.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** J1: the splash hands on to onboarding on a first run, to the 今天 page once onboarded. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Nothing is started during setup. The splash hands on only after the main looper is advanced
     * past its delay, 1.1 seconds here, and it finishes itself when it does.
     */
    private Intent launch() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(Shadows.shadowOf(s).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(s.isFinishing());
        return Shadows.shadowOf(s).getNextStartedActivity();
    }

    /** Another app's launch may open a page, but not rewrite the schedule or the TickTick token. */
    @Test public void outsideLaunchWritesNoSettings() {
        // The onboarded flag is set so the splash forwards to the main page, where the forwarded
        // extras can be read.
        new Prefs(RuntimeEnvironment.getApplication()).setOnboarded(true);
        Intent in = new Intent().putExtra("sched", true).putExtra("schedule", "1 08:00-09:40 高数").putExtra("tttoken", "tok-123456789");
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(s).getNextStartedActivity();
        // The page flag survives the hand-off. The schedule and token extras are absent from the
        // forwarded intent, so they can't reach the settings.
        assertTrue(next.getBooleanExtra("sched", false));
        assertNull(next.getStringExtra("schedule"));
        assertNull(next.getStringExtra("tttoken"));
    }

    @Test public void firstRunGoesToOnboarding() {
        assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test public void onboardedGoesToMainWithBottomBar() {
        new Prefs(RuntimeEnvironment.getApplication()).setOnboarded(true);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(TestUi.hasText(m, "今天"));
        assertTrue(TestUi.hasText(m, "待办"));
    }
}
