/*
 * Checks AppActivity as the launcher. The package's launch intent resolves to AppActivity, and
 * creating it registers it with GSNTracker. Resume and pause switch Cocos2dxHelper's visibility
 * flag. The dynamic link in the launch intent reaches FirebaseAnalytic until it is reset.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchingTheAppStartsTheTrackerAndTellsTheEngineWhenVisible() {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry must name AppActivity.
        assertEquals(AppActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The tracker keeps this very activity instance.
        assertSame(controller.get(), GSNTracker.getActivity());
        assertTrue(Cocos2dxHelper.isActivityVisible());
        controller.pause();
        assertFalse(Cocos2dxHelper.isActivityVisible());
    }

    @Test
    public void theDynamicLinkThatOpenedTheAppReachesTheGame() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/?link=https://game.example/invite?from=7"));
        FirebaseAnalytic plugin = new FirebaseAnalytic(Robolectric.buildActivity(AppActivity.class, view).setup().get());
        // Idling runs the dynamic-link success listener that stores the link.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://game.example/invite?from=7", plugin.getDynamicLink());
        plugin.resetDynamicLink();
        assertEquals("", plugin.getDynamicLink());

        // A launch without a link leaves the link empty: the listener only writes when a link is
        // present.
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", plugin.getDynamicLink());
    }
}
