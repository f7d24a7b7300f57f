/*
 * Walks the app from its launcher entry one screen at a time. Each activity is built from the
 * intent the previous one started, saved as a screenshot, and acted on, until a screen with no
 * scripted step is reached. main runs the nested App class through JUnitCore so the walk can be
 * started as a program. App first points the sync and AI settings at the SyncStub and AiStub
 * servers, and at the end checks that the last screen is MainActivity showing 今天 and 待办.
 */
package com.quarevo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.AiStub;
import stubs.SyncStub;

/**
 * 起步：像 Android 那样把 App 跑一遍（Robolectric）——启动页 → 引导（点「跳过」）→ 权限页（点「完成，进入 App」）→ 今天。
 * 外部服务都换成本机 127.0.0.1 上的替身（stubs/）。每一屏存一张 PNG 到 target/start/，并打印到过哪些屏。运行：mvn -B -q test-compile exec:java
 */
public class Start {

    public static void main(String[] args) {
        // Robolectric needs a JUnit runner, so the launch runs as a test; the exit code is 0 only
        // when it passed.
        Result r = JUnitCore.runClasses(App.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric 只跑带注解的类：这里就是一次启动。 */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp-xxhdpi")
    public static class App {
        /**
         * NATIVE graphics mode makes the views draw real pixels into the screenshots, on the fixed
         * screen size the Config qualifiers give.
         */
        @Test public void launch() throws Exception {
            // 外部服务的替身：TickTick、墨墨、更新源由 stubs.Stubs 起好；同步服务器和 AI 在这里起，设置指过去
            SyncStub sync = new SyncStub();
            AiStub ai = new AiStub();
            Prefs p = new Prefs(RuntimeEnvironment.getApplication());
            // Settings are written before the first activity is built, so every screen reads them.
            p.setSyncBase(sync.base());
            p.setCloudBase(sync.base());
            p.setAiProvider(4);
            p.setAiBaseUrl(ai.base());
            p.setAiModel("stand-in");
            p.setApiKey("sk-stand-in-key");
            List<String> reached = new ArrayList<>();
            Intent next = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Declared outside the loop so the final check can see the last screen reached.
            Activity a = null;
            while (next != null) {
                @SuppressWarnings("unchecked") Class<? extends Activity> c =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                a = Robolectric.buildActivity(c, next).setup().get();
                // Lets work posted during setup run before the screenshot is taken.
                ShadowLooper.idleMainLooper();
                String name = c.getSimpleName();
                reached.add(name);
                // The running number in the file name keeps the PNGs in visiting order.
                System.out.println("reached " + name + " -> " + shoot(a, reached.size() + "-" + name));
                if (a instanceof SplashActivity) ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // 等启动页停留过去
                else if (a instanceof OnboardingActivity) TestUi.click(a, "跳过");
                else if (a instanceof PermActivity) TestUi.click(a, "完成，进入 App");
                else break;
                // When a screen starts nothing, next is null and the loop ends; the check below
                // then decides the result.
                next = Shadows.shadowOf(a).getNextStartedActivity();
            }
            System.out.println("screens: " + String.join(" → ", reached));
            if (!(a instanceof MainActivity) || !TestUi.hasText(a, "今天") || !TestUi.hasText(a, "待办"))
                throw new AssertionError("did not reach the 今天 page with its bottom bar");
        }

        private static File shoot(Activity a, String name) throws Exception {
            View d = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size.
            Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
            d.draw(new Canvas(b));
            File f = new File("target/start", name + ".png");
            f.getParentFile().mkdirs();
            // PNG is lossless, so the quality argument of 100 has no effect.
            try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            return f;
        }
    }
}
