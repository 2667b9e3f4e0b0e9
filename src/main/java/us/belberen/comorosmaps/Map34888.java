/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location through a
 * JavaScript bridge registered as andromomap. The page drives location work by calling
 * refreshCurrentLocation and stopLocationRequest, and reads the stored fix back with getLatitude,
 * getLongitude and isLocationAvailable. The activity answers by running page functions such as
 * refreshCurrentLocationMarker and hideMyLocation. State is shared through package-visible fields:
 * WebPageClient sets pageLoading and firstFix on each page load, and the permission listeners read
 * mapView. A location request normally ends after one fix, because onLocationChanged stops updates
 * after handling it, so a newer fix needs another startLocationUpdates call.
 */
package us.belberen.comorosmaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Activity whose toolbar, banner and parent navigation come from AndromoActivity; it also receives
 * location fixes itself, as the LocationListener it passes to the LocationManager.
 */
public class Map34888 extends AndromoActivity implements LocationListener {
    // Location permissions requested by the map
    static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    // Parent activity management variables
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();
    private int pendingIndex = -1;

    // Activity management variables
    int activityIndex = -1;

    // Refresh button marker
    MenuItem refreshItem;

    // Map Webview
    WebView mapView = null;

    // Location handling
    private Location lastLocation = null;
    /**
     * Set only by startLocationUpdates; while it is still null, stopLocationUpdates has nothing to
     * remove.
     */
    private LocationManager locationManager = null;
    /**
     * Every location path, including the bridge methods, checks this flag first; with it false the
     * bridge reports no location and no navigation app, and starts nothing.
     */
    boolean locationEnabled = true;

    // Initial location acquisition
    boolean firstFix = true;

    // Indicates if the page is loading
    boolean pageLoading = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Map34888.parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34888_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Call parent implementation
        super.onCreate(savedInstanceState);

        // Obtain the activity index once
        if (this.activityIndex == -1) {
            // -1 marks an activity that has not been registered yet; the index returned by
            // AppStartupHelper replaces it.
            this.activityIndex = AppStartupHelper.registerActivity(this);
        }

        // Initialize the map object
        setToolbarTitle(R.string.Map34888_activity_title);
        // If the layout has no webViewMap view this is null, and then no page is loaded and no
        // bridge is added.
        this.mapView = findViewById(R.id.webViewMap);
        if (null != this.mapView) {
            // JavaScript must be on for the bundled map page and for the javascript: URLs this
            // activity loads into it.
            this.mapView.getSettings().setJavaScriptEnabled(true);
            this.mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposes JavaScriptInterface to the page as andromomap; its methods read and change
            // this activity's location state.
            this.mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // Each time a page finishes loading, WebPageClient resets firstFix and either starts
            // location updates or asks for permission; it also drives the refresh animation.
            this.mapView.setWebViewClient(new WebPageClient(this));
            this.mapView.loadUrl("file:///android_asset/Map34888/map.html");
        }

