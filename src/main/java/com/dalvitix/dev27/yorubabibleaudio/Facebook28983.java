/*
 * Hosts one WebView screen whose first page is, in order of preference, a bundled asset page named
 * by the launching intent, the saved WebView state, or a start URL from resources.
 * ActivityWebViewClient keeps lastPageUrl and currentUrl up to date as pages start and links are
 * tapped. It sends tel, sms, mailto, geo, market and similar links to other apps through intents.
 * It also shows a retry dialog when the main page fails to load. ActivityWebChromeClient answers
 * page geolocation requests, parking the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin while runtime location permissions are asked, until onRequestPermissionsResult
 * answers it. The activity's lifecycle methods pause and resume the WebView and cookie syncing in
 * step with the activity.
 */
package com.dalvitix.dev27.yorubabibleaudio;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook28983 extends AndromoActivity {

    /**
     * Request code used by both requestPermissions calls and checked in onRequestPermissionsResult
     * to tell location answers apart from other permission results.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
    /**
     * Fine and coarse location are always requested together, and geolocation is granted only if
     * every returned entry is granted.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is left to the shared activityHelper, queried with the fixed key
        // "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Created in onCreate from the layout; invokeWebViewMethod and the refresh menu item check it
     * for null before use.
     */
    WebView webView;
    int statusCode = -1;
    /**
     * Set in onResume and cleared in onPause, so the no-connection dialog is only raised while the
     * screen is in the foreground.
     */
    private boolean resumed;
    /**
     * Last URL whose load started, excluding about:blank. Refresh and Retry reload it, and a
     * failing URL must match it before the no-connection dialog appears.
     */
    private String lastPageUrl;
    /**
     * Null until the options menu is created, so every use checks it first.
     */
    MenuItem refreshItem;
    private int pendingRequest = -1;
    /**
     * When true, handleUrl opens non-web links in other apps and lets sms links take that same
     * path. It starts false and no code in this class changes it.
     */
    private boolean handleExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created in the middle of a load can
     * show the loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation and again on every page prompt; while false,
     * every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a page's geolocation request while the permission dialog is open. Both this field and
     * pendingGeoOrigin are cleared once onRequestPermissionsResult answers the request.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook28983_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook28983_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ActivityWebChromeClient());
        // Only switches the setting on; page prompts are still decided by ActivityWebChromeClient.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places web database storage under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Allow insecure content (http) on https pages
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // enable plugins
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type; if no such
        // app exists, IntentFactory.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, and the checks below treat that
            // the same as an empty string.
            url = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Facebook28983" + url;
        }

        // An acceptable asset page from the intent wins; otherwise saved state is restored, and a
        // fresh start loads the configured URL. An extra whose path has a ".." segment falls
        // through to those cases.
        if (url != null && !url.equals("") && isAssetPageUrl(url)) {
            webView.loadUrl(url);
        } else if (savedInstanceState != null){
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook28983_webview_content));
        }

        // The ad goes into contentAdLayout at standard size; refreshAds repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.STANDARD);
    }

    /**
     * Refuses a URL whose path, after backslashes become slashes, has any segment equal to "..",
     * so the intent cannot step out of the asset folder. For example, "/a/../b" is refused, but
     * "/a/b..c" passes because only whole segments are compared.
     */
    private static boolean isAssetPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        // A URL that parses with no path is refused outright.
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the WebView's back/forward state so onCreate can restore it when no asset page is
        // requested.
        webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only location results while a geolocation request is parked; any other result
        // goes to the base class.
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array counts as denied, as does any single entry that was not
            // granted.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument, false, tells the WebView not to remember this answer for later
            // requests from the same origin.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view as a loading sign; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when no page is left to go back to does
        // the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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
        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the refresh item shows the loading
        // state immediately.
        if (pageLoading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refresh:
                if (webView != null) {
                    // Reloading lastPageUrl rather than the current page means that after an error
                    // the about:blank placeholder is not what gets reloaded.
                    if (lastPageUrl != null) {
                        webView.loadUrl(lastPageUrl);
                    } else {
                        webView.reload();
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView's onPause is called by name through reflection, so a missing method is
        // simply skipped.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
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

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.STANDARD);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup and invocation
     * failures are all ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    private final class ActivityWebViewClient extends WebViewClient {

        /**
         * Last URL that handleUrl or the launch helpers dealt with. An about:blank navigation uses
         * it to repeat a custom-scheme launch or to reload the page.
         */
        String currentUrl = "";

        /**
         * Acts only when the failure is for lastPageUrl, the main page, not a subresource. It
         * replaces the page with about:blank and, if the screen is resumed and not finishing,
         * offers Retry, which reloads lastPageUrl, or Cancel.
         */
        private void showNoConnectionDialog(final WebView view, final String failingUrl) {
            if (lastPageUrl != null && lastPageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook28983.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so Retry and Refresh still point at the page that
            // actually failed.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();

            // Keep about:blank out of the WebView history.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer form of the error callback; both overloads end in showNoConnectionDialog with
            // the failing URL as a string.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On newer platforms the request form is used; both overloads funnel into handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed without loading anything, and currentUrl records
            // that value.
            if ((url == null) || url.equals("")) {
                currentUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Starts an intent with the given action and URI. On any exception it shows the message,
         * unless the id is 0, and returns false. Callers in handleUrl ignore the result and report
         * the link as handled either way.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageResId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Lets IntentFactory build the intent with the link's own scheme as the default; any
         * failure shows the generic no-app message.
         */
        private boolean launchSchemeIntent(Uri uri, String defaultScheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentFactory.createIntent(uri, defaultScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, false to let it load. Checks
         * run in this order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
         * external-handling branch, the internal asset URL, about:blank, then ordinary pages.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String urlString = uri.toString();

            // App links are always consumed, with a toast naming the URL if
            // IntentFactory.openAppLink reports failure.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentFactory.openAppLink(Facebook28983.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                launchActionIntent(Intent.ACTION_DIAL, UriHelper.prepare(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if ((!handleExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(UriHelper.prepare(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web links still load in the WebView, and other URIs are converted by
            // UriHelper.toExternalUri and opened outside. A missing app gives a toast, but the
            // link still counts as handled.
            if (handleExternally) {
                Uri googleUrl = null;
                String googleUrlString = null;
                try {
                    if (UrlUtils.isWebLink(uri)) {
                        currentUrl = urlString;
                        return false;
                    }

                    googleUrl = UriHelper.toExternalUri(uri);
                    googleUrlString = googleUrl.toString();
                    try {
                        IntentFactory.openUrl(view.getContext(), googleUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = googleUrlString;
                    return true;
                } catch (Exception ignore) {
                }

                // Reached only when something above threw. The toast names the web link if it is
                // one, else the converted URI if conversion succeeded, else the original URI.
                if (UrlUtils.isWebLink(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                } else if (googleUrl != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(googleUrl)), Toast.LENGTH_SHORT).show();
                    currentUrl = googleUrlString;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString;
                }
                return true;
            }

            // This exact asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // A navigation to about:blank either repeats the last custom-scheme launch or reloads
            // currentUrl. For example, after a mailto tap currentUrl is the mailto link, so the
            // mail intent starts again instead of a blank page showing.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri currentUri = Uri.parse(currentUrl);
                boolean alreadyHandling = false;
                if (currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    alreadyHandling =
                            "andromo".equals(currentScheme) ||
                                    "tel".equals(currentScheme) ||
                                    "mailto".equals(currentScheme) ||
                                    "geo".equals(currentScheme) ||
                                    "market".equals(currentScheme) ||
                                    "vnd.youtube".equals(currentScheme) ||
                                    "sms".equals(currentScheme) || "smsto".equals(currentScheme);
                }
                if (alreadyHandling) {
                    // the current url has a custom scheme, handle it again
                    handleUrl(view, currentUri);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            }

            // Ordinary pages are recorded and then loaded by the WebView itself.
            currentUrl = urlString;
            return false;
        }
    }

    private final class ActivityWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url_location, String db_name, long quota, long estimatedDatabaseSize,
                                                  long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Each over-quota database is allowed twice its estimated size; an estimate of 5 MB,
            // for example, raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * With geolocation on and both permissions already held, the page is granted at once.
         * Otherwise the callback is parked and permissions are requested, first through a
         * rationale dialog when the platform says one should be shown.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Facebook28983.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Facebook28983.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Remember this request for a callback from onRequestPermissionsResult().
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook28983.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook28983.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String permissionRequest = Facebook28983.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Facebook28983.this, locationPermissions, PERMISSION_REQUEST_CODE_LOCATION);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the page straight away without asking the
                                        // system for permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                    default:
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also denies
                                // the page.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook28983.this);
                        builder
                                .setMessage(permissionRequest)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system permission dialog is shown
                        // directly and its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Facebook28983.this, locationPermissions, PERMISSION_REQUEST_CODE_LOCATION);
                    }
                }
            } else {
                // With geolocation switched off, every prompt is denied and the answer is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
