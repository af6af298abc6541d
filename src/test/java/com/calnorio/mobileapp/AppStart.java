/*
 * Brings the app up in the Robolectric sandbox the way a device would from its icon, so a person
 * can look at its first screens. The servers start before the application is first touched,
 * because lazy loading defers creating the application until
 * `RuntimeEnvironment.getApplication()`. The launcher intent is resolved through the package
 * manager and built with `setup()`. The main looper then advances in 250 ms steps, and each intent
 * the app starts is launched in turn. Warnings, the visible texts and a rendered picture of the
 * last activity are written out at the end.
 */
package com.calnorio.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app, not a test: the back-end replacement with signaling and the hub, then the
 * application class and the launcher activity from the manifest, as Android does. It runs the
 * main looper for a while (following activities the app starts), prints the texts on the screen
 * and writes target/app-start.png. Left out of the regular test run; see README.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    /**
     * Looper seconds to run, read from the system property and defaulting to 8; the loop below
     * takes four 250 ms steps per second, so 8 gives 32 steps.
     */
    private static final int RUN_SECONDS = Integer.getInteger("app.start.seconds", 8);

    @Test
    public void start() throws Exception {
        Servers.start();
        stubs.Launcher.start();

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Restricting the intent to the app's own package keeps other launchers out; an app
        // without a launcher activity makes `get(0)` throw.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // An explicit component is set because `launch` loads the class named by `getComponent()`.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        System.out.println("application " + app.getClass().getName() + ", launcher " + found.get(0).activityInfo.name);

        Activity activity = launch(launcher);
        for (int i = 0; i < RUN_SECONDS * 4; i++) {
            // Each step moves the looper clock and runs what is due; the real sleep that follows
            // gives the app's background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
            // Only one started intent is taken per step, and the rest wait for later steps;
            // implicit intents without a component are skipped.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started " + next.getComponent().getClassName());
                // The newer activity becomes the one printed and drawn; the earlier one is left
                // running.
                activity = launch(next);
            }
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // WARN and above, which also covers ERROR and ASSERT.
            if (item.type >= android.util.Log.WARN) {
                System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
            }
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(decor);
        // A decor view that was never laid out has zero size, and `createBitmap` rejects that;
        // native graphics mode makes `draw` paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, and the target folder must already exist for the
        // stream to open.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // `setup()` takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden or fully transparent view ends the walk for its whole subtree, even for
        // children that are themselves visible.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
