/*
 * Hosts a WebView that shows bundled HTML pages or a configured start URL inside the base
 * activity, with ads, a refresh menu action and back-key history navigation. onCreate configures
 * the WebView and attaches ArchiveChromeClient, which handles storage quota and geolocation
 * prompts, and ArchiveWebViewClient, which routes links and handles load errors. Both clients
 * share the activity's fields: currentUrl and loading are written by page callbacks and read by
 * the refresh menu, and geoCallback and geoOrigin hold a pending geolocation prompt until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and set the resumed flag that decides whether the error dialog may be shown.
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

public class Html71777 extends AndromoActivity
{
    /**
     * Static, so every instance of this activity asks the same helper whether ads are enabled.
     */
    private static AndromoActivity.AdHelper andromoHelper = new AndromoActivity.AdHelper();
    WebView webView;
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int pendingCount = -1;
    /**
     * Decides in handleUrl whether unrecognized schemes are handed to other apps. While it is
     * true, the sms branch's condition is false, so sms links go through the unknown-scheme path
     * instead.
     */
    private boolean handleUnknownSchemes = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the refresh spinner.
     */
    private boolean loading = false;
    /**
     * Read both when the WebView is set up and on every page geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Last page URL that started loading, other than about:blank. Refresh and Retry reload it, and
     * handleLoadError compares against it to tell main-page failures from other failures.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause. It gates the connection-error dialog.
     */
    private boolean resumed;
    /**
     * Held while a location permission request is pending, so the answer from
     * onRequestPermissionsResult can be passed back to the page's origin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final boolean shouldShowAds() {
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html71777_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html71777_activity_title);

        // Creates the sync manager before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());
        // Geolocation in the page follows geolocationEnabled. Prompts check the same flag and are
        // denied in onGeolocationPermissionsShowPrompt when it is false.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());

        // Enables JavaScript, pop-up windows and DOM and database storage. The database path sits
        // under the app's own data directory.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed HTTP content is allowed in compatibility mode and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Pass download links on to an app that can view them
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download is offered to any app that can view the URL with the reported MIME
                // type. If none exists, the URL goes to IntentFactory.openUrl instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exc) {
                    // There were no suitable app found to handle the download URL
                    IntentFactory.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            navPage = startIntent.getStringExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE");
        }

        // An empty extra is treated like a missing one, so saved state or the default page is
        // used.
        if (navPage != null && !navPage.equals("")) {
            // Set Page URL to the one from the intent
            String url = "file:///android_asset/Html71777" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore from saved state
            webView.restoreState(savedInstanceState);
        } else {
            // Set Page URL to the one stored in the strings
            webView.loadUrl(getString(R.string.Html71777_webview_content));
        }

        // Loads a standard-size ad into the layout's ad container. refreshAds repeats this same
        // call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.STANDARD);
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        // Stores the WebView's back/forward list. onCreate restores it only when no navigation
        // extra is present.
        webView.saveState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the location requests of onGeolocationPermissionsShowPrompt. If no geolocation
            // prompt is pending, this case falls through to the default branch on purpose, so
            // super still gets the result.
            case 1:
                // Location is allowed only if at least one result came back and every result is
                // granted. For example, [GRANTED, DENIED] gives false, and an empty array (an
                // interrupted request) also gives false.
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean allow = false;
                    if (grantResults.length > 0) {
                        allow = true;

                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                        }
                    }
                    // The retain flag is false, so the WebView asks again on the page's next
                    // location request.
                    this.geoCallback.invoke(this.geoOrigin, allow, false);
                    // Both fields are cleared, so a later result with code 1 and no prompt pending
                    // goes to super.
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void showRefreshing() {
        // refreshItem stays null until onCreateOptionsMenu runs, so early page starts show no
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. Any
     * lookup or invocation failure is ignored, so a missing method makes the call do nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key steps through WebView history first. Only when there is no earlier page
        // does the activity get the key.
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so onPageStarted and onPageFinished can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed still shows as refreshing.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload() means refresh after a failure
                    // returns to the failed page, not the about:blank placeholder. reload() is
                    // used only when no page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No longer resumed
        invokeWebViewMethod("onPause");

        // Cookie syncing runs only while the activity is in the foreground, matching startSync in
        // onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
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
     * Both location permissions are always requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs. For example, an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html71777.this.geolocationEnabled) {
                // Permissions that are already granted answer the page at once, without any system
                // prompt.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html71777.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html71777.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request is made, so onRequestPermissionsResult or the
                    // dialog listeners can answer the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The explanation dialog appears only when the system says a rationale should
                    // be shown for either permission. Otherwise the request goes straight to the
                    // system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html71777.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html71777.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        //Explain to user that the app needs location permission
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK goes on to the system permission request, whose result
                                // arrives in onRequestPermissionsResult. Cancel denies the page
                                // directly.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html71777.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also denies location to
                                // the page.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html71777.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html71777.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled, every page request is denied without prompting the
                // user.
                callback.invoke(origin, false, false);
            }

        }

    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled, handed to another app or let through to the WebView. The
         * about:blank recovery branch reads it. It starts empty.
         */
        private String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, so a failed launch is still remembered. Any
         * exception from starting the activity is caught and gives false, with a toast only when
         * errorMessage is non-zero.
         */
        private boolean launchActionUri(String action, Uri uri, int errorMessage) {
            boolean result = false;

            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * IntentFactory builds the intent from the URI and a type string. handleUrl passes the URL
         * scheme as that type.
         */
        private boolean launchIntentForUri(Uri uri, String type) {
            boolean result = false;

            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentFactory.createIntent(uri, type);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handed to
         * another app or redirected, and false to let the WebView load it. App links are checked
         * first, then the known schemes, then unknown-scheme handling, then the remaining special
         * URLs.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are checked before any scheme test. They are always consumed, even when
            // opening fails.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentFactory.openAppLink(Html71777.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                String phoneNumber = UrlUtils.getPhoneNumber(uri);
                // The phone number is pulled out of the tel link and rebuilt into a dial URI.
                // ACTION_DIAL opens the dialer without placing the call.
                launchActionUri(Intent.ACTION_DIAL, UriHelper.fromPhoneNumber(phoneNumber, 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriHelper.prepare(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, UriHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleUnknownSchemes) {
                //Attempt to handle URLs that we don't know how to open
                Uri newUri = null;
                String newUrl = null;
                try {
                    // Ordinary web links go back to the WebView (false) and become lastUrl.
                    if (UrlUtils.isWebLink(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    // Other schemes are turned into an external URI and opened outside the
                    // WebView. A missing handler app only shows a toast, and the link still counts
                    // as handled.
                    newUri = UriHelper.toExternalUri(uri);
                    newUrl = newUri.toString();

                    try {
                        IntentFactory.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // Fall through and report the failure
                }

                // Reached only when the conversion or opening threw something other than
                // ActivityNotFoundException. The toast shows the original URL for web links, the
                // converted URL if one was made, or the original URL otherwise.
                if (UrlUtils.isWebLink(uri)) {
                    this.lastUrl = url;
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (newUri != null) {
                    this.lastUrl = newUrl;
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                } else {
                    this.lastUrl = url;
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Recover from a blank page by reopening the last link
                Uri lastUri = Uri.parse(this.lastUrl);
                // If the last URL had one of the listed external schemes, it is sent through
                // handleUrl again. Otherwise the WebView reloads lastUrl. For example, a lastUrl
                // of "mailto:..." reopens the email app, while an http lastUrl is loaded back into
                // the view.
                boolean handle = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handle = true;
                    }
                }

                if (handle) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and left to the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Non-empty URLs are parsed and routed through handleUrl, the same logic the API 24
            // overload uses.
            if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                // Empty URLs are swallowed instead of being loaded
                this.lastUrl = url;
                return true;
            }
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap icon) {
            // about:blank is skipped, so after an error currentUrl still points at the page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            // Shows the spinner, which onPageFinished collapses again.
            showRefreshing();
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Drop the failed page from the back stack
                view.clearHistory();
            }
        }

        private void handleLoadError(final WebView view, String source) {
            // Only failures of the current main page are acted on. Errors whose URL differs from
            // currentUrl are ignored. The failed page is replaced with about:blank, which
            // onPageFinished then clears from history.
            if (currentUrl != null && currentUrl.equals(source)) {
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing, so no
                // dialog is shown for an activity that is not in the foreground.
                if (resumed && !Html71777.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html71777.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed URL here, because
                                // onPageStarted skips about:blank.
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
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback. The failing URL is passed on unchanged.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The newer callback uses the request URL, so it matches currentUrl the same way the
            // older callback does.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request goes through to the default WebView handling.
            return super.shouldInterceptRequest(view, url);
        }

    }
}
