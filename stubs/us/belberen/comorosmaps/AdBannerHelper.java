package us.belberen.comorosmaps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: no ads are served, so the
 * banner slot stays empty.
 */
public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    public static void displayBanner(final Activity activity, final LinearLayout adLayout) {
        // No ad network: nothing is put in the slot.
    }

    public static void onInterstitialDone() {
        // No banner waits for the interstitial.
    }
}
