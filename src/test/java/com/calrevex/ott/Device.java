package com.calrevex.ott;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import aaa.AaaServer;

import app.media.AppState;
import app.media.HttpHelper;
import app.media.ImageLoadTask;

import com.calrevex.ott.activity.CategoryActivity;
import com.calrevex.ott.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for tests and the start: the AAA server stand-in, the device's ANDROID_ID,
 * the app's shared state as at a fresh start, and the main looper's clock.
 */
public final class Device {
    public static final String ANDROID_ID = "5c1e0d2a9b7f4e31";

    public static void reset() throws Exception {
        AaaServer.start(443);
        AaaServer.versionType = "A";
        AaaServer.versionCode = 1;
        AaaServer.versionCheckOpen = true;
        AaaServer.versionCheckDown = false;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        AppState.ready = true;
        AppState.config = null;
        AppState.aaaClient = null;
        AppState.savedToken = null;
        AppState.networkInfo = null;
        AppState.session = null;
        HttpHelper.extraHosts = new ArrayList<>();
        ImageLoadTask.tasks.clear();
        ImageLoadTask.lastUpdateTimes.clear();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Starts the launcher, lets the device-id login run and starts the activity that it opens. */
    public static ActivityController<CategoryActivity> login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class, next).setup();
        until(() -> ((android.widget.ListView) category.get().findViewById(R.id.category_list)).getAdapter() != null);
        return category;
    }
}
