/*
 * Full-screen callbacks for the login interstitial, reaching LoginActivity through the
 * LoginAdLoadCallback that created them. Whether the ad is dismissed or fails to show, both paths
 * open CategoryActivity and finish the login screen, so login always moves on. When the ad is
 * shown, the activity's reference to it is cleared.
 */
package app.ui;

import android.content.Intent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.calrevex.ott.activity.CategoryActivity;
import com.calrevex.ott.activity.LoginActivity;

public class LoginAdCallback extends FullScreenContentCallback {
    public final LoginAdLoadCallback loader;

    public LoginAdCallback(LoginAdLoadCallback loader) {
        super();
        this.loader = loader;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        LoginActivity activity = loader.activity;
        Intent viewExoActivity = new Intent(activity.context, CategoryActivity.class);
        activity.startActivity(viewExoActivity);
        // Finishing removes LoginActivity from the back stack, so Back from CategoryActivity does
        // not return to login.
        activity.finish();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        String message = adError.getMessage();
        LoginActivity activity = loader.activity;
        Intent goPlayer = new Intent(activity.context, CategoryActivity.class);
        activity.startActivity(goPlayer);
        activity.finish();
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Nulling the field once the ad is on screen leaves the activity holding no already-shown
        // ad.
        loader.activity.interstitialAd = null;
    }
}
