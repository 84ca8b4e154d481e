/*
 * Reads the Play install referrer and reports the install the first time a referrer is stored on
 * the device. The constructor starts an asynchronous client connection. Its listener calls
 * onInstallReferrerSuccess only on an OK response. That method fills the referrer fields, closes
 * the connection, sets the success flag, saves the referrer in private shared preferences and,
 * unless one was saved before, passes the values to GSNTracker.install. Until that callback runs
 * the fields stay null and isGetReffererSuccess returns false, so getReferrer and
 * getKeyReferrerParam give useful results only afterwards.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class GSNInstallReferrer {

    InstallReferrerClient referrerClient;
    String referrerURL;
    /**
     * Holds the click timestamp in seconds as decimal text; appInstallTime holds the install-begin
     * timestamp in the same form.
     */
    String refClickTime;
    String appInstallTime;
    /**
     * Is 1 when the details report a Play Instant launch, otherwise 0, and is sent to the tracker
     * as "1" or "0".
     */
    int instantLauncher;
    Context ct;
    /**
     * Becomes true only after every detail field has been read and the connection ended; a failure
     * anywhere before that leaves it false.
     */
    boolean isSuccess = false;

    public static final String GSN_TRACKER_PREF = "gsn_tracker_sdk";
    public static final String KEY_REFERRER = "gsn_tracker_sdk_referrer";
    public static final String KEY_INSTANT_LAUNCHER = "gsn_tracker_sdk_instant_launcher";
    public static final String KEY_REFERRER_CLICK_TIME = "gsn_tracker_sdk_referrer_click_time";
    public static final String KEY_APP_INSTALL_TIME = "gsn_tracker_sdk_app_install_time";

    public GSNInstallReferrer(Context context) {
        try {
            ct = context;
            isSuccess = false;
            // Connection is asynchronous, so the referrer fields stay null until
            // onInstallReferrerSetupFinished reports OK and the details are read.
            referrerClient = InstallReferrerClient.newBuilder(ct).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::onInstallReferrerSetupFinished " + responseCode);
                    switch (responseCode) {
                        // OK is the only code that reads details; the others only log or do
                        // nothing.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            onInstallReferrerSuccess();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::init error " + e.getMessage());
        }
    }

    public void onInstallReferrerSuccess() {
        Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::onInstallReferrerSuccess");
        try {
            ReferrerDetails details = referrerClient.getInstallReferrer();
            referrerURL = details.getInstallReferrer();
            refClickTime = String.valueOf(details.getReferrerClickTimestampSeconds());
            appInstallTime = String.valueOf(details.getInstallBeginTimestampSeconds());
            instantLauncher = details.getGooglePlayInstantParam() ? 1 : 0;
            referrerClient.endConnection();
            isSuccess = true;
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "referrerClickTime " + referrerURL);
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "appInstallTime " + appInstallTime);
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "referrerClickTime " + refClickTime);
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "instantExperienceLaunched " + instantLauncher);

            // Only report the install the first time a referrer is stored
            boolean isSubmitInstall = true;
            SharedPreferences pref = ct.getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);
            if (pref != null) {
                // A missing key yields the default "", so both a first run and a previously stored
                // empty referrer count as not yet submitted and lead to another install report.
                String refer = pref.getString(KEY_REFERRER, "");
                if (!refer.equalsIgnoreCase("")) {
                    isSubmitInstall = false;
                } else {
                    Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "SaveInstallReferrer : " + ct.getPackageName() + " : " + referrerURL);
                    pref.edit().putString(KEY_REFERRER, referrerURL).apply();
                }
            }

            // When pref is null the flag stays true, so the install is still reported but nothing
            // is stored.
            if (isSubmitInstall) {
                GSNTracker.install(referrerURL, refClickTime, appInstallTime, String.valueOf(instantLauncher));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::InstallReferrer error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return isSuccess;
    }

    public String getReferrer() {
        return referrerURL;
    }

    /**
     * Treats the referrer as an &-separated list of key=value pairs and returns the value of the
     * first pair whose key matches exactly, or "" if none does. For "utm_source=a&utm_medium=b",
     * the key "utm_medium" gives "b". The text is not URL-decoded, and a value containing "=" is
     * cut at it. A pair with no "=" throws inside the inner try and is skipped. A null referrer
     * throws at the first split, so the outer catch leads to "".
     */
    public String getKeyReferrerParam(String key) {
        String result = "";
        try {
            String[] params = referrerURL.split("&");
            for (int i = 0; i < params.length; i++) {
                try {
                    String[] param = params[i].split("=");
                    if (param[0].equals(key)) {
                        result = param[1];
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer::" + "getKeyReferrerParam " + key + " error " + e.getMessage());
        }
        return result;
    }

    /**
     * Splits str on the regular expression split and returns the piece at index, or "" when index
     * is past the end; ("a_b_c", "_", 1) gives "b". A null str or a negative index throws and also
     * ends in "".
     */
    public String getStringInSplit(String str, String split, int index) {
        String result;

        try {
            String[] array = str.split(split);
            if (array.length > index) {
                result = array[index];
            } else {
                result = "";
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

}
