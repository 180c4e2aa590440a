/*
 * Handler bound to the Looper of the thread that constructs it; handleMessage only defers to the
 * base Handler, so the messages it receives do nothing further.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;

import com.calrevex.ott.activity.CategoryActivity;

public class UiHandler extends Handler {
    public final CategoryActivity activity;

    public UiHandler(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
