/*
 * Identity passes and a tel: builder used before Uris go into intents for other apps; neither
 * prepare nor toExternalUri changes its argument.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.net.Uri;

/**
 * Builds the Uris the web screens hand to other apps.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Passes a special-scheme Uri on before it goes into an intent.
     *
     * @param code 5432 (tel, sms, market), 5418 (mailto, geo) or 5383 (vnd.youtube); the Uri goes
     *             out unchanged for each
     */
    public static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /**
     * @param code 5432, as for prepare
     * @return a tel: Uri for the number
     */
    public static Uri fromPhoneNumber(String phoneNumber, int code) {
        // fromParts takes the number as the decoded scheme-specific part, so a character such as
        // '#' is escaped instead of being read as a fragment.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /**
     * @return the Uri to open in an outside app for a link the WebView does not load itself
     */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
