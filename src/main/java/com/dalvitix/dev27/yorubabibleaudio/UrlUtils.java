/*
 * Sorts link Uris by scheme into in-app links, links the WebView loads and tel: links, and returns
 * their display strings unchanged.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tests and display forms of the links the web screens route.
 */
public final class UrlUtils {

    /** The schemes a WebView loads itself: web pages, the bundled file: pages, about: and data:. */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data");

    private UrlUtils() {
    }

    /**
     * @return true for an in-app link (andromo: scheme), e.g. andromo://Html71777/page2.html
     */
    public static boolean isAppLink(Uri uri) {
        // Compared case-sensitively, unlike isWebLink, so an upper-case scheme is not an app link.
        return "andromo".equals(uri.getScheme());
    }

    /**
     * @return true when the WebView loads the link itself rather than an outside app
     */
    public static boolean isWebLink(Uri uri) {
        return uri.getScheme() != null && WEB_SCHEMES.contains(uri.getScheme().toLowerCase());
    }

    /**
     * @return the number of a tel: Uri
     */
    public static String getPhoneNumber(Uri uri) {
        // The decoded part after the scheme: "tel:123" gives "123".
        return uri.getSchemeSpecificPart();
    }

    /**
     * @return the tel: Uri to dial for a tel: link
     */
    public static Uri toDialUri(Uri uri) {
        // Rebuilt from the decoded number, so fromParts applies its own encoding again.
        return Uri.fromParts("tel", getPhoneNumber(uri), null);
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * @return the display form of a URL in a message
     */
    public static String formatUrl(String url) {
        return url;
    }
}
