/*
 * Stand-in for Firebase Dynamic Links: its client reaches Google's link service only through
 * Google Play services, which cannot run here. See DynamicLink.Builder for what it computes.
 */
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
