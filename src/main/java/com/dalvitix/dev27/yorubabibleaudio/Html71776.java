/*
 * Hosts one WebView screen that first shows a bundled asset page picked by an intent extra, else a
 * restored session, else a default URL from resources. PageClient records the current and last
 * URLs, expands the refresh action while a page loads, sends non-web link schemes to other
 * activities through intents, and swaps a failed main-page load for a blank page plus a retry
 * dialog. ChromeClient grants or defers geolocation prompts, keeping the callback and origin in
 * fields until onRequestPermissionsResult answers them. Pause and resume are passed to the WebView
 * by reflection, and cookie syncing is stopped and started with them.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** WebView activity. */
public class Html71776 extends AndromoActivity 
{		
	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * URL of the last page whose load started, excluding about:blank; refresh and the
	 * no-connection dialog reload it.
	 */
	private String currentUrl;

    int unusedIndex = -1;
    private int unusedCode = -1;

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	// If true, open unhandled protocols with external application, otherwise only use embedded app.
	private boolean useExternalHandler = false;
	/**
	 * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load still shows the refresh item expanded.
	 */
	private boolean loading = false;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while this holds.
	 */
	private boolean resumed;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * A pending geolocation prompt, set together with geoOrigin before permissions are requested
	 * and cleared together once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested at once with request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

