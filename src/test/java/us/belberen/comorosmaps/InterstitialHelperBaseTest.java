/*
 * Drives InterstitialHelperBase through SetHelper, whose state and show answer are fixed for each
 * case, and counts how often the requested action runs. The cases check when requestShow runs the
 * action at once and when it waits for onActivityPaused or onActivityStopped. A further case
 * checks that the audio receiver clears the static awaitingItem flag.
 */
package us.belberen.comorosmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    /** An interstitial whose state and answer to a show are set by the test. */
    static class SetHelper extends InterstitialHelperBase {
        int state;
        boolean show;

        SetHelper(final int state, final boolean show) {
            this.state = state;
            this.show = show;
        }

        /**
         * canShowFor and isLoaded always answer true, so only state and show vary between cases.
         */
        protected boolean canShowFor(android.app.Activity act) { return true; }
        protected boolean shouldShow() { return show; }
        protected boolean isLoaded() { return true; }
        protected boolean isShowing() { return show; }
        protected int getState() { return state; }
        protected void loadAd() { }
    }

    /**
     * JUnit makes a new instance for each test, so runs starts at 0 in each test and counts up
     * across that test's asserts.
     */
    private int runs;
    private final Runnable action = new Runnable() {
        public void run() {
            runs++;
        }
    };

    @Test
    public void nothingLoadedARefusedOrAFailedShowRunsTheActionAtOnce() {
        assertFalse(new SetHelper(InterstitialState.NOT_LOADED, true).requestShow(action));
        assertEquals(1, runs);
        assertFalse(new SetHelper(InterstitialState.CLOSED, false).requestShow(action));
        assertEquals(2, runs);
        // A FAILED state makes requestShow return true, yet the action still runs at once: runs
        // goes from 2 to 3.
        assertTrue(new SetHelper(InterstitialState.FAILED, true).requestShow(action));
        assertEquals(3, runs);
    }

    @Test
    public void aShownInterstitialRunsTheActionWhenTheScreenStopsAfterCloseOrPausesAfterClick() {
        SetHelper closed = new SetHelper(InterstitialState.CLOSED, true);
        assertTrue(closed.requestShow(action));
        // A closed interstitial holds the action through the pause; only the stop runs it.
        closed.onActivityPaused();
        assertEquals(0, runs);
        closed.onActivityStopped();
        assertEquals(1, runs);

        SetHelper clicked = new SetHelper(InterstitialState.CLICKED, true);
        clicked.requestShow(action);
        clicked.onActivityPaused();
        clicked.onActivityStopped();
        assertEquals(2, runs);
    }

    @Test
    public void aPausedBroadcastClearsAwaitingItem() {
        // awaitingItem is static, so it is set true first to show that the Paused broadcast is
        // what clears it.
        InterstitialHelperBase.awaitingItem = true;
        new InterstitialHelperBase.AudioServiceReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("").putExtra("", AudioPlayer.State.Paused.name()));
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
