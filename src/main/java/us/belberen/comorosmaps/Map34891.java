/*
 * Shows a map page loaded from the app's assets in a WebView and feeds it the device location
 * through a JavaScript bridge registered as andromomap. Each time a page finishes loading, the
 * activity checks both location permissions, requests them directly or after an explanatory
 * dialog, and then starts location updates for a coarse first fix. A later refreshCurrentLocation
 * call from the page clears initialFixPending, so the next request asks for a fine fix and reports
 * it back by calling refreshCurrentLocationMarker. Location callbacks write currentLocation, which
 * the page reads through the bridge getters. Each handled update, as well as pausing the activity,
 * unregisters the listener.
 */
package us.belberen.comorosmaps;

import android.Manifest;
import android.content.Context;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is itself the LocationListener: startLocationUpdates passes this to
 * requestLocationUpdates, and stopLocationUpdates passes the same object to removeUpdates, so both
 * must keep using this instance for removal to match the registration.
 */
public class Map34891 extends AndromoActivity implements LocationListener
    {        
		// Location permissions requested at runtime
		static String[] permissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};
		
		// Resolves whether the parent activity is reachable
		private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();
		
		// Index of this screen among those registered
	    int activityIndex = -1;
	    
	    private int lastPermissionRequest = -1;
	    
        // Map View elements
        WebView       mapView              = null;
        /**
         * Last fix the page can read through the bridge. It is null until a fix arrives, and
         * startLocationUpdates can set it back to null when the chosen provider has no last known
         * location. The bridge getters read it while location callbacks and startLocationUpdates
         * replace it.
         */
        private Location      currentLocation      = null;
        /**
         * Set only by startLocationUpdates and kept so stopLocationUpdates can unregister the
         * listener; while it is still null, stopping does nothing.
         */
        private LocationManager locationManager     = null;
        /**
         * Gates every location path: the bridge getters, permission flows, starting and stopping
         * updates, and onLocationChanged all check it first, and with it false the getters report
         * 0.0 and no location.
         */
        boolean         locationEnabled      = true;
        /**
         * Chooses both the accuracy asked for and how the next fix is handled. True asks for a
         * coarse provider and stores the first fix silently; false asks for a fine provider and
         * reports the fix to the page. onPageFinished sets it to true, while
         * refreshCurrentLocation and the first handled fix set it to false.
         */
        boolean         initialFixPending    = true;
        /**
         * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to start the
         * spinner if loading began before the menu existed.
         */
        boolean         pageLoading          = false;
        
        // Refresh element
        MenuItem refreshItem;
        
        // JavaScript interface
        public class JavaScriptInterface
            {
                /**
                 * Bridge methods are called by the WebView from JavaScript on a background thread,
                 * not the main thread. Without a fix this returns 0.0, which the page cannot tell
                 * apart from a real zero latitude, so isLocationAvailable is the way to check
                 * first.
                 */
                @JavascriptInterface
                public double getLatitude()
                    {
                        if (locationEnabled && currentLocation != null)
                            {
                                return currentLocation.getLatitude();
                            }
                        else
                            {
                                return 0.0;
                            }
                    }

                /**
                 * Same rule as getLatitude. Two separate calls can read from different Location
                 * objects if a new fix is stored between them.
                 */
                @JavascriptInterface
                public double getLongitude()
                    {
                        if (locationEnabled && currentLocation != null)
                            {
                                return currentLocation.getLongitude();
                            }
                        else
                            {
                                return 0.0;
                            }
                    }

                /**
                 * Called by the page to ask for a fresh position. It clears initialFixPending
                 * first, so startLocationUpdates will ask for a fine provider and
                 * onLocationChanged will report the result through refreshCurrentLocationMarker
                 * instead of storing it silently. Permissions go through the same check, request
                 * and dialog flow as in onPageFinished.
                 */
                @JavascriptInterface
                public void refreshCurrentLocation()
                    {
                        if (locationEnabled)
                            {
                                // Force initial fix reset
                                initialFixPending = false;

                                if (locationEnabled)
                                    {
			                                	// The activity is captured in a final local so that
			                                	// the anonymous dialog listeners and runnables below
			                                	// can reach it and its mapView.
			                                	final Map34891 activity = Map34891.this;
			                                	
			                                	// Check fine location permission
			                                	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
			                                			ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			                                		{
			                                			// Despite its name, true here means skipping the
			                                			// explanatory dialog and requesting the permissions
			                                			// straight away.
			                                			boolean showRequestDlg = false;
	                                					// shouldShowRequestPermissionRationale is false on a
	                                					// first request and after the user chose not to be
	                                					// asked again. The direct request is used only when
	                                					// neither permission calls for a rationale; if
	                                					// either one does, the dialog is shown first.
	                                					if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
	                                							!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
	                                					    {
	                                							showRequestDlg = true;
	                                					    }
			                                			
	                                					// Request permission
	                                					if (showRequestDlg)
	                                					    {
	                                					    	// Request code 1 is the only code
	                                					    	// onRequestPermissionsResult handles itself; any
	                                					    	// other code is passed on to the superclass.
	                                					    	ActivityCompat.requestPermissions(activity, Map34891.permissions, 1);
	                                					    }
	                                					else
	                                					    {
		                                			    		// Explanation text taken from resources; it is shown
		                                			    		// only when the system indicates a rationale should
		                                			    		// be given.
		                                			    		String message = activity.getString(R.string.location_permission_request);
		                                			    		
		                                			    		// Listener for answer
		                                			    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                                			    				@Override
		                                			    				public void onClick(DialogInterface dialog, int which)
		                                			    				    {
		                                			    						// The same listener is attached to both buttons, so
		                                			    						// the switch on which tells them apart. Other
		                                			    						// values, such as a neutral button, fall through and
		                                			    						// do nothing.
		                                			    						switch (which)     
		                                			    						    {

		                                			    						        case DialogInterface.BUTTON_POSITIVE:
		                                			    						            // Accepting the explanation leads to the real system
		                                			    						            // request, whose answer arrives in
		                                			    						            // onRequestPermissionsResult.
		                                			    						            ActivityCompat.requestPermissions(activity, Map34891.permissions, 1);
		                                			    						            break;

		                                			    						        case DialogInterface.BUTTON_NEGATIVE:
		                                			    						        	// Put function in queue
		                                			    						        	activity.runOnUiThread(new Runnable()
		                                			                            				{
		                                			    						        			@Override
		                                		                            					public void run()
		                                		                            					    {
		                                			    						        				// Declining asks the page to hide its location
		                                			    						        				// display. The call is posted with runOnUiThread
		                                			    						        				// because WebView methods must run on the main
		                                			    						        				// thread.
		                                			    						        				activity.mapView.loadUrl("javascript:hideMyLocation()");
		                                		                            					    }
		                                			                            				});
		                                			    						        	break;
		                                			    						    }
		                                			    				    }
		                                			    		    };
		                                			    		    
		                                			    		// Listener for cancel
		                                			    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			                                			    		{
			                                								// Dismissing the dialog without a button press, for
			                                								// example with the back key, is treated like
			                                								// pressing the negative button.
			                                								@Override
			                                								public void onCancel(DialogInterface dialog)
			                                    			            	{
		                                								 		// Put function in queue
		                                									    activity.runOnUiThread(new Runnable()
		                                    			            				{
		                                    			            					@Override
		                                    			            					public void run()
		                                    			            					    {
		                                            			            				activity.mapView.loadUrl("javascript:hideMyLocation()");
		                                    			            					    }
		                                    			            				});
			                                			    					}
			                                			    		};
			
		                                			    		// Explain why permissions are needed
		                                			    		AlertDialog.Builder prompt = new AlertDialog.Builder(activity);        			    		
		                                			    		// The dialog is built and shown in one chain, with
		                                			    		// both buttons sharing the listener above and
		                                			    		// cancellation covered by cancelListener.
		                                			    		prompt.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	                                					    }
			                                			}
			                                		else
			                                			{
			                                				// Both permissions are already granted, so updates
			                                				// start at once; because initialFixPending was just
			                                				// cleared, this asks for a fine provider.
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
                                // Stops the listener only; currentLocation keeps its last value,
                                // so isLocationAvailable and the getters still report it.
                                stopLocationUpdates();
                            }
                    }

                @JavascriptInterface
                public boolean isLocationAvailable()
                    {
                        // True only when location is enabled and some fix, from the last known
                        // location or a callback, has been stored.
                        return (locationEnabled && currentLocation != null);
                    }

                @JavascriptInterface
                public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude)
                    {
                        if (locationEnabled)
                            {
                                // Asks the package manager whether any activity can open a
                                // navigation URI for the destination. With a destination of -11.7
                                // and 43.25, the URI is "google.navigation:q=-11.7,43.25", built
                                // from the default string form of each double.
                                PackageManager packageManager = getPackageManager();
                                Intent testIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                                // MATCH_DEFAULT_ONLY limits results to activities that accept the
                                // default category, matching what startActivity with this implicit
                                // intent would be able to open.
                                List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                return (list.size() > 0);
                            }
                        else
                            {
                                return false;
                            }
                    }

                @JavascriptInterface
                public void navigateToLocation(double destinationLatitude, double destinationLongitude)
                    {
                        if (locationEnabled)
                            {
                                // Builds the same URI as isNavigationAppAvailable but does no
                                // resolution check of its own; if no activity handles it,
                                // startActivity throws ActivityNotFoundException.
                                Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                                startActivity(navIntent);
                            }
                    }
            }

        @Override
        protected boolean isParentReachable()
            {
                // parentHelper is a static instance shared by all instances of this activity.
                return parentHelper.isReachable(this, "material");
            }

        @Override
        public String[] getParentClassNamesArray()
            {
                // Names of parent screens come from a string-array resource.
                return getResources().getStringArray(R.array.activity_000_classes);
            }

        @Override
        protected String getActivityTitleForAnalytics()
            {
                // Same title resource used for the toolbar in onCreate.
                return getString(R.string.Map34891_activity_title);
            }

        @Override
        protected void setContentView()
            {
                // Set content view
                setContentView(R.layout.map_main);
            }

        @Override
        public void onCreate(Bundle savedInstanceState)
            {
                // The superclass runs first; it is expected to call the overridden setContentView,
                // so the layout holding the map WebView and the ad container exists before the
                // findViewById calls below.
                super.onCreate(savedInstanceState);

                // Obtain the activity index once
                if (activityIndex == -1)
                    {
                        // -1 marks an index that has not been assigned; registration happens only
                        // once per instance, and the result is kept in activityIndex.
                        activityIndex = AppStartupHelper.registerActivity(this);
                    }

                // Set toolbar title
                setToolbarTitle(R.string.Map34891_activity_title);

                // Locate map view
                mapView = findViewById(R.id.webViewMap);
                // If the layout has no map view, all WebView setup and loading is skipped, but the
                // ad banner below is still shown.
                if (mapView != null)
                    {
                        // Enable JavaScript
                        mapView.getSettings().setJavaScriptEnabled(true);
                        // Lets page scripts open windows without a user gesture, in addition to
                        // enabling JavaScript above.
                        mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                        // Add JavaScript interface
                        mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

                        // Track page loading
                        mapView.setWebViewClient(new WebViewClient()
                            {
                                // Fires for the first load and again for every reload from the
                                // refresh menu item, so the spinner and pageLoading follow each
                                // load.
                                @Override
                                public final void onPageStarted(WebView view, String url, Bitmap favicon)
                                    {
                                        // Set flag
                                        pageLoading = true;

                                        // Start activity spinner
                                        Map34891.this.startRefreshSpinner();
                                    }

                                @Override
                                public final void onPageFinished(WebView view, String url)
                                    {
                                        // Set flags
                                        initialFixPending = true;
                                        // Every finished load resets initialFixPending to true, so
                                        // the location request that follows asks for a coarse
                                        // provider and stores its first fix without calling back
                                        // into the page.
                                        pageLoading       = false;

                                        // Start location callback if enabled
                                        if (locationEnabled)
                                            {
	                                            		// Same permission flow as refreshCurrentLocation: it
	                                            		// requests directly when no rationale is needed,
	                                            		// explains first otherwise, and starts updates when
	                                            		// both permissions are already granted.
	                                            		final Map34891 activity = Map34891.this;
	                                            		
	                                            		// Check fine location permission
	                                            		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
	                                            				ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
	                                            			{
	                                            				boolean showRequestDlg = false;
		                                						if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
		                                								!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
		                                						    {
		                                								showRequestDlg = true;
		                                						    }
	                                            				
	                                            				// Request permission
		                                						if (showRequestDlg)
		                                						    {
		                                							    	ActivityCompat.requestPermissions(activity, Map34891.permissions, 1);
		                                						    }
		                                						else
		                                						    {		                                						    		
		                                			    		    		String message = activity.getString(R.string.location_permission_request);
		                                			    		    		
		                                			    		    		// Listener for answer
		                                			    		    		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                                			    		    				@Override
		                                			    		    				public void onClick(DialogInterface dialog, int which)
		                                			    		    				    {
		                                			    		    						switch (which)     
		                                			    		    						    {

		                                			    		    						        case DialogInterface.BUTTON_POSITIVE:
		                                			    		    						            ActivityCompat.requestPermissions(activity, Map34891.permissions, 1);
		                                			    		    						            break;

		                                			    		    						        case DialogInterface.BUTTON_NEGATIVE:
		                                			    		    						        	// Put function in queue
		                                			    		    						        	activity.runOnUiThread(new Runnable()
		                                			                            				{
		                                			    		    						        			@Override
		                                		                            					public void run()
		                                		                            					    {
		                                			    		    						        				activity.mapView.loadUrl("javascript:hideMyLocation()");
		                                		                            					    }
		                                			                            				});
		                                			    		    						        	break;
		                                			    		    						    }
		                                			    		    				    }
		                                			    		    		    };
		                                			    		    		    
		                                			    		    		// Listener for cancel
		                                			    		    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		                                			                            	{
		                                                							@Override
		                                                							public void onCancel(DialogInterface dialog)
		                                	                            			    {
		                                   							        			    // Put function in queue
		                                   								                    activity.runOnUiThread(new Runnable()
		                                	                            					    {
		                                	                            					    	@Override
		                                   	                        				        	public void run()
		                                   	                        				        	    {
																								    activity.mapView.loadUrl("javascript:hideMyLocation()");
		                                    								        			    }
		                                	                            					    });
		                                			                                		}
		                                			                        	};
		
		                                			    	    		    // Explain why permissions are needed
		                                			    	    		    AlertDialog.Builder prompt = new AlertDialog.Builder(activity);        			    		
		                                			    	    		    prompt.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();		                                						    	
		                                						    }		                                							
	                                            			}
	                                            		else
	                                            			{
	                                            				// With initialFixPending just set to true, this
	                                            				// starts coarse updates; the first handled fix is
	                                            				// stored and updates stop.
	                                            				startLocationUpdates();
	                                            			}	
                                            }

                                        // Stop spinner
                                        if (refreshItem != null)
                                            {
                                                // Collapsing the action view ends the spinner that
                                                // startRefreshSpinner began by expanding it.
                                                MenuItemCompat.collapseActionView(refreshItem);
                                            }
                                    }
                            });

                        // Load map
                        mapView.loadUrl("file:///android_asset/Map34891/map.html");
                    }

                // Try inner ad banner
                AdBannerHelper.displayBanner(this, findViewById(R.id.contentAdLayout));
            }

        /**
         * Handles configuration changes
         *
         * @param configuration New configuration
         */
        @Override
        public void onConfigurationChanged(Configuration configuration)
            {
                // Call default function
                super.onConfigurationChanged(configuration);

                // Handle specific map layout
                if (mapView != null)
                    {
                        // Put function in queue
                        runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                    {
                                        // After a configuration change the page is asked to close
                                        // its open info window; the call is posted to the main
                                        // thread as WebView requires.
                                        mapView.loadUrl("javascript:closeActiveInfoWindow()");
                                    }
                            });
                    }
            }

        /**
         * Start refresh spinner
         */
        protected final void startRefreshSpinner()
            {
                // Start refresh spinner
                if (refreshItem != null)
                    {
                        // Does nothing until onCreateOptionsMenu has stored refreshItem, which is
                        // why that method checks pageLoading afterwards.
                        MenuItemCompat.expandActionView(refreshItem);
                    }
            }
        
        /** Called when the activity is starting. */
        @Override
        public void onStart()
            {
                // Only delegates to the superclass; location updates are not started here but
                // after each page load or refresh request.
                super.onStart();
            }

        /** Called when the activity is stopped. */
        @Override
        public void onStop()
            {
                super.onStop();
            }

        /** Called when the options menu is created. */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
            {
                MenuInflater inflater = getMenuInflater();
                // The menu must contain an item with id refresh; if findItem returns null, the
                // spinner methods and onPageFinished skip it.
                inflater.inflate(R.menu.map_options_menu, menu);

                // Store reference to refresh item
                refreshItem = menu.findItem(R.id.refresh);

                // Check if loading is in progress
                if (pageLoading)
                    {
                        // Start spinner
                        startRefreshSpinner();
                    }

                // The superclass result decides whether the menu is shown.
                return super.onCreateOptionsMenu(menu);
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                // Reloading the page runs onPageStarted and onPageFinished again, which restarts
                // the spinner and the whole permission and coarse-fix sequence.
                if (item.getItemId() == R.id.refresh)
                    {
                        // Reload map
                        mapView.reload();

                        // Return true
                        return true;
                    }
                else
                    {
                        // Any item other than refresh is left to the superclass.
                        return super.onOptionsItemSelected(item);
                    }
            }

        /** Called when the activity is paused. */
        @Override
        public void onPause()
            {
                // Default call
                super.onPause();

                // Forward event
                invokeWebViewMethod("onPause");

                // Stop location callbacks
                stopLocationUpdates();
            }

        /** Called when the activity is destroyed. */
        @Override
        public void onDestroy()
            {
                // Only delegates; the listener is already removed in onPause, which runs before
                // this.
                super.onDestroy();
            }

        /** Called when the activity is resumed. */
        @Override
        public void onResume()
            {
                // Default call
                super.onResume();

                // Forward event
                invokeWebViewMethod("onResume");
            }

        /*
         * Called when back button is pressed
         */
        @Override
        public void onBackPressed()
            {
                // Only delegates; back navigation is left to the superclass.
                super.onBackPressed();
            }

        @Override
        protected String getActivityTypeForAnalytics()
            {
                // Type label passed to the superclass analytics, next to the title from
                // getActivityTitleForAnalytics.
                return "Map";
            }

        @Override
        protected boolean isToolbarEnabled()
            {
                // Return enable state
                return true;
            }

        @Override
        protected boolean getHandleCustomWindowColor()
            {
                // This activity does not support window coloring
                return false;
            }

        @Override
        protected boolean isDetailActivity()
            {
                // Marks this screen as not being a detail screen for the superclass.
                return false;
            }

        @Override
        public void onDelayedAdLoad()
            {
                // Call default method
                super.onDelayedAdLoad();

                // Forward to ad helper
                AdBannerHelper.displayBanner(this, findViewById(R.id.contentAdLayout));
            }

        /**
         * Invokes a no-argument WebView method by name, if available
         */
        private void invokeWebViewMethod(String methodName)
            {
                // Used by onPause and onResume to forward those lifecycle events to the map view
                // by name, looking the method up at run time. Without a map view it does nothing.
                if (mapView != null)
                    {
                        try
                            {
                                // getMethod finds only public methods that take no arguments, so
                                // names such as onPause and onResume resolve to WebView's own
                                // methods of that name.
                                Method method = WebView.class.getMethod(methodName);
                                if (method != null)
                                    {
                                        // Any lookup or call failure is caught below and ignored,
                                        // so a missing method or an exception thrown inside it
                                        // never reaches the lifecycle callback.
                                        method.invoke(mapView);
                                    }
                            }
                        catch (NoSuchMethodException noSuchMethod)
                            {
                                // Skip
                            }
                        catch (IllegalAccessException illegalAccess)
                            {
                                // Skip
                            }
                        catch (InvocationTargetException invocationTarget)
                            {
                                // Skip
                            }
                    }
            }

        /**
         * Stops location update
         */
        private void stopLocationUpdates()
            {
                // Stop any location callbacks
                if (locationEnabled && locationManager != null)
                    {
                       // Remove update
                       locationManager.removeUpdates(this);
                    }
            }

        /**
        * Permission request callback
        */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            {
        	    // Handles the answer to the requests made with code 1 in the permission flows;
        	    // other codes go to the superclass.
        	    switch (requestCode)
        	        {
        	        	case 1:
        	        		// An empty result array, which the system can return when a request is
        	        		// interrupted, counts as not granted because the flag starts false.
        	        		boolean permissionsGranted = (grantResults.length > 0);
        	        		// A single denied entry is enough: with fine denied and coarse
        	        		// granted, the loop stops at the first entry and the flag becomes
        	        		// false.
        	        		for (int grantResult : grantResults)
        	        			{
        	        				if (grantResult != PackageManager.PERMISSION_GRANTED)
        	        					{
        	        						permissionsGranted = false;
        	        						break;
        	        					}
        	        			}
        	        		if (permissionsGranted)
        	        			{
									// Starts updates with whatever initialFixPending holds now:
									// coarse after a page load, fine after a refresh request from
									// the page.
									startLocationUpdates();
        	        			}
        	        		else
        	        			{
        	        				// On denial the page is told to hide its location display,
        	        				// posted to the main thread as WebView requires.
        	        				final Map34891 activity = Map34891.this;
	    			                activity.runOnUiThread(new Runnable()
	        						    {
	    	                        		@Override
	    			                    	public void run()
	    		                            	{
	    			                    			mapView.loadUrl("javascript:hideMyLocation()");
	    		                            	}
	        						    });
        	        			}
        	        		break;
        	        	
        	        	default:
        	        		// Codes other than 1 belong to requests made elsewhere and go to the
        	        		// superclass.
        	        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	        }
            }
        
        /**
         * Starts location updates
         */
        final void startLocationUpdates()
            {
                // The LocationManager is fetched again on each call and kept in the field, so a
                // later stopLocationUpdates removes the listener from the same manager.
                if (locationEnabled)
                    {
                        // Check location provider
                        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager != null)
                            {
                                // Create criteria for location provider
                                final Criteria criteria = new Criteria();
                                // Coarse accuracy is asked for while waiting for the first fix
                                // after a page load; otherwise fine accuracy is asked for.
                                // getBestProvider treats the accuracy as a wish, so the provider
                                // it returns may not meet it.
                                if (initialFixPending)
                                    {
                                        // Require coarse fix
                                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                                    }
                                else
                                    {
                                        // Require fine fix
                                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    }

                                // Passing true limits the choice to providers that are enabled;
                                // when none is, getBestProvider returns null and nothing is
                                // requested.
                                String provider = locationManager.getBestProvider(criteria, true);
                                // Minimum time and distance of 0 ask for every update the provider
                                // gives, but onLocationChanged removes the listener after the
                                // first one it handles. getLastKnownLocation replaces
                                // currentLocation straight away and can replace it with null.
                                if (provider != null)
                                    {
                                        // Request location change notifications
                                        locationManager.requestLocationUpdates(provider, 0, 0, this);

                                        // Get last known location
	                                	currentLocation = locationManager.getLastKnownLocation(provider);

                                    }
                            }

                    }
            }

        // Required by LocationListener
        @Override
        public void onProviderDisabled(String provider)
            {
                // Skip
            }

        // Required by LocationListener
        @Override
        public void onProviderEnabled(String provider)
            {
                // Skip
            }

        // Required by LocationListener
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
            {
                // Skip
            }

        @Override
        public void onLocationChanged(Location location)
            {
                // Null locations are ignored. The first fix after a page load is stored and stops
                // updates without telling the page. Later fixes are reported only when mapView
                // exists: they are always stored if no fix is held or if either fix lacks an
                // accuracy, stored when more accurate, and otherwise dropped. In every one of
                // those cases updates stop afterwards; if mapView is null, nothing is stored and
                // updates keep running.
                if (locationEnabled && location != null)
                    {
                        // Check if initial fix is being received
                        if (initialFixPending)
                            {
                                // Save location
                                currentLocation = location;
                                // Stop location callbacks
                                stopLocationUpdates();
                                // Reset flag
                                initialFixPending = false;
                            }
                        else
                            {
                                // Check if WebView is available
                                if (mapView != null)
                                    {
                                        // Check accuracy against existing one
                                        if (currentLocation == null)
                                            {
                                                // Save location
                                                currentLocation = location;
                                                // Refresh location callback
                                                runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                            {
                                                                // No earlier fix exists, so the new one is stored
                                                                // and the page is told to refresh its marker with
                                                                // true.
                                                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                                            }
                                                    });
                                            }
                                        else if (location.hasAccuracy() && currentLocation.hasAccuracy())
                                            {
                                                // Check if new accuracy is better than the old one
                                                if ((int)(location.getAccuracy() - currentLocation.getAccuracy()) < 0)
                                                    {
                                                        // Save location
                                                        currentLocation = location;
                                                        // Refresh location callback
                                                        runOnUiThread(new Runnable()
                                                            {
                                                                // Reached when the accuracy radius shrinks by at
                                                                // least one metre after truncation. New 10.0 and old
                                                                // 13.0 give (int)(-3.0) = -3, so the fix is stored.
                                                                // New 12.5 and old 13.0 give (int)(-0.5) = 0, so the
                                                                // fix falls to the branch below.
                                                                @Override
                                                                public void run()
                                                                    {
                                                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                                                    }
                                                            });
                                                    }
                                                else
                                                    {
                                                        // Refresh location callback
                                                        runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                    {
                                                                        // The new fix is not more accurate, so
                                                                        // currentLocation keeps the old fix and the page is
                                                                        // told to refresh with false.
                                                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                                                    }
                                                            });
                                                    }
                                            }
                                        else
                                            {
                                                // Save location
                                                currentLocation = location;
                                                // Refresh location callback
                                                runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                            {
                                                                // One of the two fixes has no accuracy to compare,
                                                                // so the new fix replaces the old one and the page
                                                                // refreshes with true.
                                                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                                            }
                                                    });
                                            }

                                        // Stop location callbacks
                                        stopLocationUpdates();
                                    }
                            }
                    }
            }
    }
