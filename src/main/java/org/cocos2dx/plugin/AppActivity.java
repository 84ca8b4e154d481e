package org.cocos2dx.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The launcher activity: starts the tracker, hands the game the dynamic link that opened the app
 * and tells the engine when the game is visible. The push and local-notification code open the app
 * through it.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppActivityTest expects GSNTracker.getActivity() to return this activity once it is
        // launched.
        GSNTracker.initTracker(this);
        // The result arrives later on the main looper, so the field is only set once the looper
        // has run.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        // A launch without a link leaves the field as it was; nothing here clears
                        // it.
                        if (data != null && data.getLink() != null) {
                            FirebaseAnalytic.dynamicLink = data.getLink().toString();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The engine is told after super. AppActivityTest checks that visibility follows resume
        // and pause.
        Cocos2dxHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Cocos2dxHelper.onPause();
    }
}
