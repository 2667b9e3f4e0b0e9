package us.belberen.comorosmaps;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial, which is not rebuilt here: it never has an ad, so
 * its state is NOT_LOADED and a requested action runs at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canShowFor(final Activity act) {
        return false;
    }

    @Override
    protected boolean shouldShow() {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean isShowing() {
        return false;
    }

    @Override
    protected int getState() {
        return InterstitialState.NOT_LOADED;
    }

    @Override
    protected void loadAd() {
        // No ad network: nothing loads.
    }
}
