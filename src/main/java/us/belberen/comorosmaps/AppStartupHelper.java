package us.belberen.comorosmaps;

import android.app.Activity;

/**
 * Numbers the screens in the order they register since the app started.
 */
final class AppStartupHelper {
    private static int registeredCount = 0;

    private AppStartupHelper() {
    }

    /**
     * Returns the index of this screen among those registered since the app started, 0 first.
     */
    static int registerActivity(final Activity activity) {
        return registeredCount++;
    }
}
