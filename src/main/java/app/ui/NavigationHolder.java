/*
 * Routes navigation-menu selections on the category screen to the Wi-Fi dialog.
 * onNavigationItemSelected ignores which item was chosen and posts a WifiDialogRunnable to the UI
 * thread. That runnable reads the activity back from this holder.
 */
package app.ui;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.calrevex.ott.activity.CategoryActivity;

/**
 * Holds the activity and navigation view for NavigationView.OnNavigationItemSelectedListener. Any
 * item opens the Wi-Fi dialog.
 */
public class NavigationHolder implements NavigationView.OnNavigationItemSelectedListener {
    public final CategoryActivity activity;
    public final NavigationView navView;

    public NavigationHolder(CategoryActivity activity, NavigationView navView) {
        this.activity = activity;
        this.navView = navView;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // runOnUiThread runs the runnable at once when called on the UI thread, and posts it
        // otherwise, so the dialog is always built there.
        activity.runOnUiThread(new WifiDialogRunnable(this));
        // Returning true tells NavigationView to show the item as selected.
        return true;
    }
}
