/*
 * Load callbacks for the login interstitial that keep LoginActivity.interstitialAd in step with
 * the load result. On success, the ad is stored and given a LoginAdCallback bound to this loader.
 * On failure, the field is nulled.
 */
package app.ui;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calrevex.ott.activity.LoginActivity;

public class LoginAdLoadCallback extends InterstitialAdLoadCallback {
    public final LoginActivity activity;

    public LoginAdLoadCallback(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        activity.interstitialAd = interstitialAd;
        // Passing this loader lets the content callback reach the same activity after the ad
        // closes or fails to show.
        activity.interstitialAd.setFullScreenContentCallback(new LoginAdCallback(this));
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        String message = adError.getMessage();
        activity.interstitialAd = null;
    }
}
