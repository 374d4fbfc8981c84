/*
 * Reads an email address, subject and body from string resources and hands them to
 * IntentFactory.sendEmail, then records the action through Analytics.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;
import android.content.res.Resources;

public class Email10198 {


    /**
     * Strings come from the application context's resources, while the caller's own context is the
     * one passed on to start the email.
     */
    public void runIntent(final Context context) {
        Resources resources = context.getApplicationContext().getResources();
        final String address = resources.getString(R.string.Email10198_address);
        final String subject = resources.getString(R.string.Email10198_subject);
        final String body = resources.getString(R.string.Email10198_text);
        IntentFactory.sendEmail(context, address, subject, body);
        Analytics.trackEvent("Email", address, subject);
        Analytics.logAction("Email");
    }
}
