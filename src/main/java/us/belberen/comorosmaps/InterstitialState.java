package us.belberen.comorosmaps;

/**
 * States of an interstitial, as InterstitialHelperBase.getState reports them.
 */
public final class InterstitialState {
    public static final int NOT_LOADED = 0;
    public static final int FAILED = 1;
    public static final int CLOSED = 2;
    public static final int CLICKED = 3;

    private InterstitialState() {
    }
}
