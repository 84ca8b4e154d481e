package org.cocos2dx.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The launcher activity: starts the tracker and tells the engine when the game is visible. The
 * push and local-notification code open the app through it.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GSNTracker.initTracker(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Cocos2dxHelper.onPause();
    }
}
