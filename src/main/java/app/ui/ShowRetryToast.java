/*
 * Runnable that shows a long try-again toast for the activity held by the parent CheckVersionTask.
 * It is suited to posting to the UI thread from the task.
 */
package app.ui;

import android.widget.Toast;

import com.calrevex.ott.R;
import com.calrevex.ott.activity.LoginActivity;

public class ShowRetryToast implements Runnable {
    public final LoginActivity.CheckVersionTask parent;

    public ShowRetryToast(LoginActivity.CheckVersionTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        LoginActivity activity = parent.activity;
        Toast.makeText(activity.context, activity.getString(R.string.msg_check_app_try_again), Toast.LENGTH_LONG).show();
    }
}
