/*
 * Tests GSNTracker end to end against a local TrackingServer that records each request and can be
 * told how to answer the next one. Setup fixes the Android ID and the wifi address the tracker
 * reports, then launches AppActivity, which starts the tracker. Each test makes tracker calls and
 * waits, by idling the main looper, until the tracker has logged its handling of the answers. It
 * then checks the recorded hosts, paths, parameters and MD5 signatures. The tracker's stored keys
 * in the activity's preferences are read or seeded between launches to check what a later start
 * sends again.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.stubs.PlayStoreReferrer;
import org.cocos2dx.stubs.TrackingServer;
import org.cocos2dx.stubs.TrackingServer.Request;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
	private TrackingServer server;
	private AppActivity activity;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TrackingServer.start();
		// "device-1" becomes DeviceID in deviceinfo and a part of most signatures.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// This address is the one sent as the IP parameter.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		launch();
	}

	private void launch() {
		// setup() runs create, start and resume, and onCreate starts the tracker. Calling launch
		// again acts as the app's next start with the same preferences.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		GSNTracker.setAppInfo("game", "1.0");
		GSNTracker.setListener(heard::add);
	}

	private SharedPreferences prefs() {
		// The tests read the tracker's KEY_ flags from here.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	/** Idles the main looper, where the tracker's answers arrive, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after ten seconds; it polls every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			// Idling after each sleep runs answers posted to the main thread before the condition
			// is checked again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the tracker has handled this many answers to the action. */
	private static void awaitAnswers(String action, int count) throws InterruptedException {
		// The trailing space after the action matters: waiting for "SOURCE" does not count the
		// "SOURCEFB" lines.
		waitFor(() -> ShadowLog.getLogsForTag(GSNTracker.SDK_VERSION).stream()
				.filter(log -> log.msg.startsWith("onResponseService with action " + action + " ")).count() >= count);
	}

	/** The signature as the tracker forms it: MD5 of the parts and the last six digits of actiontime. */
	public static void assertSigned(Request request, String... parts) throws Exception {
		String time = request.param("actiontime");
		// For parts "GSN", "game", "device-1", an actiontime ending in 123456 and actiontype
		// INSTALL, the signed text is "GSNgamedevice-1123456INSTALL". actiontime must have at
		// least six characters.
		String signed = String.join("", parts) + time.substring(time.length() - 6) + request.param("actiontype");
		// A positive BigInteger formatted with %032x keeps leading zeros, so the digest is always
		// 32 hex digits as the server receives it.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes())));
		assertEquals(md5, request.param("sig"));
	}

	@Test
	public void sendTrackingSendsInstallUntilTheServerConfirmsItThenActive() throws Exception {
		// An answer with Result 0 and an unparsable answer both leave the install unconfirmed, so
		// the second and third calls send INSTALL again. The server's default answer to the third
		// confirms it, so the fourth call sends ACTIVE.
		server.answerNext("{\"Result\":0}");
		GSNTracker.sendTracking();
		awaitAnswers("INSTALL", 1);
		server.answerNext("not json");
		GSNTracker.sendTracking();
		awaitAnswers("INSTALL", 2);
		GSNTracker.sendTracking();
		awaitAnswers("INSTALL", 3);
		GSNTracker.sendTracking();
		awaitAnswers("ACTIVE", 1);

		assertEquals(3, server.requests("INSTALL").size());
		Request install = server.requests("INSTALL").get(0);
		// The default server is the one at index 1 of the host list in the changeLocalURL test,
		// not the test server.
		assertEquals("tracking-vn.example", install.host);
		assertEquals("/TrackClickInstall/log_directclient.php", install.path);
		assertEquals("game", install.param("appname"));
		assertEquals("Android", install.param("appOS"));
		assertEquals("org.cocos2dx.plugin.fcm", install.param("PackageName"));
		assertEquals("device-1", new JSONObject(install.param("deviceinfo")).getString("DeviceID"));
		assertEquals("192.168.1.20", install.param("IP"));
		// With no partner set, signatures begin with "GSN".
		assertSigned(install, "GSN", "game", "device-1");
		assertSigned(server.requests("ACTIVE").get(0), "GSN", "game", "device-1");
	}

	@Test
	public void sourceIsStoredUntilConfirmedResentByTheNextStartAndThenSentNoMore() throws Exception {
		// Result 0 does not confirm the source, so it stays stored under KEY_SOURCE for the next
		// start to resend.
		server.answerNext("{\"Result\":0}");
		GSNTracker.install("campaign");
		awaitAnswers("SOURCE", 1);
		// The listener hears the source when install is called, before any answer.
		assertEquals(List.of("campaign"), heard);
		assertTrue(prefs().contains(GSNTracker.KEY_SOURCE));
		String sourceInfo = server.requests("SOURCE").get(0).param("sourceinfo");
		assertEquals("campaign", new JSONObject(sourceInfo).getString("Source"));

		// A stored advertising id is sent as AAIDorIDFV when the source is resent.
		prefs().edit().putString(GSNTracker.KEY_SAVE_AAID, "ad-id").commit();
		launch();
		GSNTracker.sendTracking();
		awaitAnswers("SOURCE", 2);
		Request resent = server.requests("SOURCE").get(1);
		// The resend carries exactly the sourceinfo stored the first time.
		assertEquals(sourceInfo, resent.param("sourceinfo"));
		assertEquals("ad-id", resent.param("AAIDorIDFV"));
		assertSigned(resent, "GSN", "game", "device-1");
		// Once the default answer confirms the source, the stored copy is removed and
		// KEY_SOURCE_LOG marks it as sent.
		assertFalse(prefs().contains(GSNTracker.KEY_SOURCE));
		assertTrue(prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));

		// With KEY_SOURCE_LOG set, neither call sends another SOURCE, but the listener is still
		// told both times.
		GSNTracker.installSource("other");
		GSNTracker.install("other", "1", "2", "0");
		assertEquals(2, server.requests("SOURCE").size());
		assertEquals(List.of("campaign", "other", "other"), heard);
	}

	@Test
	public void facebookSourceHasItsOwnStoreAndSentFlag() throws Exception {
		GSNTracker.installSourceFB("fb-ad");
		// The answer is logged as SOURCEFB, but the request's actiontype is SOURCE, so it is
		// fetched with requests("SOURCE").
		awaitAnswers("SOURCEFB", 1);
		JSONObject fb = new JSONObject(server.requests("SOURCE").get(0).param("sourceinfo"));
		assertEquals("FB", fb.getString("Type"));
		assertEquals("fb-ad", fb.getString("Source"));
		assertFalse(prefs().contains(GSNTracker.KEY_SOURCE_FB));
		assertTrue(prefs().getBoolean(GSNTracker.KEY_SOURCE_FB_LOG, false));

		// The Facebook flag is now set, so this second one is not sent. The Google source has its
		// own flag and still goes out, making two SOURCE requests.
		GSNTracker.installSourceFB("fb-again");
		GSNTracker.installSource("gg-ad");
		awaitAnswers("SOURCE", 1);
		assertEquals(2, server.requests("SOURCE").size());
		JSONObject google = new JSONObject(server.requests("SOURCE").get(1).param("sourceinfo"));
		assertEquals("GG", google.getString("Type"));
		assertEquals("gg-ad", google.getString("Source"));
	}

	@Test
	public void loginStartsTheAliveHeartbeat() throws Exception {
		// Sets a five-second heartbeat period, which the two idleFor steps below match.
		GSNTracker.setTimeAliveInterval(5000);
		// Values containing '&' arrive intact at the server, which checks that the tracker encodes
		// parameters.
		GSNTracker.setAppInfo("cards&dice", "1.0");
		GSNTracker.login("42&7", "zing", "open-1", "Player One");
		awaitAnswers("LOGIN", 1);
		JSONObject account = new JSONObject(server.requests("LOGIN").get(0).param("accountinfo"));
		assertEquals("42&7", account.getString("AccountID"));
		assertEquals("zing", account.getString("AccountType"));
		assertEquals("open-1", account.getString("OpenAccount"));
		assertEquals("Player One", account.getString("ZingName"));
		// No ALIVE is sent at login; the first comes one full period later.
		assertTrue(server.requests("ALIVE").isEmpty());

		// idleFor advances the looper clock by 5000 ms, enough for one ALIVE; a second advance
		// gives the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		awaitAnswers("ALIVE", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		awaitAnswers("ALIVE", 2);
		Request alive = server.requests("ALIVE").get(0);
		assertEquals("Player One", alive.param("ZingName"));
		assertEquals("42&7", alive.param("ZingID"));
		assertEquals("cards&dice", alive.param("appname"));
		// ALIVE is signed without the device ID: "GSN", the app name, the time digits and the
		// action.
		assertSigned(alive, "GSN", "cards&dice");
	}

	@Test
	public void noHeartbeatWhenAliveIsDisabled() throws Exception {
		GSNTracker.setEnableAlive(false);
		GSNTracker.login("42", "zing", "", "");
		awaitAnswers("LOGIN", 1);
		// 120000 ms of looper time pass with no heartbeat at all.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
		assertTrue(server.requests("ALIVE").isEmpty());
	}

	@Test
	public void activeGameAndInstallGameSendTheGivenGame() throws Exception {
		// activeGame sends the given name and version instead of those set by setAppInfo.
		GSNTracker.activeGame("other", "2.0");
		awaitAnswers("ACTIVE", 1);
		Request active = server.requests("ACTIVE").get(0);
		assertEquals("other", active.param("appname"));
		assertEquals("2.0", active.param("appVersion"));

		// The first argument becomes partnerid and the start of the signature.
		GSNTracker.installGame("PARTNER", "game2", "3.0");
		awaitAnswers("INSTALL", 1);
		Request install = server.requests("INSTALL").get(0);
		assertEquals("PARTNER", install.param("partnerid"));
		assertEquals("game2", install.param("appname"));
		assertSigned(install, "PARTNER", "game2", "device-1");
		// The default true makes this fail if the key was never written.
		assertFalse(prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));
	}

	/**
	 * Eight calls, one request each, once logging is enabled.
	 */
	private void sendEveryLog() {
		GSNTracker.logLoadStart();
		GSNTracker.logLoadSuccess(true);
		GSNTracker.logUpdateError("update failed");
		GSNTracker.logJSError("main.js", "12", "undefined x", "7");
		GSNTracker.logImageLoadFail("bg.png");
		GSNTracker.logLoginFail("google", "cancelled", "lobby", "detail");
		GSNTracker.logGameStep("tutorial", "START", "ok", "30", "extra");
		GSNTracker.logCustom("custom", "content");
	}

	@Test
	public void debugLogsAreSentOnlyWhenEnabled() throws Exception {
		// Before setEnableLog(true), none of these calls and no screen view reach the server.
		sendEveryLog();
		GSNTracker.logScreenView("lobby", "5");
		assertTrue(server.requests().isEmpty());

		GSNTracker.setPartnerID("PARTNER");
		GSNTracker.setEnableLog(true);
		sendEveryLog();
		waitFor(() -> server.requests().size() == 8);
		// These six go to the debug path and are signed without the partner, even though one is
		// set.
		for (String action : new String[] { "LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL", "LOGIN_FAIL" }) {
			Request log = server.requests(action).get(0);
			assertEquals("/TrackClickInstall/log_direct_debug.php", log.path);
			assertSigned(log, "game", "device-1");
		}
		// logLoadSuccess(true) reports SKIP_UPDATE as its Message.
		assertEquals("SKIP_UPDATE", server.requests("LOAD_SUCCESS").get(0).param("Message"));
		Request js = server.requests("JS_ERROR").get(0);
		assertEquals("main.js", js.param("FileName"));
		assertEquals("12", js.param("LineNo"));
		// The fourth argument of logJSError is sent as versionCode.
		assertEquals("7", js.param("versionCode"));
		assertEquals("undefined x", js.param("ErrorMessage"));
		Request login = server.requests("LOGIN_FAIL").get(0);
		assertEquals("google", login.param("LoginType"));
		assertEquals("cancelled", login.param("ErrorType"));
		assertEquals("lobby", login.param("AccountName"));
		assertEquals("detail", login.param("ErrorMessage"));

		Request step = server.requests("GAME_STEP").get(0);
		assertEquals("/TrackClickInstall/log_directstep.php", step.path);
		assertEquals("tutorial", step.param("StepName"));
		assertEquals("START", step.param("StartOrEnd"));
		// GAME_STEP goes to the step path and is signed with the partner set above.
		assertSigned(step, "PARTNER", "game", "device-1");
		Request custom = server.requests("CUSTOM_LOG").get(0);
		assertEquals("custom", custom.param("LogName"));
		assertEquals("content", custom.param("ExtraData"));
	}

	@Test
	public void screenViewReportsTheLastScreenAndTimeSinceIt() throws Exception {
		GSNTracker.setEnableLog(true);
		GSNTracker.logScreenView("lobby", "5");
		// The 50 ms pause makes TimeLastScreen on the second request at least 50.
		Thread.sleep(50);
		GSNTracker.logScreenView("table", "7");
		waitFor(() -> server.requests("SCREEN_VIEW").size() == 2);
		Request first = server.requests("SCREEN_VIEW").get(0);
		Request second = server.requests("SCREEN_VIEW").get(1);
		assertEquals("/TrackClickInstall/log_directstep.php", first.path);
		// The first screen view has no earlier screen, so it reports SCREEN_DEFAULT.
		assertEquals("SCREEN_DEFAULT", first.param("LastScreen"));
		assertEquals("lobby", second.param("LastScreen"));
		assertEquals("table", second.param("ScreenName"));
		assertEquals("7", second.param("ExtraData"));
		assertTrue(Long.parseLong(second.param("TimeLastScreen")) >= 50);
	}

	@Test
	public void installReferrerIsReadOnceStoredAndReportedAsInstall() throws Exception {
		// The click and install times in seconds come back as strings; the true instant flag comes
		// back as "1".
		PlayStoreReferrer.install(RuntimeEnvironment.getApplication(), "utm_source=ads&utm_campaign=spring", 1700000000L, 1700000100L, true);
		server.answerNext("{\"Result\":0}");
		// Starting the app reads the Play Store referrer and sends it as SOURCE without any other
		// call.
		launch();
		awaitAnswers("SOURCE", 1);
		JSONObject source = new JSONObject(server.requests("SOURCE").get(0).param("sourceinfo"));
		assertEquals("utm_source=ads&utm_campaign=spring", source.getString("Source"));
		assertEquals("1700000000", source.getString("ReferrerClick"));
		assertEquals("1700000100", source.getString("AppInstall"));
		assertEquals("1", source.getString("InstantLaunch"));
		assertEquals("utm_source=ads&utm_campaign=spring", GSNTracker.getReferrer());
		assertEquals("spring", GSNTracker.getReferrerParam("utm_campaign"));
		// A parameter missing from the referrer gives "", not null.
		assertEquals("", GSNTracker.getReferrerParam("missing"));

		// On the next start, the referrer is taken from GSNInstallReferrer's own preferences, and
		// no second SOURCE goes out. The ACTIVE round trip gives such a request time to appear
		// before the count is checked.
		launch();
		waitFor(() -> !GSNTracker.getReferrer().isEmpty());
		GSNTracker.activeGame("game", "1.0");
		awaitAnswers("ACTIVE", 1);
		assertEquals(1, server.requests("SOURCE").size());
		assertEquals("utm_source=ads&utm_campaign=spring", RuntimeEnvironment.getApplication()
				.getSharedPreferences(GSNInstallReferrer.GSN_TRACKER_PREF, Context.MODE_PRIVATE).getString(GSNInstallReferrer.KEY_REFERRER, ""));
	}

	@Test
	public void changeLocalUrlPicksTheServerAndClearCacheWorksOnlyOnTheTestServer() throws Exception {
		String[] hosts = { "203.0.113.28", "tracking-vn.example", "tracking-sea.example", "tracking-in.example", "tracking-br.example" };
		// The loop needs the LOCAL_ constants to run from 0 upward without gaps: type indexes
		// hosts, and type + 1 is the running ACTIVE count.
		for (int type = GSNTracker.LOCAL_TEST; type <= GSNTracker.LOCAL_BRAZIL; type++) {
			GSNTracker.changeLocalURL(type);
			GSNTracker.activeGame("game", "1.0");
			awaitAnswers("ACTIVE", type + 1);
			assertEquals(hosts[type], server.requests("ACTIVE").get(type).host);
		}

		prefs().edit().putString(GSNTracker.KEY_SOURCE, "s").putBoolean(GSNTracker.KEY_FIRST_OPEN, false)
				.putString(GSNTracker.KEY_SOURCE_FB, "f").commit();
		// After the loop the server is LOCAL_BRAZIL, so clearCache leaves the preferences alone.
		GSNTracker.clearCache();
		assertTrue(prefs().contains(GSNTracker.KEY_SOURCE));
		GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
		// On the test server it removes the stored source and resets first-open, which reads back
		// as true, but keeps the Facebook source.
		GSNTracker.clearCache();
		assertFalse(prefs().contains(GSNTracker.KEY_SOURCE));
		assertTrue(prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));
		assertTrue(prefs().contains(GSNTracker.KEY_SOURCE_FB));
	}

	@Test
	public void servicesLogCustomIsSentWithItsOwnSettings() throws Exception {
		// GSNTrackerServices keeps its own app info and partner, and it is started with the
		// application instead of an activity.
		GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
		GSNTrackerServices.setAppInfo("svc", "2");
		GSNTrackerServices.setPartnerID("P&Q");
		GSNTrackerServices.logCustom("FCM_RECEIVE", "campaign-7");
		awaitAnswers("CUSTOM_LOG", 1);
		Request log = server.requests("CUSTOM_LOG").get(0);
		// It sends to its own host, not the tracker's default server.
		assertEquals("metrics-a.example", log.host);
		assertEquals("/TrackClickInstall/log_directstep.php", log.path);
		assertEquals("FCM_RECEIVE", log.param("LogName"));
		assertEquals("campaign-7", log.param("ExtraData"));
		// No advertising id is known here, so AAIDorIDFV is empty.
		assertEquals("", log.param("AAIDorIDFV"));
		assertEquals("P&Q", log.param("partnerid"));
		assertEquals("192.168.1.20", log.param("IP"));
		// The signature starts with the services partner, '&' included.
		assertSigned(log, "P&Q", "svc", "device-1");
	}
}
