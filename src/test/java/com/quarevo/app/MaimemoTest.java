package com.quarevo.app;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.Stubs;

/** J30: after 「保存 Token」 the Maimemo page shows today's progress, plan/due counts and notepads. */
@RunWith(RobolectricTestRunner.class)
public class MaimemoTest {

    /** The stand-in's account: apple learnt today, banana new and due, cherry due later; 2.5 minutes studied; one notepad. */
    static void account(String today) throws Exception {
        Stubs.maimemo.token("NE-abc");
        Stubs.maimemo.word("apple", false, true, today + "T09:00:00+08:00");
        Stubs.maimemo.word("banana", true, false, today + "T10:00:00+08:00");
        Stubs.maimemo.word("cherry", false, false, "2099-01-01T00:00:00+08:00");
        Stubs.maimemo.studyTime(150000);
        Stubs.maimemo.notepad("考研核心");
    }

    @Test public void saveTokenShowsProgress() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        account(today);

        MaimemoActivity a = Robolectric.buildActivity(MaimemoActivity.class).setup().get();
        assertTrue(TestUi.hasText(a, "还没填 Token"));
        TestUi.field(a, 0).setText("NE-abc");
        TestUi.click(a, "保存 Token");
        assertTrue(TestUi.until(() -> TestUi.hasText(a, "今日已背 1 / 3 个　还剩 2 个　·　学习 2 分钟")));
        assertTrue(TestUi.hasText(a, "学习计划共 3 个词；到今天为止积压待复习 2 个。今天队列里前几个：banana、cherry"));
        assertTrue(TestUi.hasText(a, "云词本 1 个：考研核心"));
    }
}
