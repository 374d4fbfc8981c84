/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a navigation stays in
 * the view or is handed to another app. onCreate configures the view and attaches ChromeClient,
 * which handles database quota and geolocation prompts, and PageClient, which tracks loads, shows
 * an error dialog and routes URLs. It then picks the first page from an intent extra, saved state
 * or a string resource. PageClient writes the shared currentUrl and pageLoading fields, which the
 * refresh menu item and the error dialog read. A pending geolocation prompt waits in fields until
 * onRequestPermissionsResult answers it for request code 1.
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

/**
 * Activity built on AndromoActivity that fills in the base-class hooks (title, layout, ad switch,
 * type label) and runs the web view described above.
 */
public class Html71778 extends AndromoActivity {


    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is left to the shared static AdHelper, queried with the key "none".
        return appHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html71778_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html71778_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance(), so it is created before any page can load.
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is enabled in the settings only when the geolocationEnabled field is true,
        // and ChromeClient checks the same flag before prompting.
        if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These settings exist only from API 21. From then on, compatibility mode lets an HTTPS
        // page load some HTTP subresources, and third-party cookies are accepted for this view.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //noinspection deprecation
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setDisplayZoomControls(false);
        // The one zoomEnabled flag drives zoom support, built-in zoom, overview mode and wide
        // viewport together, while on-screen zoom buttons stay hidden so pinch zoom works without
        // them.
        webView.getSettings().setSupportZoom(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        //noinspection deprecation
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the view; the URL and MIME type go to any app that accepts
        // ACTION_VIEW, and if none exists IntentFactory.openUrl gets the bare URL instead.
        webView.setDownloadListener(
                new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent,
                                                String contentDisposition, String mimetype,
                                                long contentLength) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            startActivity(intent);
                        }
                        catch (android.content.ActivityNotFoundException anf) {
                            IntentFactory.openUrl(Html71778.this.webView.getContext(), url);
                        }
                    }
                }
        );


        String navPage = "";
        Intent intent = this.getIntent();
        // getStringExtra returns null when the extra is absent, which is why the test below checks
        // for null as well as empty.
        if(intent != null) navPage = intent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE");

        if(!(navPage == null || navPage.equals(""))) {
            String url = "file:///android_asset/Html71778" + navPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // The launching intent is kept across recreation, so when it carries the extra, that
            // page loads again instead of the saved history being restored.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html71778_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad layout is filled again by refreshAds.
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdSize.STANDARD);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the view's back/forward list into the bundle, which onCreate restores only when
        // no navigation extra is present.
        webView.saveState(outState);
    }

    int lastRequestCode = -1;

    private int lastErrorCode = -1;
    /**
     * When true, handleUrlScheme skips the SMS branch and sends every non-web link to an external
     * app; web links still load in the view.
     */
    private boolean externalHandling = false;

    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until then, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * True from onPageStarted until onPageFinished. It lets a menu built mid-load start the
     * spinner late.
     */
    private boolean pageLoading = false;

    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult looks for.
     */
    private static String [] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * The callback and origin of a pending prompt are held here between the permission request and
     * its result, then cleared once answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 1 with a pending prompt is handled here; every other result goes to the base
        // class.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean success = false;
            // Access is granted only when at least one result came back and every entry is
            // granted; an empty array, as from an interrupted request, counts as denial.
            if(grantResults.length > 0) {
                success = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
            }
            // The false third argument means the answer is not retained, so the page is asked
            // again on its next request.
            geoCallback.invoke(geoOrigin, success, false);
            // Clearing both fields keeps a later result from answering the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Chrome client that grants database quota and gates the page's geolocation requests on the
     * flag and on runtime permissions.
     */
    private final class ChromeClient extends WebChromeClient {
        @SuppressWarnings("deprecation")
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long
                currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater
                                                    quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is denied at once and nothing is stored.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // If both permissions are already held, access is granted without any dialog.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html71778.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html71778.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any dialog or request, so the listeners below and
            // onRequestPermissionsResult can answer the same prompt.
            geoCallback = callback;
            geoOrigin = origin;

            // A rationale dialog appears when the system asks for one for either permission;
            // otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html71778.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html71778.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String msg = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the rationale denies the page's request without asking
                                // the system.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            // The positive button goes on to the system permission request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html71778.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                // Dismissing the dialog by back or an outside touch also denies, so the page is
                // not left waiting for an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Html71778.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, dlgListener)
                        .setNegativeButton(android.R.string.cancel, dlgListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            }
            else ActivityCompat.requestPermissions(Html71778.this, locationPermissions, 1);
        }
   }

    /**
     * Web view client that tracks the current page, replaces failed main-page loads with a blank
     * page and a retry dialog, and routes links by scheme.
     */
    private final class PageClient extends WebViewClient {

        /**
         * Last URL this client handed off or let the view load. The about:blank branch replays it,
         * and it starts empty.
         */
        String lastUrl = "";

        private void handleLoadError(WebView view, String failedUrl) {
            // Only a failure of the page in currentUrl counts; failed subresources with other URLs
            // are ignored. Loading about:blank hides the error page, and because onPageStarted
            // skips about:blank, currentUrl still names the failed page for Retry.
            if(currentUrl != null && currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is in front and not finishing, so
                // none is raised on a paused or closing activity.
                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html71778.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads currentUrl, which still holds the page that
                                // failed.
                                view.loadUrl(currentUrl);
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
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //Just track url and page loading states
            if (!url.equals("about:blank")) currentUrl = url;
            // Marks the load as in progress and starts the refresh spinner if the menu already
            // exists.
            pageLoading = true;
            showRefreshSpinner();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapsing the refresh action view stops the spinner.
            if(Html71778.this.refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(Html71778.this.refreshItem);
            // Cookies are written to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // After an error blanked the view, history is cleared so the back key leaves the
            // activity instead of stepping back to the blank or failed page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String
                description, String failingUrl) {
            // Both error overloads pass the failing URL to handleLoadError, which decides whether
            // it was the main page.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL may be a subresource; handleLoadError ignores it unless it matches
            // currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the view does not navigate, and it is still
            // recorded in lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload routes through the same scheme handling as the string
            // overload.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Records the URI before trying, so even a failed hand-off is what about:blank later
         * replays. Any exception yields a toast, unless errorId is 0, and false, which callers
         * ignore.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startActivityWithFallback, but IntentFactory builds the intent from the URI and
         * scheme, and failure always shows the no-app toast.
         */
        private boolean openWithChooser(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentFactory.createIntent(uri, scheme);
                Html71778.this.startActivity(intent);
                return true;
            } catch (Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was consumed, whether handed off or rejected, and false when
         * the view should load it itself. App links are tested before any scheme.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App links are consumed even if opening fails; the toast then names the link's
            // display form.
            if(UrlUtils.isAppLink(uri)) {
                if(!IntentFactory.openAppLink(Html71778.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            Html71778.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The URI is converted to a dial form and opened with ACTION_DIAL, which opens the
                // dialer without placing the call.
                Uri tel = UrlUtils.toDialUri(uri);
                tel = UriHelper.prepare(tel, 5432);

                startActivityWithFallback(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriHelper.prepare(uri, 5432);
                openWithChooser(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = UriHelper.prepare(uri, 5418);

                startActivityWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = UriHelper.prepare(uri, 5418);

                startActivityWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriHelper.prepare(uri, 5432);

                startActivityWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriHelper.prepare(uri, 5383);

                startActivityWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Web links still load in the view; anything else is converted by
                // UriHelper.toExternalUri and opened outside. A missing app only shows a toast,
                // and the link counts as handled.
                if (externalHandling) {
                    Uri newUri = null;
                    String newUrl = null;
                    try {
                        if(UrlUtils.isWebLink(uri)) {
                            this.lastUrl = urlString;
                            return false;
                        }

                        newUri = UriHelper.toExternalUri(uri);
                        newUrl = newUri.toString();
                        try {
                            IntentFactory.openUrl(view.getContext(), newUrl);
                        }
                        catch(ActivityNotFoundException anf) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                        return true;
                    } catch (Exception ignore) {
                        // On any other failure the toast names the best URL known: the original
                        // for a web link, the converted one if conversion succeeded, otherwise the
                        // original.
                        if(UrlUtils.isWebLink(uri)) {
                            Toast.makeText(getApplicationContext(),
                                    Html71778.this.getString(R.string.failed_to_open_url,
                                            UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                        else if (newUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    Html71778.this.getString(R.string.failed_to_open_url,
                                            UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = newUrl;
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                    Html71778.this.getString(R.string.failed_to_open_url,
                                            UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // about:blank is never loaded as a navigation. lastUrl is replayed instead: a
                    // scheme from this list, e.g. geo, goes back through handleUrlScheme, while
                    // anything else, such as an http page, is loaded in the view. Either way the
                    // link is consumed.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean appLink = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        appLink = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (appLink) {
                        handleUrlScheme(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary links are recorded and left to the view to load.
                    lastUrl = urlString;
                    return false;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner, doing nothing until the menu exists.
     */
    protected final void showRefreshSpinner() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Handle back button to navigate to previous pages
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
    protected void onStop(){
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu was built, the spinner starts now.
        if(pageLoading) showRefreshSpinner();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.refresh) {
            if(this.webView != null) {
                // currentUrl is reloaded rather than calling reload(). After an error the view
                // shows about:blank, and reload() would reload only that blank page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * True between onResume and onPause; handleLoadError reads it before showing its dialog.
     */
    private boolean resumed;

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the view through reflection and stops cookie syncing while the activity is in the
        // background.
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

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or one
     * that throws is silently ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        try {
            if (webView != null) {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
        }
        catch(NoSuchMethodException ignore) {
        }
        catch(IllegalAccessException ignore) {
        }
        catch(InvocationTargetException ignore) {
        }
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.AdHelper appHelper = new AndromoActivity.AdHelper();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        // After the base class refreshes, the content ad is loaded again into the same layout
        // onCreate used.
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdSize.STANDARD);
    }

    /**
     * Last URL other than about:blank that began loading, null until the first page starts. The
     * error handler, the Retry button and the refresh item read it.
     */
    private String currentUrl;
}
