/*
 * Runnable that calls LoginActivity.proceedAfterVersionCheck with the activity held by the parent
 * LoginTask.
 */
package app.ui;

import com.calrevex.ott.activity.LoginActivity;

public class RetryLoginTask implements Runnable {
    public final LoginActivity.LoginTask parent;

    public RetryLoginTask(LoginActivity.LoginTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        LoginActivity.proceedAfterVersionCheck(parent.activity);
    }
}
