/*
 * Stand-in for Firebase Dynamic Links: its client reaches Google's link service only through
 * Google Play services, which cannot run here. See DynamicLink.Builder for the short links it makes;
 * getDynamicLink reads the link that opened the app from the intent's data.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    /** Each short link made here, with the long link it was made from. */
    final Map<Uri, Uri> longLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The deep link (the "link" query parameter) of a long dynamic link, or of the long link that a
     * short link made here stands for; a null result for no data or any other URI.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Unlike the real client, no service call is made: only the intent's data is read.
        Uri data = intent.getData();
        Uri longLink = longLinks.getOrDefault(data, data);
        String deepLink = longLink == null || longLink.isOpaque() ? null : longLink.getQueryParameter("link");
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
