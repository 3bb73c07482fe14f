/*
 * Hands a URL to whichever app handles ACTION_VIEW for it, started from the caller's context.
 */
package com.prineren.gps.tracker.library.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenUrl {

    /**
     * Opens the address in the browser.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
