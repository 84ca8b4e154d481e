/*
 * Checks the Firebase plugin under Robolectric by reading what it logs: events that Firebase
 * Analytics writes under the "FA" tag, and scripts that the bridge logs under its own tag for the
 * game. The analytics test feeds malformed and typed JSON to logEvent. The dynamic-link tests
 * start a link request, drain the main looper so it completes, then read the JSON status that
 * resultCreateDynamicLink returns. setUp binds the measurement service and makes "FA" loggable
 * before any test runs.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;
import com.zaltatia.tracker.GSNTrackerTest;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticTest {
    private FirebaseAnalytic plugin;

    /** Firebase Analytics logs events once its measurement service is bound and the app may use the network. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ComponentName measurement = new ComponentName(app, AppMeasurementService.class);
        // bindService for this component hands back the binder of an AppMeasurementService that
        // Robolectric creates, answering the START action intent.
        shadowOf(app).setComponentNameAndServiceForBindService(measurement, Robolectric.buildService(AppMeasurementService.class)
                .create().get().onBind(new Intent("com.google.android.gms.measurement.START").setComponent(measurement)));
        // Verbose level, so Firebase's verbose event lines under the "FA" tag pass the loggable
        // check for that tag.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // setup() takes the activity through create, start and resume before the plugin receives
        // it.
        plugin = new FirebaseAnalytic(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    /**
     * Messages the bridge logged under its TAG, in order; the tests compare them with the exact
     * JavaScript calls the game should receive.
     */
    static List<String> scriptsToTheGame() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Only lines starting with "Logging event: origin=app," count, so other verbose Firebase
     * output is ignored.
     */
    private static List<String> loggedEvents() {
        return ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Logging event: origin=app,")).collect(Collectors.toList());
    }

    @Test
    public void logEventSendsTypedParametersToFirebaseAnalytics() throws Exception {
        // None of the three malformed calls yields a logged event: the checks below expect exactly
        // one event, and that event is level_up.
        plugin.logEvent("not json");
        plugin.logEvent("{\"params\":{}}");
        plugin.logEvent("{\"name\":\"no_params\"}");
        // Each value type has its own expected form below: true appears as flag=1, 5000000000
        // (above the int range) keeps all its digits, 1.5 stays a decimal, and the nested object
        // appears as its JSON text.
        plugin.logEvent("{\"name\":\"level_up\",\"params\":{\"text\":\"gold\",\"flag\":true,\"level\":7,"
                + "\"coins\":5000000000,\"ratio\":1.5,\"item\":{\"id\":3}}}");
        GSNTrackerTest.waitFor(() -> !loggedEvents().isEmpty());
        String event = loggedEvents().get(0);
        assertTrue(event, event.contains("name=level_up,"));
        for (String param : new String[] { "text=gold", "flag=1", "level=7", "coins=5000000000", "ratio=1.5", "item={\"id\":3}" })
            assertTrue(event, event.contains(param));
        assertEquals(1, loggedEvents().size());
    }

    @Test
    public void createDynamicLinkReportsTheShortLinkOnceDone() throws Exception {
        String request = "{\"link\":\"https://game.page.link/?link=https://game.example/invite?code=7\"}";
        // The first request starts and returns true; the identical second one returns false while
        // the first is still creating, and starts nothing.
        assertTrue(plugin.createDynamicLink(request));
        assertFalse(plugin.createDynamicLink(request));
        assertTrue(new JSONObject(plugin.resultCreateDynamicLink()).getBoolean("isCreating"));

        // Idling the main looper lets the pending link request finish and its result be delivered.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = new JSONObject(plugin.resultCreateDynamicLink());
        assertFalse(result.getBoolean("isCreating"));
        assertTrue(result.getBoolean("isSuccess"));
        String shortLink = result.getString("shortLink");
        assertTrue(shortLink, shortLink.startsWith("https://game.page.link/"));
        assertEquals(shortLink + "?d=1", result.getString("previewLink"));
        // Exactly one script reaches the game, with success and both links quoted.
        assertEquals(List.of("onCreateDynamicLinkResult(true, '" + shortLink + "', '" + shortLink + "?d=1');"), scriptsToTheGame());

        // Reset clears the stored result: isSuccess becomes false and shortLink becomes empty.
        plugin.resetCreateDynamicLink();
        result = new JSONObject(plugin.resultCreateDynamicLink());
        assertFalse(result.getBoolean("isSuccess"));
        assertEquals("", result.getString("shortLink"));
    }

    @Test
    public void createDynamicLinkFailures() throws Exception {
        // A missing link and unparseable JSON are refused up front with false.
        assertFalse(plugin.createDynamicLink("{}"));
        assertFalse(plugin.createDynamicLink("not json"));
        // A link value that is not a URL is accepted and started, and only fails once the main
        // looper runs; the game is then told false with two empty links.
        assertTrue(plugin.createDynamicLink("{\"link\":\"no link\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = new JSONObject(plugin.resultCreateDynamicLink());
        assertFalse(result.getBoolean("isCreating"));
        assertFalse(result.getBoolean("isSuccess"));
        assertEquals(List.of("onCreateDynamicLinkResult(false, '', '');"), scriptsToTheGame());
    }
}