	@Override
	protected final boolean shouldShowAds()
	{
		return helper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() 
	{
		return getString(R.string.Html71776_activity_title);
	}

	@Override
	protected final void setContentLayout() 
	{
		setContentView(R.layout.webview_main);
	}

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{        
    	super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html71776_activity_title);

		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
		// run, so this must come before onResume, onPause and onPageFinished call getInstance.
		CookieSyncManager.createInstance(this);
        
        webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance only exist from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		// The plugin-state setter is called only above API 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// One flag drives every zoom setting; the on-screen zoom buttons are hidden so zooming is
		// by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);	
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any activity that views its URL with the given MIME type; when
		// none exists, IntentFactory.openUrl is tried with the plain URL.
		webView.setDownloadListener(new DownloadListener() 
		{
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
		    {
		    	Intent download = new Intent(Intent.ACTION_VIEW);
		    	download.setDataAndType(Uri.parse(url), mimetype);
		    	try
		    	{
		    		startActivity(download);
		    	}
		    	catch (ActivityNotFoundException e)
		    	{
		    		IntentFactory.openUrl(webView.getContext(), url);
		    	}
		    }
		});

		String initialUrl = "";
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, hence the null check below.
		if (intent != null)
			initialUrl = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE");

		// A non-empty extra always wins over saved state; the resource URL loads only when neither
		// is present.
		if (initialUrl != null && !initialUrl.equals(""))
		{
			initialUrl = "file:///android_asset/Html71776" + initialUrl;
			webView.loadUrl(initialUrl);
		}
		else
		if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html71776_webview_content));


		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad, AdSettings.AdSize.STANDARD);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Stores the WebView's history in the bundle that onCreate restores when no page extra is
		// given.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 1 is the request code ChromeClient uses for location permissions.
			case 1:
				if (geoCallback != null && geoOrigin != null)
				{
					// Granted only if there is at least one result and all are granted: an empty
					// array counts as denied, and [GRANTED, DENIED] stops at the second entry with
					// false.
					boolean granted = grantResults.length > 0;
					for (int r: grantResults)
					{
						if (r != PackageManager.PERMISSION_GRANTED)
						{
							granted = false;
							break;
						}
					}
					// Passing false for retain means the WebView will ask again next time; the
					// fields are cleared so a stale callback is never answered twice.
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Can be called from onPageStarted before the menu exists, which is why onCreateOptionsMenu
	 * re-checks loading after finding the item.
	 */
	protected final void showRefreshItem()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back walks the WebView history first; only when there is nothing to go back to does the
		// activity handle it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// findItem returns null if the inflated menu has no refresh entry.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading && refreshItem != null)
			showRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
	        case R.id.refresh:
	    		if (webView != null)
	    		{
					// currentUrl is preferred over reload because after a failed load the WebView
					// shows about:blank, and reload would only reload that blank page.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
	    		}
	            return true;
		}

	    return super.onOptionsItemSelected(item);
    }	
	
	@Override
	protected void onPause()  
	{
		super.onPause();
		// WebView.onPause is looked up by name; if the call fails it is silently skipped.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }

	@Override	
	protected void onResume() 
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}	


	// - - - - - - - - - - WebViewClient - - - - - - - - -
	private final class PageClient extends WebViewClient
	{
		/**
		 * The URL most recently loaded or handed to another app; when the WebView navigates to
		 * about:blank, handleUri returns to or re-dispatches this URL.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the real page after an error replaced it
			// with a blank one.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// If we just cleared the history before a page load, make sure it stays empty
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
		private void showNoConnectionDialog(final WebView view, String url)
		{
			// Only a failure of the page in currentUrl triggers this; a failing resource with a
			// different URL, such as an image, is ignored.
			if (currentUrl != null && currentUrl.equals(url))
			{
				// The blank page replaces the WebView's error page, and since onPageStarted
				// ignores about:blank, Retry and refresh still reload the original URL.
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Html71776.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error overloads route to the same check, passing the URL that failed.
			showNoConnectionDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int code = error.getErrorCode();

			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				// Both overloads end in handleUri; returning true stops the WebView from loading
				// the URL itself.
				Uri uri = Uri.parse(url);
				return handleUri(view, uri);
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}

		/**
		 * Records lastUrl before trying, shows the toast only for a non-zero message id, and
		 * returns whether an activity started; the callers in handleUri ignore that result.
		 */
		private boolean startActivityOrToast(String action, Uri uri, int errorMsgId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMsgId != 0)
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Unlike startActivityOrToast, a failure always shows the generic no-app toast.
		 */
		private boolean openWithIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentFactory.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Checks run in a fixed order: app links, then the fixed schemes, then the
		 * external-handler branch, then the asset and about:blank cases; false lets the WebView
		 * load the URL, true means it was handled or dropped.
		 */
		private boolean handleUri(WebView view, Uri uri)
		{
			String urlScheme = uri.getScheme();
			String urlString = uri.toString();

			if (UrlUtils.isAppLink(uri))
			{
				// Whether or not opening succeeds, the WebView never loads an app link.
				boolean opened = IntentFactory.openAppLink(Html71776.this, uri);
				if (!opened)
				{
					String text = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(urlScheme))
			{
				// tel links always go to the dialer, whatever useExternalHandler says, after
				// conversion by toDialUri.
				startActivityOrToast(Intent.ACTION_DIAL, UriHelper.prepare(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With external handling on, sms and smsto skip this branch and go to the
			// external-handler branch instead.
			if (!useExternalHandler && ("sms".equals(urlScheme) || "smsto".equals(urlScheme)))
			{
				openWithIntent(UriHelper.prepare(uri, 5432), urlScheme);
				return true;
			}
			if ("mailto".equals(urlScheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(urlScheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(urlScheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(urlScheme))
			{
				startActivityOrToast(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (useExternalHandler)
			{
				String actuallyOpened = null;
				Uri cleanUri = null;
				try
				{
					// With external handling on, web links still load inside the WebView.
					boolean googlePlay = UrlUtils.isWebLink(uri);
					// When isWebLink reports true, the URL loads inside the WebView.
					if (googlePlay)
					{
						lastUrl = urlString;
						return false;
					}

					cleanUri = UriHelper.toExternalUri(uri);
					actuallyOpened = cleanUri.toString();

					try
					{
						// ActivityNotFoundException is caught here so lastUrl is still updated and
						// the link is reported as handled.
						IntentFactory.openUrl(view.getContext(), actuallyOpened);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = actuallyOpened;
					return true;
				}
				catch (Exception e)
				{
				}

				// Reached only when something in the try block threw; the toast shows the
				// formatted display URL for web links, the converted URI if conversion succeeded,
				// else the original URI.
				boolean googlePlay = UrlUtils.isWebLink(uri);
				if (googlePlay)
				{
					String text = getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri)));
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				else if (cleanUri != null)
				{
					String text = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(cleanUri));
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
					lastUrl = actuallyOpened;
				}
				else
				{
					String text = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}

				return true;
			}

			// This asset URL is always left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;

			// A navigation to about:blank goes back to lastUrl: if that URL had one of the listed
			// non-web schemes it is dispatched again through handleUri, so a mailto link reopens
			// the mail client instead of the WebView trying to load it; anything else is loaded in
			// the WebView.
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				Uri goBackUri = Uri.parse(lastUrl);
				boolean shouldCall = false;
				if (goBackUri != null)
				{
					String goBackUrlScheme = goBackUri.getScheme();

					if ("andromo".equals(goBackUrlScheme) ||
							"tel".equals(goBackUrlScheme) ||
							"mailto".equals(goBackUrlScheme) ||
							"geo".equals(goBackUrlScheme) ||
							"market".equals(goBackUrlScheme) ||
							"vnd.youtube".equals(goBackUrlScheme) ||
							"sms".equals(goBackUrlScheme) ||
							"smsto".equals(goBackUrlScheme))
						shouldCall = true;
				}

				if (shouldCall)
					handleUri(view, goBackUri);
				else
					view.loadUrl(lastUrl);

				return true;
			}

			// Ordinary URLs are recorded and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}
    }

	// - - - - - - - - - - WebChromeClient - - - - - - - - -
	private final class ChromeClient extends WebChromeClient 
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
	        // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html71776.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html71776.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// With both permissions already held, the origin is granted at once without
					// being retained.
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before any request so onRequestPermissionsResult, or the dialog
					// below, can answer this prompt later.
					geoCallback = callback;
					geoOrigin = origin;

					// When no rationale is needed the system request is shown directly; otherwise
					// an explanatory dialog comes first and its OK button makes the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html71776.this,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html71776.this,
							Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Html71776.this, locationPermissions, 1);
					}
					else
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html71776.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Denies the origin without asking the system for
										// permissions.
										geoCallback.invoke(geoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_NEUTRAL:
										break;
								}
							}
						};

						// Dismissing the dialog by back or by touching outside also denies, so the
						// page is not left waiting for an answer.
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html71776.this).
								setMessage(message).
								setPositiveButton(android.R.string.ok, onClick).
								setNegativeButton(android.R.string.cancel, onClick).
								setOnCancelListener(onCancel).
								create().show();
					}
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	// Calls a no-argument WebView method by name via reflection, ignoring failures.
	private void invokeWebViewMethod(String name)
	{
		// Nothing is called if the WebView has not been created yet.
		if (webView != null)
		{
			Class<WebView> klass = WebView.class;
			Method method;

			try
			{
				// getMethod finds only public methods, including inherited ones; if the method is
				// missing or throws, nothing happens.
				method = klass.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		// Reloads the ad into the same container that onCreate filled.
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad, AdSettings.AdSize.STANDARD);
	}
}
