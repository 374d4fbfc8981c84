/*
 * Robolectric tests for the app's web screens. Each screen is started through AppHarness, either
 * directly or from the drawer, and is reached through its WebView webView1 and Robolectric's
 * ShadowWebView. Link routing is tested by calling the screen's own WebViewClient and then reading
 * which activity intent, if any, the screen started. Downloads go through the DownloadListener the
 * screen installed. Further tests cover the drawer's e-mail entry and Glide's manifest lookup.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** The web screens, the e-mail entry of the drawer and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * URL prefix of pages bundled in the APK's assets folder. Dropping it from a page URL gives
     * the path that AssetManager.open expects, as the drawer test does.
     */
    private static final String ASSETS = "file:///android_asset/";

    private static Activity open(AppHarness harness, Class<? extends Activity> screen) throws Exception {
        return harness.start(new Intent(harness.app, screen));
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(Activity screen) {
        return shadowOf(webView(screen));
    }

    /** Lets the screen's WebViewClient route a link; returns the intent it started, if any. */
    private static Intent follow(Activity screen, String url) {
        WebViewClient client = web(screen).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(webView(screen), url);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The assertion is keyed by the URL so that a failure names the link. It requires the
        // client to claim a URL exactly when it started an activity: true with an intent means the
        // link left the WebView, and false with none means it loads in place.
        // getNextStartedActivity also takes the intent off Robolectric's list, so successive calls
        // on one screen each see only their own intent.
        assertEquals(url, handled, sent != null);
        return sent;
    }

    private static void assertSent(Intent sent, String action, String scheme, String part) {
        assertEquals(action, sent.getAction());
        assertEquals(scheme, sent.getData().getScheme());
        assertEquals(part, sent.getData().getSchemeSpecificPart());
    }

    @Test
    public void eachWebScreenOpensFromTheDrawerWithItsPage() throws Exception {
        AppHarness harness = new AppHarness();
        Activity start = harness.startApp();
        for (String entry : new String[] {"Html71776", "Html71777", "Html71778", "Html71780", "Facebook28983"}) {
            Activity screen = harness.openFromDrawer(start, entry);
            // Resource names are built from the entry, for example Html71777_webview_content.
            // getIdentifier gives 0 for a missing name, and getString(0) then throws, so an entry
            // without its strings fails here.
            String page = screen.getString(screen.getResources().getIdentifier(entry + "_webview_content", "string", screen.getPackageName()));
            assertEquals(screen.getString(screen.getResources().getIdentifier(entry + "_activity_title", "string", screen.getPackageName())), screen.getTitle().toString());
            assertEquals(page, web(screen).getLastLoadedUrl());
            if (page.startsWith(ASSETS)) {
                // AssetManager.open throws for a missing file, so opening and closing the asset
                // proves the bundled page exists.
                screen.getAssets().open(page.substring(ASSETS.length())).close();
            } else {
                // A page outside the assets is accepted only if it is the site page of the local
                // server on port 8765.
                assertEquals("http://localhost:8765/site/index.html", page);
            }
        }
    }

    @Test
    public void pageLinksLoadInPlaceAndBackStepsThroughHistoryFirst() throws Exception {
        Activity screen = open(new AppHarness(), Html71777.class);
        String first = screen.getString(R.string.Html71777_webview_content);
        String second = ASSETS + "Html71777/page2.html";
        assertNull(follow(screen, second));
        // History is pushed by hand with two entries. The first back press must then call goBack
        // and keep the screen open, and the second, with no earlier entry left, must let the
        // screen finish.
        web(screen).pushEntryToHistory(first);
        web(screen).pushEntryToHistory(second);

        pressBack(screen);
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    private static void pressBack(Activity screen) {
        // A full press, down then up, is sent because the platform Activity starts tracking back
        // on key-down and calls onBackPressed only on the matching key-up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void unreachablePageOffersRetryThatLoadsItAgain() throws Exception {
        AppHarness harness = new AppHarness();
        Activity screen = open(harness, Facebook28983.class);
        String page = screen.getString(R.string.Facebook28983_webview_content);
        WebViewClient client = web(screen).getWebViewClient();
        // onPageStarted comes first, as in a real load, followed by a connection error for the
        // same URL. The screen must then blank itself with about:blank and offer Cancel and Retry.
        client.onPageStarted(webView(screen), page, null);
        client.onReceivedError(webView(screen), WebViewClient.ERROR_CONNECT, "connection refused", page);
        assertEquals("about:blank", web(screen).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands a button click to its listener through a posted message, so idle is
        // called before checking that Retry reloaded the original page.
        harness.idle();
        assertEquals(page, web(screen).getLastLoadedUrl());
    }

    @Test
    public void downloadLinkGoesToAnAppForItsType() throws Exception {
        Activity screen = open(new AppHarness(), Html71780.class);
        String file = "http://localhost:8765/audio/chime.wav";
        // The arguments are URL, user agent, content disposition, MIME type and length. The screen
        // must pass the URL and the given MIME type on in an ACTION_VIEW intent.
        web(screen).getDownloadListener().onDownloadStart(file, "WebView", "attachment", "audio/x-wav", 1000);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse(file), sent.getData());
        assertEquals("audio/x-wav", sent.getType());
    }

    @Test
    public void emailEntryOfTheDrawerOpensTheComposer() throws Exception {
        AppHarness harness = new AppHarness();
        Activity start = harness.startApp();
        Intent sent = harness.tapDrawer(start, "Email10198");
        assertSent(sent, Intent.ACTION_SENDTO, "mailto", "info@example.org");
        // The address must appear both in the mailto URI and as the first element of EXTRA_EMAIL.
        assertEquals("info@example.org", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(start.getString(R.string.Email10198_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(start.getString(R.string.Email10198_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void glideFindsTheProjectModule() {
        // ManifestParser reads the GlideModule meta-data entries of the app's manifest. Exactly
        // one must be declared, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(new AppHarness().app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    /** External handling off (Html71776): app link, tel, sms, mailto, geo, market go out; web and unknown schemes load inside. */
    @Test
    public void linkDispatchWithExternalHandlingOff() throws Exception {
        AppHarness harness = new AppHarness();
        Activity screen = open(harness, Html71776.class);

        // An app link names a screen and a page. The intent must target that screen's class, and
        // starting it must load the page from that screen's own assets folder.
        Intent appLink = follow(screen, "andromo://Html71778/page2.html");
        assertEquals(Html71778.class.getName(), appLink.getComponent().getClassName());
        Activity target = harness.start(appLink);
        assertEquals(ASSETS + "Html71778/page2.html", web(target).getLastLoadedUrl());

        assertSent(follow(screen, "tel:+15550100"), Intent.ACTION_DIAL, "tel", "+15550100");
        // With external handling off, sms goes out as SENDTO and mailto as VIEW, whereas the
        // Html71777 test below expects sms as VIEW.
        assertSent(follow(screen, "sms:+15550100"), Intent.ACTION_SENDTO, "sms", "+15550100");
        assertSent(follow(screen, "mailto:info@example.org"), Intent.ACTION_VIEW, "mailto", "info@example.org");
        assertSent(follow(screen, "geo:6.5244,3.3792"), Intent.ACTION_VIEW, "geo", "6.5244,3.3792");
        assertSent(follow(screen, "market://details?id=x.y"), Intent.ACTION_VIEW, "market", "//details?id=x.y");
        assertNull(follow(screen, "http://localhost:8765/site/page2.html"));
        // With external handling off, an unknown scheme starts nothing and stays in the WebView;
        // the next test expects the opposite.
        assertNull(follow(screen, "whatsapp://send?text=hi"));
    }

    /** External handling on (Html71777): web and bundled pages load inside; sms and unknown schemes go to an outside app. */
    @Test
    public void linkDispatchWithExternalHandlingOn() throws Exception {
        Activity screen = open(new AppHarness(), Html71777.class);
        assertSent(follow(screen, "tel:+15550100"), Intent.ACTION_DIAL, "tel", "+15550100");
        assertSent(follow(screen, "sms:+15550100"), Intent.ACTION_VIEW, "sms", "+15550100");
        assertNull(follow(screen, "https://example.org/"));
        assertNull(follow(screen, ASSETS + "Html71777/index.html"));
        assertSent(follow(screen, "whatsapp://send?text=hi"), Intent.ACTION_VIEW, "whatsapp", "//send?text=hi");
    }
}