        // Display the Ad Banner
        AdBannerHelper.displayBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfig) {
        super.onConfigurationChanged(paramConfig);
        // Skips the page call when the layout gave no map view.
        if (this.mapView != null) {
            // Close any open info window
            runOnUiThread(new Runnable() {
                public void run() {
                    Map34888.this.mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    // Run the refresh animation
    protected final void startRefreshAnimation() {
        // refreshItem exists only after onCreateOptionsMenu has run, so an animation requested
        // earlier is started there instead.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public void onStart() {
        // Call parent implementation
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page load may have started before the menu existed; pageLoading, set by WebPageClient,
        // lets the animation start late.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reloading runs WebPageClient's page callbacks again, which sets firstFix back to
            // true and restarts the location request.
            this.mapView.reload();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the map view to avoid wasting resources
        invokeWebViewMethod("onPause");

        // Stop any location updates, to avoid wasting resources
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Only the WebView resumes here; location updates stopped in onPause start again when the
        // page finishes a load or calls refreshCurrentLocation.
        super.onResume();

        // Resume the map view
        invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display the Ad Banner
        AdBannerHelper.displayBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; if the method can't be
     * found or accessed, or throws, the exception is dropped and nothing else happens.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.mapView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(this.mapView);
                }
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run, so a pause before any
        // request removes nothing.
        if (this.locationEnabled && this.locationManager != null) {
            // Stop listening for updates
            //noinspection MissingPermission
            this.locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code used with locationPermissions here, in
        // LocationPermissionClickListener and in WebPageClient.
        if (requestCode == 1) {
            // The location permission is granted only if every requested permission was granted.
            boolean locationGranted = false;
            // An empty result array, as when the request is interrupted, counts as not granted;
            // otherwise a single denial is enough, e.g. [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                locationGranted = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        locationGranted = false;
                        break;
                    }

                }
            }

            // Start processing location requests again, if it has been granted.
            if (locationGranted) {
                // On a grant, updates start with the current firstFix setting; on a refusal the
                // page hides its location marker.
                startLocationUpdates();
            } else {
                // If it has not been granted, remove the marker and indicate that this application doesn't have access.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Map34888.this.mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            // Handle all other permission results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Picks the best enabled provider for the wanted accuracy and asks it for updates with no
     * minimum time or distance, so a fix is delivered as soon as the provider has one.
     */
    final void startLocationUpdates() {
        // Listen for location updates
        if (this.locationEnabled) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria criteria = new Criteria();
                // The first request after a page load asks for coarse accuracy; later requests,
                // including those from refreshCurrentLocation, ask for fine accuracy.
                if (this.firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true, a null result means no matching provider is enabled; then
                // nothing is requested and lastLocation keeps its value.
                String locationProvider = this.locationManager.getBestProvider(criteria, true);
                // The provider's last known location replaces lastLocation at once and may be
                // null, so the bridge can report no location until a fix arrives.
                if (locationProvider != null) {
                    //noinspection MissingPermission
                    this.locationManager.requestLocationUpdates(locationProvider, 0, 0, this);
                    //noinspection MissingPermission
                    this.lastLocation = this.locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
    }

    /**
     * Handles one fix per request. The first fix after a page load is only stored, and later fixes
     * update the page marker; in both cases updates stop afterwards while the map view exists.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (this.locationEnabled && location != null) {
            // The coarse first fix is stored without redrawing the marker; firstFix then turns
            // false, so the next request asks for fine accuracy.
            if (this.firstFix) {
                // At the first fix point, save the position and stop the location updates.
                this.lastLocation = location;
                stopLocationUpdates();
                this.firstFix = false;
                return;
            }
            if (this.mapView != null) {
                // The page is told refreshCurrentLocationMarker(true) whenever lastLocation is
                // replaced, and false when the stored location is kept.
                if (this.lastLocation == null) {
                    // No previous location: store this one and show it.
                    this.lastLocation = location;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Map34888.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    // A fix without an accuracy value can't be ranked, so the newest fix wins.
                    if (!location.hasAccuracy() || !this.lastLocation.hasAccuracy()) {
                        // Accuracy can't be compared - take the new location
                        this.lastLocation = location;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Map34888.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else {
                        // Location is better if accuracy is smaller. Otherwise only refresh the marker.
                        boolean betterLocation = (int) (location.getAccuracy() - this.lastLocation.getAccuracy()) < 0;
                        // Accuracy is a radius in meters, where smaller is better. The difference
                        // is cut to an int before the test, so 9.5 against 10.0 gives (int) -0.5 =
                        // 0 and the new fix is not taken, while 8.0 against 10.0 gives -2 and it
                        // is.
                        if (betterLocation) {
                            // At this point, the location is more accurate.
                            this.lastLocation = location;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Map34888.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Map34888.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    }
                }
                // Updates stop after each fix handled here, so the page must call
                // refreshCurrentLocation again to get a newer one.
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public class JavaScriptInterface {

        @JavascriptInterface
        public double getLatitude() {
            if (Map34888.this.locationEnabled && Map34888.this.lastLocation != null) {
                return Map34888.this.lastLocation.getLatitude();
            }
            // Returns 0 when no location is held, which can't be told apart from a real zero
            // coordinate; isLocationAvailable answers that question.
            return 0d;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (Map34888.this.locationEnabled && Map34888.this.lastLocation != null) {
                return Map34888.this.lastLocation.getLongitude();
            }
            return 0d;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (Map34888.this.locationEnabled) {
                // Clearing firstFix makes startLocationUpdates ask for fine accuracy and makes
                // onLocationChanged send the first fix straight to the marker.
                Map34888.this.firstFix = false;  // Skip quick location provider setup.

                // Start listening for location updates
                if (locationEnabled) {
                    // Check if the user has location permission.
                    if (ContextCompat.checkSelfPermission(Map34888.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(Map34888.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // If location permission hasn't been granted, ask for it. Otherwise, start the updates.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Map34888.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(Map34888.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            // The location permission has been denied before. Show a dialog asking for permission again.
                            final String message = Map34888.this.getString(R.string.location_permission_request);
                            // Both buttons share one listener: OK requests the permissions again
                            // and Cancel hides the location marker, and dismissing the dialog does
                            // the same through the cancel listener.
                            final LocationPermissionClickListener clickListener = new LocationPermissionClickListener(Map34888.this);
                            final LocationPermissionCancelListener cancelListener = new LocationPermissionCancelListener(Map34888.this);
                            new AlertDialog.Builder(Map34888.this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clickListener)
                                    .setNegativeButton(android.R.string.cancel, clickListener)
                                    .setOnCancelListener(cancelListener)
                                    .create()
                                    .show();
                        } else {
                            // Request the permission. The result will be received in onRequestPermissionsResult(...). If it is granted, call startLocationUpdates again.
                            ActivityCompat.requestPermissions(Map34888.this, locationPermissions, 1);
                        }
                    } else {
                        // With both permissions already granted, updates start at once.
                        startLocationUpdates();
                    }
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map34888.this.locationEnabled) {
                Map34888.this.stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True only once a fix or a last known location has been stored.
            return (Map34888.this.locationEnabled && Map34888.this.lastLocation != null);
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(final double lat, final double lng) {
            if (Map34888.this.locationEnabled) {
                final String latStr = Double.toString(lat);
                final String lngStr = Double.toString(lng);
                // Builds a navigation URI from the coordinates, e.g. -11.7 and 43.25 give
                // google.navigation:q=-11.7,43.25.
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + latStr + "," + lngStr));
                final PackageManager packageManager = Map34888.this.getPackageManager();
                final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // True when at least one activity can handle the intent as a default action; this
                // check does not need a location fix.
                return (activities.size() > 0);
            }
            return false;
        }

        @JavascriptInterface
        public void navigateToLocation(final double lat, final double lng) {
            if (Map34888.this.locationEnabled) {
                final String latStr = Double.toString(lat);
                final String lngStr = Double.toString(lng);
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + latStr + "," + lngStr));
                // Starts the same intent that isNavigationAppAvailable checks, so the page can
                // test with the same coordinates first.
                Map34888.this.startActivity(intent);
            }
        }
    }
}
