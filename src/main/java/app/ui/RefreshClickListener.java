package app.ui;

import android.app.Dialog;
import android.view.View;

import com.calrevex.ott.activity.CategoryActivity;

/**
 * Each click starts a new WifiInfoTask for the same dialog, each with a new UiHandler.
 */
public class RefreshClickListener implements View.OnClickListener {
    public final CategoryActivity activity;
    public final Dialog dialog;

    public RefreshClickListener(CategoryActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.new WifiInfoTask(dialog, new UiHandler(activity)).execute();
    }
}
