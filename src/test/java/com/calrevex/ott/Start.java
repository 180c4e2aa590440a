/*
 * Drives the app's launch path in Robolectric with native graphics. The launcher activity named by
 * the package manager is built and set up, and the activity it then starts is built from the
 * intent it recorded. Each screen is drawn into a PNG only once the main looper has been idled.
 * The category screen also waits until its list has rows and ImageLoadTask.tasks is empty, so that
 * its picture holds the loaded images.
 */
package com.calrevex.ott;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.media.ImageLoadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, as a device would: the AAA server stand-in, the manifest's launcher
 * activity under OTTApplication, the main looper running, then the activity that the login opens,
 * until its category list shows; a screenshot of each screen under target/screens/. Outside the
 * default test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Device.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is looked up rather than named, so the run follows whichever activity
        // the manifest marks as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Robolectric's main looper runs posted work only when idled; one simulated second lets
        // the login screen lay out and run its first posted steps before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(login, "login");
        // peek leaves the intent queued, so that getNextStartedActivity on the next line can still
        // take it.
        Device.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity category = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Device.until(() -> ((ListView) category.findViewById(R.id.category_list)).getCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Images load after the list fills, so the task list must empty, and the looper is idled
        // again so that their results reach the views.
        Device.until(() -> ImageLoadTask.tasks.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(category, "category");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw, so screenshot needs an activity that is set up and laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use and leaves it as it is afterwards; its result
        // is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
