/*
 * Walks OnboardingActivity from the first guide page to the last. It checks that 开始使用 stores the
 * onboarded flag, starts PermActivity with the first extra set, and closes the guide.
 */
package com.quarevo.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J2: four guide pages, 「下一步」 to the last, 「开始使用」 marks onboarded and opens the permission page. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test public void throughFourPagesToThePermissionPage() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Three clicks of 下一步 reach the fourth page, and 跳过 stays visible on each page before it.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, TestUi.find(a.getWindow().getDecorView(), "跳过").getVisibility());
            TestUi.click(a, "下一步");
        }
        assertFalse(TestUi.hasText(a, "下一步"));
        assertEquals(View.INVISIBLE, TestUi.find(a.getWindow().getDecorView(), "跳过").getVisibility());
        // Reaching the last page does not set the flag on its own; only 开始使用 does.
        assertFalse(new Prefs(a).onboarded());

        TestUi.click(a, "开始使用");
        assertTrue(new Prefs(RuntimeEnvironment.getApplication()).onboarded());
        Intent next = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PermActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first", false));
        assertTrue(a.isFinishing());
    }
}
