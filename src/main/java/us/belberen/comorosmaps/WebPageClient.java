package us.belberen.comorosmaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Drives the page-load side of Map34888: the refresh animation while loading, then the location
 * permission check once the page has finished.
 */
final class WebPageClient extends WebViewClient {
    private final Map34888 activity;

    // Constructor
    WebPageClient(final Map34888 outerActivity) {
        this.activity = outerActivity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // pageLoading is set before animating, so an options menu created later also starts the
        // animation.
        this.activity.pageLoading = true;
        this.activity.startRefreshAnimation();
    }

    /**
     * Every finished load, reloads included, resets firstFix, so the first fix is coarse and
     * stored without a marker refresh.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Initialize the first location with a coarse fix
        this.activity.firstFix = true;

        // Start listening for location updates
        this.activity.pageLoading = false;
        // Both fine and coarse permission must be held; lacking either asks for both with request
        // code 1, answered in Map34888.onRequestPermissionsResult.
        if (this.activity.locationEnabled) {
            // Check if the user has location permission.
            if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If location permission hasn't been granted, ask for it. Otherwise, start the updates.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The location permission has been denied before. Show a dialog asking for permission again.
                    final String message = this.activity.getString(R.string.location_permission_request);
                    final LocationPermissionClickListener clickListener = new LocationPermissionClickListener(this.activity);
                    final LocationPermissionCancelListener cancelListener = new LocationPermissionCancelListener(this.activity);
                    new AlertDialog.Builder(this.activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // Request the permission. The result will be received in onRequestPermissionsResult(...). If it is granted, call startLocationUpdates again.
                    ActivityCompat.requestPermissions(this.activity, Map34888.locationPermissions, 1);
                }
            } else {
                this.activity.startLocationUpdates();
            }
        }

        // Stop the refresh animation
        if (this.activity.refreshItem != null) {
            // The animation stops on every finished load, whatever the permission outcome.
            MenuItemCompat.collapseActionView(this.activity.refreshItem);
        }
    }
}
