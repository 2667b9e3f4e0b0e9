package us.belberen.comorosmaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Handles both buttons of the permission rationale dialog built in Map34888 and WebPageClient.
 */
final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    private final Map34888 activity;

    LocationPermissionClickListener(final Map34888 outerActivity) {
        this.activity = outerActivity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int clickedId) {
        switch (clickedId) {
            // OK asks the system again with request code 1, the code
            // Map34888.onRequestPermissionsResult handles.
            case DialogInterface.BUTTON_POSITIVE:
                // Request the permission. The result will be received in onRequestPermissionsResult(...). If it is granted, call startLocationUpdates again.
                ActivityCompat.requestPermissions(this.activity, Map34888.locationPermissions, 1);
                return;
            // Cancel hides the location marker, then falls through to default, which does nothing.
            case DialogInterface.BUTTON_NEGATIVE:
                // If it has not been granted, remove the marker and indicate that this application doesn't have access.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LocationPermissionClickListener.this.activity.mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            default:
                break;
        }
    }
}
