package app.ui;

import com.google.android.material.navigation.NavigationView;
import com.calrevex.ott.activity.CategoryActivity;

/**
 * Holds the activity and navigation view for NavigationView.a_2 and declares no methods.
 */
public class NavigationHolder implements NavigationView.a_2 {
    public final CategoryActivity activity;
    public final NavigationView navView;

    public NavigationHolder(CategoryActivity activity, NavigationView navView) {
        this.activity = activity;
        this.navView = navView;
    }
}
