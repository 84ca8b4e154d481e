/*
 * Stand-in for the Play Store's install-referrer service (a device app), for the tests and the
 * example: it installs a Play Store package that holds the service and binds, for the referrer
 * client, a service that answers with the referrer the run chose.
 */
package org.cocos2dx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStoreReferrer {
    private static final String PLAY_STORE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    public static void install(Application application, final String referrer, final long clickSeconds,
            final long installSeconds, final boolean instant) {
        ComponentName component = new ComponentName(PLAY_STORE, SERVICE);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PLAY_STORE;
        playStore.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(playStore);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));

        Intent bind = new Intent(ACTION).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", clickSeconds);
                details.putLong("install_begin_timestamp_seconds", installSeconds);
                details.putBoolean("google_play_instant", instant);
                return details;
            }
        });
    }
}
