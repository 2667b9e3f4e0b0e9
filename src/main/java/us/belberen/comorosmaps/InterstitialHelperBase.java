package us.belberen.comorosmaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A base class for helpers implementing a single interstitial.
 */
public abstract class InterstitialHelperBase {

    // Current audio item and receiver of the audio player's broadcasts
    static AudioItem currentItem;
    static AudioServiceReceiver serviceReceiver;
    static boolean awaitingItem;

    // Static - Application context
    static Context appContext = null;

    static LocalBroadcastManager broadcastManager;

    // Action to be taken after the interstitial is done
    private Runnable pendingAction;

    boolean enabled = true;

    protected void onAttachActivity(Activity act) {
        // Nothing happens unless overridden
    }

    protected void onDetachActivity(Activity act) {
        // Nothing happens unless overridden
    }

    protected abstract boolean canShowFor(Activity act);

    protected abstract boolean shouldShow();

    protected abstract boolean isLoaded();

    protected abstract boolean isShowing();

    protected abstract int getState();

    protected abstract void loadAd();

    /**
     * Stores callBack as the pending action, replacing any earlier one not yet run. Each stored
     * action runs at most once, here or from a later lifecycle call.
     */
    public final boolean requestShow(Runnable callBack) {
        // Set the pending action for the request.
        this.pendingAction = callBack;

        // If no interstitial is loaded, run the pending action right away.
        if (getState() == InterstitialState.NOT_LOADED) {
            // With nothing loaded, the action runs at once and no show is asked for.
            this.runPendingAction();
            AdBannerHelper.onInterstitialDone();
            return false;
        }

        // Request a show of the interstitial.
        boolean shown = this.shouldShow();
        // A refused or failed show also runs the action at once; a successful one leaves it for
        // onActivityStopped or onActivityPaused.
        if (!shown || getState() == InterstitialState.FAILED) {
            this.runPendingAction();
            AdBannerHelper.onInterstitialDone();
        }
        return shown;
    }

    /**
     * Clearing after running makes repeated calls from requestShow and the lifecycle hooks no-ops.
     */
    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected final void onActivityStopped() {
        // If the interstitial was clicked or closed, the pending action needs to be run immediately.
        if (getState() == InterstitialState.CLOSED || getState() == InterstitialState.CLICKED) {
            this.runPendingAction();
        }
        AdBannerHelper.onInterstitialDone();
    }

    /**
     * Pausing only runs the action after a click; a closed interstitial waits for
     * onActivityStopped.
     */
    protected final void onActivityPaused() {
        // If the interstitial was clicked, the pending action needs to be run immediately.
        if (getState() == InterstitialState.CLICKED) {
            this.runPendingAction();
        }
        AdBannerHelper.onInterstitialDone();
    }

    protected void onAdClosed() {
        // Nothing happens unless overridden
    }



    /**
     * The MediaService fires this when its state changes
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "".equals(intent.getAction())) {
                String action = intent.getStringExtra("");
                // valueOf throws if the extra is missing or is not a State name. Only Paused does
                // anything: it captures the item once while awaitingItem is set.
                switch (AudioPlayer.State.valueOf(action)) {
                    case Preparing:
                    case Stopped:
                    case Playing:
                        break;
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
