/*
 * Runs each of the three map screens through the same cases under Robolectric. start sets up the
 * permissions and the GPS provider, and then the screen. finishLoad fakes the page's finish, js
 * calls the page bridge by reflection, and fix feeds in a GPS location. Most results are read from
 * the last URL the WebView loaded, where the screen's javascript: calls show up.
 */
package us.belberen.comorosmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each map screen as the program joins it: page, bridge, permissions, location, navigation,
 * refresh and rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Both location permissions, in the order that the result arrays in the permission cases
     * follow.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> maps() {
        // Each case runs once per class, and the {0} name labels each run with its class.
        return Arrays.asList(new Object[][]{{Map34888.class}, {Map34889.class}, {Map34891.class}});
    }

    private final Class<? extends AndromoActivity> mapClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView webView;

    public MapScreensTest(final Class<? extends AndromoActivity> mapClass) {
        this.mapClass = mapClass;
    }

    /**
     * Permissions and the GPS provider are set before setup, so the screen sees them from its
     * first lifecycle call.
     */
    private void start(final boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(LOCATION);
        }
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(mapClass).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewMap);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    /** The page's finish, as the WebView reports it. */
    private void finishLoad() {
        // Calls the screen's WebViewClient directly, as the WebView would after a load. The
        // permission request and the dialog in the cases below follow from this call.
        page().getWebViewClient().onPageFinished(webView, "file:///android_asset/map.html");
    }

    /** Calls the bridge as the page does, by name. */
    private Object js(final String name, final Object... args) throws Exception {
        Object bridge = page().getJavascriptInterface("andromomap");
        for (Method method : bridge.getClass().getMethods()) {
            // Matches by name and argument count only; invoke unboxes the boxed Double arguments
            // for double parameters.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void fix(final float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-11.70);
        location.setLongitude(43.25);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling delivers the simulated fix, and any work it posts, before the case reads the
        // bridge.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void loadsItsOwnPageAndOffersTheBridge() throws Exception {
        start(true);
        String name = mapClass.getSimpleName();
        // Each screen loads map.html from its own asset folder, and that page pulls the shared
        // map.js from one level up.
        assertEquals("file:///android_asset/" + name + "/map.html", page().getLastLoadedUrl());
        InputStream html = activity.getAssets().open(name + "/map.html");
        assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("../map.js"));
        // Before any fix, the bridge reports no location.
        assertEquals(false, js("isLocationAvailable"));
    }

    @Test
    public void grantedStoresTheFirstFixSilentlyThenRefreshesByAccuracy() throws Exception {
        start(true);
        finishLoad();
        fix(10f);
        assertEquals(true, js("isLocationAvailable"));
        assertEquals(-11.70, (Double) js("getLatitude"), 1e-9);
        assertEquals(43.25, (Double) js("getLongitude"), 1e-9);
        // The first fix is only stored: the last URL is still the page, not a javascript: call.
        assertTrue(page().getLastLoadedUrl().endsWith("map.html"));

        js("refreshCurrentLocation");
        fix(8.9f);
        // After refreshCurrentLocation, the 8.9 m fix that follows 10 m redraws the marker with
        // true; the next one, 8.5 m after 8.9 m, redraws it with false.
        assertEquals("javascript:refreshCurrentLocationMarker(true)", page().getLastLoadedUrl());
        js("refreshCurrentLocation");
        fix(8.5f);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", page().getLastLoadedUrl());
    }

    @Test
    public void notGrantedAsksWithCode1AndHidesTheMarkerUnlessGranted() throws Exception {
        start(false);
        finishLoad();
        // With the permissions withheld, the page's finish requests them with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        // One denied result out of the two is enough to hide the marker.
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());
        // Resets the last URL so the next assertion proves a new hideMyLocation call.
        webView.loadUrl("about:blank");
        // An empty result array, as for a cancelled request, also hides the marker.
        activity.onRequestPermissionsResult(1, LOCATION, new int[0]);
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());

        // The permissions are granted in the shadow as well as in the results, so the screen can
        // then take a fix.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        fix(10f);
        assertEquals(true, js("isLocationAvailable"));
    }

    @Test
    public void rationaleDialogAsksAgainOnOkAndHidesTheMarkerOnCancelOrBack() {
        start(false);
        // With a rationale due for fine location, the page's finish shows a dialog instead of
        // asking at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        finishLoad();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK, idling lets the repeated request go out, again with code 1.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        finishLoad();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button leads to a hideMyLocation call once the looper is idled.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());

        finishLoad();
        webView.loadUrl("about:blank");
        // Cancelling the dialog, as Back does, hides the marker too; the blank load before it
        // makes this a fresh call.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:hideMyLocation()", page().getLastLoadedUrl());
    }

    @Test
    public void navigatesOnlyWhereANavigationAppResolves() throws Exception {
        start(true);
        // Nothing resolves the navigation intent yet, so the bridge answers false.
        assertEquals(false, js("isNavigationAppAvailable", -11.7, 43.25));
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=-11.7,43.25"));
        ResolveInfo handler = new ResolveInfo();
        handler.isDefault = true;
        // Registers a handler for this google.navigation URI, after which the same coordinates
        // answer true.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, handler);
        assertEquals(true, js("isNavigationAppAvailable", -11.7, 43.25));

        js("navigateToLocation", -11.7, 43.25);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(navigation.getData(), started.getData());
    }

    @Test
    public void refreshReloadsAndSpinsWhileThePageLoadsAndRotationClosesTheInfoWindow() {
        start(true);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        WebViewClient client = page().getWebViewClient();
        // The page's start expands the refresh item's action view, and the page's finish collapses
        // it.
        client.onPageStarted(webView, page().getLastLoadedUrl(), null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, page().getLastLoadedUrl());
        assertFalse(refresh.isActionViewExpanded());

        activity.onOptionsItemSelected(refresh);
        assertEquals(1, page().getReloadInvocations());

        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape makes the screen call closeActiveInfoWindow on the WebView.
        controller.configurationChange(rotated);
        assertEquals("javascript:closeActiveInfoWindow()", page().getLastLoadedUrl());
    }
}
