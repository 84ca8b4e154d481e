/*
 * Stand-in for Firebase Dynamic Links' DynamicLink (see FirebaseDynamicLinks). The short link is
 * made here instead of by Google's link service: the long link's scheme and host with a path made
 * from the long link's digest, and the preview link is the short link with "?d=1". The short link
 * is remembered so that FirebaseDynamicLinks.getDynamicLink can open it.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DynamicLink {

    public static class Builder {
        private Uri longLink;

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /** Fails for a link without a scheme and a host, which cannot be shortened. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            // The real service resolves short links on its side; here the mapping lives only in
            // this process's memory.
            if (longLink == null || longLink.getScheme() == null || longLink.getHost() == null) {
                return Tasks.forException(new IllegalArgumentException("Cannot shorten " + longLink));
            }
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(longLink.toString().getBytes(StandardCharsets.UTF_8));
                String suffix = new BigInteger(1, digest).toString(36).substring(0, 8);
                Uri shortLink = new Uri.Builder().scheme(longLink.getScheme())
                        .authority(longLink.getAuthority()).path(suffix).build();
                Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
                FirebaseDynamicLinks.getInstance().longLinks.put(shortLink, longLink);
                return Tasks.forResult(new ShortDynamicLink(shortLink, previewLink));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
