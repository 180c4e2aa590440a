/*
 * Runnable that logs in by device: it reads the Settings.Secure ANDROID_ID and starts
 * LoginActivity's LoginTask with "M" and that ID passed as both the second and third arguments.
 */
package app.ui;

import android.os.AsyncTask;
import android.provider.Settings;

import com.calrevex.ott.activity.LoginActivity;

public class DeviceIdLoginTask implements Runnable {
    public final LoginActivity activity;

    public DeviceIdLoginTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // SERIAL_EXECUTOR queues this task behind any other AsyncTask running on the same serial
        // executor.
        activity.new LoginTask("M", deviceId, deviceId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
