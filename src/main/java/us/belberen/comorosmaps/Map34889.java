/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location. The page
 * talks back through a JavaScript bridge named "andromomap". Through it the page reads the stored
 * fix, asks for a new one, or opens turn-by-turn navigation. The activity in turn calls page
 * functions such as hideMyLocation, refreshCurrentLocationMarker and closeActiveInfoWindow. Each
 * finished page load checks permissions (request code 1), then calls startLocationUpdates;
 * onLocationChanged stores the fix in lastLocation and stops updates after one handled fix. The
 * firstFix flag picks coarse accuracy for the silent fix after a load and fine accuracy for later
 * page-driven refreshes.
 */
package us.belberen.comorosmaps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map34889 extends AndromoActivity implements LocationListener
{
	/**
	 * Both location permissions are always requested together under request code 1, and
	 * onRequestPermissionsResult needs every one of them granted.
	 */
	static String[] permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * -1 means this instance has not been registered with AppStartupHelper yet, so onCreate
	 * registers it only once.
	 */
	int activityIndex = -1;
	MenuItem refreshItem;
	private int menuIndex = -1;
	WebView webView = null;
	private Location lastLocation = null;
	private LocationManager locationManager = null;
	boolean locationEnabled = true;
	/**
	 * True right after each page load. It selects a coarse provider, and it makes the next fix be
	 * stored silently, with no marker refresh sent to the page.
	 */
	boolean firstFix = true;
	/**
	 * Set between onPageStarted and onPageFinished so that a menu built mid-load can still expand
	 * the refresh item.
	 */
	boolean pageLoading = false;
	private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[]getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Map34889_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Map";
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected void setContentView ()
	{
		setContentView(R.layout.map_main);
	}

	@Override
	public void onCreate (Bundle bundle)
	{
		super.onCreate(bundle);

		if (activityIndex == -1)
		{
			activityIndex = AppStartupHelper.registerActivity(this);
		}

		setToolbarTitle(R.string.Map34889_activity_title);
		webView = this.findViewById(R.id.webViewMap);

		if (webView != null)
		{
			// The map page needs JavaScript, and it reaches this activity through the "andromomap"
			// global object registered below.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			JavaScriptInterface jsi = new JavaScriptInterface();
			webView.addJavascriptInterface(jsi, "andromomap");

			WebViewClient myClient = new WebViewClient()
			{
				@Override
				public final void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// Marks the load as in progress so onCreateOptionsMenu can expand the refresh
					// item if the menu is created later.
					pageLoading = true;
					updateRefreshItem();
				}
			
				@Override
				public final void onPageFinished(WebView view, String url)
				{
					// Every finished load, including a reload from the refresh item, starts over
					// with a coarse silent fix.
					firstFix = true;
					pageLoading = false;

					if (locationEnabled)
					{
						// Location updates start only when both permissions are held. Otherwise a
						// rationale dialog or a direct request comes first, and the result arrives
						// in onRequestPermissionsResult.
						if (ActivityCompat.checkSelfPermission(Map34889.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
							ActivityCompat.checkSelfPermission(Map34889.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						{
							// check if we should show a "request permissions" dialog
							if (ActivityCompat.shouldShowRequestPermissionRationale(Map34889.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
								ActivityCompat.shouldShowRequestPermissionRationale(Map34889.this, Manifest.permission.ACCESS_COARSE_LOCATION) )
							{
								String message = getString(R.string.location_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick (DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map34889.this, permissions,  1);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												// On a refusal the page hides its own-location
												// marker. WebView calls must run on the UI thread.
												runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														webView.loadUrl("javascript:hideMyLocation()");
													}
												});
												break;
										}
									}
								};
								// Dismissing the dialog by back or an outside tap counts as a
								// refusal.
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel (DialogInterface dialogInterface)
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run ()
											{
												webView.loadUrl("javascript:hideMyLocation()");
											}
										}
										);
									}
								};
								new AlertDialog.Builder(Map34889.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
							}
							else
							{
								ActivityCompat.requestPermissions(Map34889.this, permissions, 1);
							}
						}
						else
						{
							startLocationUpdates();
						}
					}

					if (Map34889.this.refreshItem != null)
					{
						// Undoes the expansion done by updateRefreshItem in onPageStarted.
						MenuItemCompat.collapseActionView(refreshItem);
					}
				}
			};

			webView.setWebViewClient(myClient);
			webView.loadUrl("file:///android_asset/Map34889/map.html");
		}

		LinearLayout layout = this.findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout below the map; onDelayedAdLoad repeats this call
		// later.
		AdBannerHelper.displayBanner(this, layout);
	}

	/**
	 * The WebView calls these bridge methods from its own background thread, not the UI thread, so
	 * any WebView access from here is posted with runOnUiThread.
	 */
	public class JavaScriptInterface
	{
		@JavascriptInterface
		public double getLatitude ()
		{
			if (locationEnabled && lastLocation != null)
			{
				return lastLocation.getLatitude();
			}
			// Returns 0 when there is no fix or location is off, so the page should call
			// isLocationAvailable to tell this apart from a real 0,0 point.
			return 0;
		}

		@JavascriptInterface
		public double getLongitude()
		{
			if (locationEnabled && lastLocation != null)
			{
				return lastLocation.getLongitude();
			}
			return 0;
			}

		@JavascriptInterface
		public void refreshCurrentLocation()
		{
			if (locationEnabled)
			{
				// Clearing firstFix makes startLocationUpdates ask for fine accuracy. It also
				// makes the next fix reach the marker-refresh branch of onLocationChanged.
				firstFix = false;
				
				if (locationEnabled)
				{
					if (ActivityCompat.checkSelfPermission(Map34889.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(Map34889.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						// check if we should show a "request permissions" dialog
						if (ActivityCompat.shouldShowRequestPermissionRationale(Map34889.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Map34889.this, Manifest.permission.ACCESS_COARSE_LOCATION) )
						{
							String message = getString(R.string.location_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick (DialogInterface dialog, int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Map34889.this, permissions,  1);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													webView.loadUrl("javascript:hideMyLocation()");
												}
											});
											break;
									}
								}
							};
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											webView.loadUrl("javascript:hideMyLocation()");
										}
									});
								}
							};
							new AlertDialog.Builder(Map34889.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
						}
						else
						{
							ActivityCompat.requestPermissions(Map34889.this, permissions, 1);
						}
					}
					else
					{
						startLocationUpdates();
					}
				}
			}
		}

		@JavascriptInterface
		public void stopLocationRequest()
        {
            if (locationEnabled)
            {
                    stopLocationUpdates();
            }
        }

        @JavascriptInterface
		public boolean isLocationAvailable()
		{
			if (locationEnabled && lastLocation != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@JavascriptInterface
		public boolean isNavigationAppAvailable (double lat, double lng)
		{
			if (locationEnabled)
			{
				// The doubles are joined with their default text form. For example, 11.7 and 43.25
				// give "google.navigation:q=11.7,43.25". The result is true when the package
				// manager finds at least one default activity for that URI.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
				List<ResolveInfo> activities = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				return activities.size() > 0;
			}
			else
			{
				return false;
			}
		}

		@JavascriptInterface
		public void navigateToLocation (double lat, double lng)
		{
			if (locationEnabled)
			{
				String url = "google.navigation:q=" + lat + "," + lng;
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				// Builds the same navigation URI as isNavigationAppAvailable, which is how the
				// page can check for a handler first.
				startActivity(intent);
			}
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (webView != null)
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public final void run()
				{
					// After rotation or another configuration change, any open info window on the
					// map is closed.
					webView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			}
			);
		}
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.map_options_menu, menu);
		// The menu may be built after loading has begun, so the in-progress state is applied here
		// too.
		this.refreshItem = menu.findItem(R.id.refresh);
		
		if (this.pageLoading)
		{
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId();
		if (id != R.id.refresh)
		{
			return super.onOptionsItemSelected(item);
		}
		// Reloading fires onPageStarted and onPageFinished again, which resets firstFix and reruns
		// the permission and location flow.
		webView.reload();
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Calls WebView.onPause by name through reflection. Lookup or access failures are ignored,
		// and the call is skipped.
		invokeWebViewMethod("onPause");
		// Updates are not restarted in onResume. New ones come only from a page load, a permission
		// grant or refreshCurrentLocation.
		stopLocationUpdates();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdBannerHelper.displayBanner(this, adLayout);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView; nothing
	 * happens when webView is null.
	 */
	private void invokeWebViewMethod (String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				
				if (method != null)
				{
					method.invoke(webView);
				}
			}
			catch (NoSuchMethodException e)
			{}
			catch (IllegalAccessException e)
			{}
			catch (InvocationTargetException e)
			{
				return;
			}
		}
	}

	private void stopLocationUpdates ()
	{
		// locationManager stays null until startLocationUpdates has run, so there is nothing to
		// remove before that.
		if (locationEnabled && locationManager != null)
		{
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1)
		{
			boolean granted = false;

			// An empty result array counts as denied. Otherwise every entry must be granted, so
			// granting only coarse location still hides the marker.
			if (grantResults.length > 0)
			{
				granted = true;

				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			if (granted)
			{
				startLocationUpdates();
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadUrl("javascript:hideMyLocation()");
					}
				});
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	final void startLocationUpdates ()
	{
		if (locationEnabled)
		{
			// The manager is fetched again on every start and kept for stopLocationUpdates.
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			
			if (locationManager != null)
			{
				Criteria criteria = new Criteria();
				
				if (firstFix)
				{
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
				else
				{
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}
				
				// Only enabled providers count. With no match the result is null, nothing is
				// requested and lastLocation keeps its old value.
				String providerName = locationManager.getBestProvider(criteria, true);
				
				if (providerName != null)
				{
					// A minimum time and distance of 0 deliver every update, and onLocationChanged
					// removes the listener after the first one it handles.
					locationManager.requestLocationUpdates(providerName, 0, 0.0f, this);
					// Seeds lastLocation at once from the provider's cached fix. That value may be
					// null, which replaces any earlier fix.
					lastLocation = locationManager.getLastKnownLocation(providerName);
				}
			}
		}
	}

	@Override
	public void onLocationChanged (Location location)
	{
		if (locationEnabled)
		{
			if (location != null)
			{
				// The silent first fix after a page load is stored with no marker refresh, and
				// updates stop at once.
				if (firstFix)
				{
					lastLocation = location;
					stopLocationUpdates();
					firstFix = false;
				}
				else if (this.webView != null)
				{
					// With no earlier fix, any location is accepted and the marker is redrawn with
					// true.
					if (lastLocation == null)
					{
						lastLocation = location;

						this.runOnUiThread(new Runnable()
						{
							public final void run()
							{
								webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
							}
						}
						);
					}
					else
					{
						if (location.hasAccuracy() && lastLocation.hasAccuracy())
						{
							// Accuracy is a radius in meters, so a smaller value is better, and
							// the int cast truncates toward zero. For example, new 12.5 against
							// old 20 gives -7.5, then -7, so the new fix is taken. New 19.6
							// against old 20 gives -0.4, then 0, so the old fix stays and the
							// marker refresh gets false.
							int diff = (int)(location.getAccuracy() - lastLocation.getAccuracy());
							
							if (diff < 0)
							{
								lastLocation = location;
								
								this.runOnUiThread(new Runnable(){
									public final void run()
									{
										webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								}
								);
							}
							else
							{
								this.runOnUiThread(new Runnable(){
									public final void run()
									{
										webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
									}
								}
								);
							}
						}
						else
						{
							// When either fix lacks an accuracy value, the newer one always
							// replaces the stored one.
							lastLocation = location;
							
							this.runOnUiThread(new Runnable(){
								public final void run()
								{
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							}
							);
						}
					}
					// One refresh request from the page yields at most one handled update, because
					// the listener is removed here.
					this.stopLocationUpdates();
				}
			}
		}
	}

}
