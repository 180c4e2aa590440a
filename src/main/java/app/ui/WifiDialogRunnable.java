/*
 * Builds and shows the Wi-Fi dialog for the category screen, and must run on the UI thread. It
 * stores the dialog's refresh button in activity.retryButton, overwriting any earlier one, and
 * wires it to start a new WifiInfoTask. One task runs straight away, before the dialog is shown.
 * Each run creates a new dialog.
 */
package app.ui;

import android.app.Dialog;
import android.widget.Button;

import com.calrevex.ott.R;
import com.calrevex.ott.activity.CategoryActivity;

public class WifiDialogRunnable implements Runnable {
    public final NavigationHolder holder;

    public WifiDialogRunnable(NavigationHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        final CategoryActivity activity = holder.activity;
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.wifi_dialog_layout);
        activity.retryButton = dialog.findViewById(R.id.refresh_btn);
        // If the layout has no refresh_btn, the dialog still opens, but without a refresh action.
        if (activity.retryButton != null) {
            activity.retryButton.setClickable(true);
            activity.retryButton.setOnClickListener(new RefreshClickListener(activity, dialog));
        }

        activity.new WifiInfoTask(dialog, new UiHandler(activity)).execute();

        dialog.show();
    }
}
