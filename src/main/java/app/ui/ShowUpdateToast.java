/*
 * Runnable that shows a long update-app toast through the activity held by the parent
 * CheckVersionTask. It must run on a thread with a Looper, such as the UI thread.
 */
package app.ui;

import android.widget.Toast;

import com.calrevex.ott.R;
import com.calrevex.ott.activity.LoginActivity;

public class ShowUpdateToast implements Runnable {
    public final LoginActivity.CheckVersionTask parent;

    public ShowUpdateToast(LoginActivity.CheckVersionTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        LoginActivity activity = parent.activity;
        Toast.makeText(activity.context, activity.getString(R.string.msg_update_app), Toast.LENGTH_LONG).show();
    }
}
