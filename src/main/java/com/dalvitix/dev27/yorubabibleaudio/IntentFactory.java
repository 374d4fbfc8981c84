/*
 * Static helpers that start activities through intents. Each helper catches a missing target and
 * shows a toast or returns false instead of throwing.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Builds and starts the intents that hand links and messages to other apps or screens.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * Opens the URL in the app that views it; with none, shows a toast.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an in-app link andromo://&lt;Entry&gt;/&lt;page&gt;: starts the screen named by the entry of
     * R.array.activity_000_classes with the page path as its NAVIGATION_PAGE extra.
     *
     * @return false if no screen of the list matches or it cannot be started
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        // The host is compared without regard to case, and the first entry that matches wins; a
        // link with no host matches nothing, so the method returns false.
        for (String entry : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (entry.equalsIgnoreCase(uri.getHost())) {
                try {
                    // The class is looked up as the app's package name plus the entry, e.g.
                    // "<package>.Entry". A missing class or a failed start is caught by the broad
                    // catch and returns false.
                    Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + entry));
                    intent.putExtra("com.dalvitix.dev27.yorubabibleaudio.NAVIGATION_PAGE", uri.getPath());
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * @param scheme the link's own scheme, sms or smsto
     * @return the intent that opens the messaging app for an sms: or smsto: link
     */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the e-mail composer with the address, subject and text; with no e-mail app, shows a
     * toast. The context may be an application context.
     */
    public static void sendEmail(Context context, String address, String subject, String body) {
        // The mailto URI limits the chooser to e-mail apps; the address is also put in EXTRA_EMAIL
        // for apps that read it from there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Needed when the context is not an Activity, since starting an activity from such a
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }
}
