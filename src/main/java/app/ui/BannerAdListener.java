/*
 * Ad listener for a banner on the category screen, with every callback left empty.
 */
package app.ui;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.calrevex.ott.activity.CategoryActivity;

public class BannerAdListener extends AdListener {
    public BannerAdListener(CategoryActivity activity) {
        super();
    }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // The error's code, message and domain are read into locals, but nothing else is done
            // with them.
            super.onAdFailedToLoad(adError);

            int code = adError.getCode();
            String message = adError.getMessage();
            String domain = adError.getDomain();
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLoaded() {
        }
    }
