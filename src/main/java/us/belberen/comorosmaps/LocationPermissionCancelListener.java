package us.belberen.comorosmaps;

import android.content.DialogInterface;

/**
 * Dismissing the rationale dialog without a button, for example with Back, is treated like Cancel:
 * the location marker is hidden.
 */
final class LocationPermissionCancelListener implements DialogInterface.OnCancelListener {
    private final Map34888 activity;

    LocationPermissionCancelListener(final Map34888 outerActivity) {
        this.activity = outerActivity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // If it has not been granted, remove the marker and indicate that this application doesn't have access.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                LocationPermissionCancelListener.this.activity.mapView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}
