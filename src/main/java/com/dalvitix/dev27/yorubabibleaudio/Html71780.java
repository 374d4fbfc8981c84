/*
 * Hosts one WebView screen that shows bundled or configured HTML, tracks the main page being
 * shown, and sends link clicks either into the view or out to other apps by URL scheme. onCreate
 * sets up the view and picks the first page from an intent extra, from saved state, or from a
 * string resource. The inner page client records currentUrl, drives the refresh menu item through
 * the loading flag, and offers a retry dialog when the current page fails. The chrome client
 * answers geolocation prompts, parking the callback and origin in fields until
 * onRequestPermissionsResult delivers the runtime answer under request code 1. Pause and resume
 * forward to the view's own lifecycle methods and stop or start cookie syncing.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html71780 extends AndromoActivity {
   /**
    * Requested together under request code 1; onRequestPermissionsResult grants location only if
    * every returned result is granted.
    */
   private static String[] LOCATION_PERMISSIONS = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };

   /**
    * Static, so one instance serves every activity of this class; shouldShowAds asks it with the
    * key "none".
    */
   private static AdHelper helper = new AdHelper();

   @Override
   protected final boolean shouldShowAds() { return helper.isEnabled(this, "none"); }

   @Override
   public final String[] getActivityClasses() {
      // Same array that onCreate scans to set activityIndex.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityTitle() { return getString(R.string.Html71780_activity_title); }

   @Override
   protected final void setContentLayout() { setContentView(R.layout.webview_main); }

   private final class ChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants double the page's estimate and ignores the current and total quota values; an
         // estimate of 5,000,000 bytes yields a quota of 10,000,000.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
         // When geolocationEnabled is false, the prompt is refused by the last line of this
         // method.
         if (geolocationEnabled) {
            // Both fine and coarse location must already be granted to answer at once.
            // Otherwise the callback and origin are stored for onRequestPermissionsResult to
            // answer later.
            if (!(ContextCompat.checkSelfPermission(Html71780.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html71780.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
               // Stored because the answer arrives later in onRequestPermissionsResult, which
               // invokes these and then clears them.
               geoCallback = callback;
               geoOrigin = origin;
               // If the system says a rationale is due for either permission, a dialog explains
               // first, and only its OK button goes on to the real request.
               if (ActivityCompat.shouldShowRequestPermissionRationale(Html71780.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html71780.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                           // Declining or cancelling answers the page with a denial so it is not
                           // left waiting.
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html71780.this, LOCATION_PERMISSIONS, 1);
                              return;
                           case DialogInterface.BUTTON_NEGATIVE:
                              geoCallback.invoke(geoOrigin, false, false);
                              return;
                           // Any other button value does nothing.
                           default:
                              return;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog by back or an outside tap also denies, so the page
                        // gets an answer instead of a pending prompt.
                        geoCallback.invoke(geoOrigin, false, false);
                     }
                  };
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html71780.this);
                  builder.setMessage(message);
                  builder.setPositiveButton(android.R.string.ok, clickListener);
                  builder.setNegativeButton(android.R.string.cancel, clickListener);
                  builder.setOnCancelListener(cancelListener);
                  builder.create().show();
                  // Any permission request now comes from the dialog's OK button.
                  return;
               }
               // No rationale needed, so ask directly; the answer comes back through
               // onRequestPermissionsResult.
               ActivityCompat.requestPermissions(Html71780.this, LOCATION_PERMISSIONS, 1);
               return;
            }
            // Both permissions are held, so allow; retain is false, so the view asks again for the
            // next prompt.
            callback.invoke(origin, true, false);
            return;
         }
         callback.invoke(origin, false, false);
      }

   }

   private final class PageWebViewClient extends WebViewClient {
      /**
       * URL last routed by handleUrl or its helpers; when the view is sent to about:blank,
       * handleUrl reloads or re-dispatches this value instead.
       */
      String lastUrl = "";

      /**
       * Acts only when the failing URL is the main page in currentUrl; failures for other URLs are
       * ignored.
       */
      private void handleError(final WebView webView, String failingUrl) {
         if (currentUrl != null && currentUrl.equals(failingUrl)) {
            // Replaces the broken page; onPageStarted skips about:blank, so currentUrl still holds
            // the failed URL for Retry, and onPageFinished clears history so Back does not return
            // to it.
            webView.loadUrl("about:blank");
            // The dialog is shown only while the activity is resumed and not finishing, because a
            // dialog needs a live, visible activity window.
            if (resumed && !isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html71780.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                     if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                     dialogInterface.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      @Override
      public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
         // Keeps currentUrl on the real page so Retry and the refresh menu reload it rather than
         // the blank page.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         // onCreateOptionsMenu reads this flag, so a menu created after the page started still
         // shows the refresh state.
         loading = true;
         startRefresh();
      }

      @Override
      public final void onPageFinished(WebView webView, String url) {
         loading = false;
         // refreshItem stays null until the options menu has been created.
         if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
         }
         // Pushes cookies to storage after each finished page.
         CookieSyncManager.getInstance().sync();
         if (url.equals("about:blank")) {
            // The blank page is reached after a load error; clearing history keeps Back from
            // stepping onto it or the failed page.
            webView.clearHistory();
         }
      }

      @Override
      public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
         handleError(webView, failingUrl);
      }

      /**
       * This request-based form is routed through the same handleError; its currentUrl check
       * filters out errors for other URLs.
       */
      @TargetApi(value = 24)
      @Override
      public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         handleError(webView, request.getUrl().toString());
      }

      @Override
      public final void onLoadResource(WebView webView, String url) {
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
         return super.shouldInterceptRequest(webView, url);
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
         // A null or empty URL is swallowed; returning true keeps the view from loading it.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }
         return handleUrl(webView, Uri.parse(url));
      }

      @TargetApi(value = 24)
      @Override
      public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
         return handleUrl(webView, request.getUrl());
      }

      /**
       * Returns true when the URL is dealt with here so the view must not load it, and false to
       * let the view load it. Checks run in order: app links, fixed schemes, external-handling
       * mode, the asset directory, about:blank, then everything else. For example "tel:123" opens
       * the dialer and returns true, while an https link with externalHandling off reaches the
       * last branch and returns false.
       */
      private boolean handleUrl(WebView webView, Uri uri) {
         String scheme = uri.getScheme();
         String uriStr = uri.toString();
         if (UrlUtils.isAppLink(uri)) {
            if (!IntentFactory.openAppLink(Html71780.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         } else if ("tel".equals(scheme)) {
            openExternal("android.intent.action.DIAL", UriHelper.prepare(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            openIntent(UriHelper.prepare(uri, 5432), scheme);
            return true;
         } else if ("mailto".equals(scheme)) {
            openExternal("android.intent.action.VIEW", UriHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if ("geo".equals(scheme)) {
            openExternal("android.intent.action.VIEW", UriHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if ("market".equals(scheme)) {
            openExternal("android.intent.action.VIEW", UriHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if ("vnd.youtube".equals(scheme)) {
            openExternal("android.intent.action.VIEW", UriHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if (Html71780.this.externalHandling) {
            Uri httpsUri = null;
            String newUrl = null;
            try {
               if (UrlUtils.isWebLink(uri)) {
                  lastUrl = uriStr;
                  return false;
               }
               httpsUri = UriHelper.toExternalUri(uri);
               newUrl = httpsUri.toString();
               try {
                  IntentFactory.openUrl(webView.getContext(), newUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = newUrl;
               return true;
            } catch (Exception e) {
               if (UrlUtils.isWebLink(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                  lastUrl = uriStr;
               } else if (httpsUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(httpsUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = newUrl;
               } else {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                  lastUrl = uriStr;
               }
               return true;
            }
         } else if ("file:///android_asset/webkit/".equals(uriStr)) {
            return false;
         } else if ("about:blank".equalsIgnoreCase(uriStr)) {
            Uri lastUri = Uri.parse(lastUrl);
            boolean shouldOpenInExternal = false;
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();
               if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                  shouldOpenInExternal = true;
               }
            }
            if (shouldOpenInExternal) {
               // lastUri has a non-about scheme, so this call cannot come back into the
               // about:blank branch.
               handleUrl(webView, lastUri);
            } else {
               webView.loadUrl(lastUrl);
            }
            return true;
         } else {
            // Any other URL loads in the view and becomes lastUrl.
            lastUrl = uriStr;
            return false;
         }
      }

      /**
       * Sets lastUrl before starting, so even a failed attempt is what an about:blank navigation
       * returns to. Any exception from startActivity shows the given toast; an alertId of 0
       * suppresses it.
       */
      private boolean openExternal(String action, Uri uri, int alertId) {
         lastUrl = uri.toString();
         try {
            startActivity(new Intent(action, uri));
            return true;
         } catch (Exception e) {
            if (alertId != 0) {
               Toast.makeText(getApplicationContext(), alertId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      /**
       * Like openExternal, but IntentFactory builds the intent from the URI and scheme, and any
       * failure shows the generic no-app toast.
       */
      private boolean openIntent(Uri uri, String scheme) {
         lastUrl = uri.toString();
         try {
            startActivity(IntentFactory.createIntent(uri, scheme));
            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }
   }

   /**
    * Main page URL last started, never about:blank; null until the first page starts, and read by
    * handleError, Retry and the refresh menu.
    */
   private String currentUrl;
   WebView webView;
   private boolean loading;
   private int unusedIndex = -1;
   private boolean externalHandling = false;
   private boolean geolocationEnabled = false;
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;
   /**
    * Null until onCreateOptionsMenu runs; startRefresh and onPageFinished expand and collapse it.
    */
   MenuItem refreshItem;
   /**
    * True between onResume and onPause; gates the connection error dialog.
    */
   private boolean resumed;
   /**
    * Applied to five zoom and viewport settings in onCreate.
    */
   private boolean zoomEnabled = true;

   @Override
   protected final String getActivityType() { return "HTML Archive"; }

   /**
    * Position of this class in R.array.activity_000_classes, or -1 if absent.
    */
   int activityIndex = -1;

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Finds this class in R.array.activity_000_classes by full name. For example, the entry
      // "Html71780" matches "com.dalvitix.dev27.yorubabibleaudio.Html71780" when that is the
      // package name. If no entry matches, the index stays -1.
      if (activityIndex == -1) {
         String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
         String fullClass = getClass().getName();
         String packagePrefix = getPackageName() + ".";
         int index = -1;
         int start = 0;
         int count = activityClasses.length;
         while (start < count) {
            if (fullClass.equals(packagePrefix + activityClasses[start])) {
               index = start;
               break;
            }
            start++;
         }
         activityIndex = index;
      }
      setActivityTitle(R.string.Html71780_activity_title);
      // Must run before the CookieSyncManager.getInstance calls in the page client and in onPause
      // and onResume, which throw IllegalStateException without it.
      CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new ChromeClient());
      // Only flips the view setting; the chrome client checks the same flag before answering
      // prompts.
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new PageWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Points at the app's own databases folder, for example "/data/data/<package>/databases/".
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21.
      if (Build.VERSION.SDK_INT >= 21) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Keeps pinch zoom from setBuiltInZoomControls but hides the on-screen zoom buttons.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // Downloads go to any app that views the URL with its MIME type; if none is found,
      // IntentFactory.openUrl is tried with the URL alone.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException ex) {
               IntentFactory.openUrl(webView.getContext(), url);
            }
         }
      });
      String navPage = "";
      Intent intent = getIntent();
      if (intent != null) {
         // getStringExtra returns null when the extra is absent, which the check below handles.
         navPage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE");
      }
      if (navPage != null && !navPage.equals("")) {
         webView.loadUrl("file:///android_asset/Html71780" + navPage);
      } else if (bundle != null) {
         // Restores the history that onSaveInstanceState stored in this bundle.
         webView.restoreState(bundle);
      } else {
         webView.loadUrl(getString(R.string.Html71780_webview_content));
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Stores the view's history so onCreate can restore it when no navigation extra is given.
      webView.saveState(outState);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for other codes, or with no prompt waiting, go to the superclass.
      if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         return;
      }
      boolean granted = false;
      if (grantResults.length > 0) {
         int length = grantResults.length;
         int i = 0;
         // Access is granted only when the array is non-empty and every entry is
         // PERMISSION_GRANTED. An empty array, as when the request is interrupted, counts as
         // denied.
         while (true) {
            if (i >= length) {
               granted = true;
               break;
            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
               break;
            } else {
               i++;
            }
         }
      }
      // Fields are cleared afterwards so a later result with code 1 cannot reuse an answered
      // callback.
      geoCallback.invoke(geoOrigin, granted, false);
      geoCallback = null;
      geoOrigin = null;
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
   }

   /**
    * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
    */
   protected final void startRefresh() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back walks the view's history first and reaches the superclass only when the view has
      // nowhere to go back to.
      if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
         return super.onKeyDown(keyCode, event);
      }
      webView.goBack();
      return true;
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The menu can appear after onPageStarted, so the loading flag is checked to catch up.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading) {
         startRefresh();
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() != R.id.refresh) {
         return super.onOptionsItemSelected(item);
      }
      if (webView != null) {
         // Loads currentUrl rather than calling reload, so after an error, when the view shows
         // about:blank, refresh returns to the failed page; reload is used only before any page
         // has started.
         if (currentUrl != null) {
            webView.loadUrl(currentUrl);
         } else {
            webView.reload();
         }
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Pauses the view through reflection so a missing method is tolerated.
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Looks up a public no-argument WebView method by name and calls it on the view; does nothing
    * before onCreate sets webView, and lookup or call failures are caught without effect.
    */
   private void invokeWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException e) {
         } catch (InvocationTargetException e2) {
         }
      }
   }
}
