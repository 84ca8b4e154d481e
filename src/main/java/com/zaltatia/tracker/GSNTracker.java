/*
 * Reports app install, traffic source, login, session-alive and diagnostic events to a remote HTTP
 * endpoint, with each event sent as the query string of a GET request. initTracker creates one
 * shared instance. It reads the device's ID, model, IP, OS version and network details once and
 * stores them as URL-encoded fields; the static setters then choose the region endpoints, app info
 * and on/off flags. Each send stamps the shared actionTime and actionType fields, hashes them with
 * other fields into an MD5 signature, and builds a URL. It then posts to the UI thread, where a
 * TrackerServices AsyncTask performs the request. Replies come back through onResponseService,
 * keyed by action: they clear SharedPreferences flags for first open and pending source, or start
 * a self-repeating alive ping after a login reply. All static entry points except the empty ones
 * read _inst, so initTracker must run before them.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker {

	/**
	 * SDK_VERSION is the tag for every Log call here, while SDK_VERSION_SHORT is what goes out as
	 * the SDKVersion query parameter.
	 */
	public static final String SDK_VERSION = "GSNTracker 3.8.2";
	public static final String SDK_VERSION_SHORT = "3.8.2";

	// Const
	public static final String SOURCE_FACEBOOK = "FB";
	/**
	 * Written as the Type field of the source JSON; SOURCE_FACEBOOK is also passed to
	 * TrackerServices as a suffix so its reply arrives under the key "SOURCEFB" rather than
	 * "SOURCE".
	 */
	public static final String SOURCE_GOOGLE = "GG";

	protected static final String APP_OS = "Android";

	protected static final String DEFAULT_PARTNER = "GSN";

	/**
	 * Substrings removed by filterString before values are URL-encoded: raw carriage return, line
	 * feed and pipe, plus the percent-encoded forms %5Cr, %5Cn and %7C, so they are stripped
	 * whether or not the text was already encoded.
	 */
	protected static final String[] FILTER_STRING = new String[] { "\r", "\n", "|", "%5Cr", "%5Cn", "%7C" };
	protected static final String FILTER_REPLACE = "";

	/**
	 * Alive ping delays in milliseconds; the 30000 (30 s) value is the default that clear() puts
	 * into _timeAliveInterval.
	 */
	private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30000;
	private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120000;

	/**
	 * Number of trailing characters of actionTime mixed into each signature, so the hash changes
	 * every send without the full timestamp.
	 */
	protected static final int LENGHT_SIGNATURE_SPLIT = 6;

	/**
	 * Keys in the Activity's private preferences. The source keys hold a pending source payload
	 * until the server acknowledges it and then a logged flag that blocks resends. KEY_FIRST_OPEN
	 * stays true until an install is acknowledged, and KEY_SAVE_AAID caches the advertising ID
	 * between launches.
	 */
	protected static final String KEY_SOURCE = "gsn_tracker_source_download";
	protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
	protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
	protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
	protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
	protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";

	/**
	 * Region selectors for changeLocalURL; each picks one request, debug and direct endpoint
	 * together, and LOCAL_TEST also turns on _testSDK.
	 */
	public static final int LOCAL_TEST = 0;
	public static final int LOCAL_VIETNAM = 1;
	public static final int LOCAL_SEA = 2;
	public static final int LOCAL_INDIA = 3;
	public static final int LOCAL_BRAZIL = 4;

	/**
	 * Every endpoint ends in "?" so the builders can append "partnerid=..." directly. The URL_*
	 * family serves install, source, login, active and alive events. URL_DEBUG_* receives the
	 * LOG_* load and error reports, and URL_DIRECT_* receives game steps, screen views and custom
	 * logs.
	 */
	protected static final String URL_TEST = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
	protected static final String URL_PRODUCT = "https://tracking-vn.example/TrackClickInstall/log_directclient.php?";
	protected static final String URL_SEA = "https://tracking-sea.example/TrackClickInstall/log_directclient.php?";
	protected static final String URL_INDIA = "https://tracking-in.example/TrackClickInstall/log_directclient.php?";
	protected static final String URL_BRAZIL = "https://tracking-br.example/TrackClickInstall/log_directclient.php?";

	protected static final String URL_DEBUG_TEST = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
	protected static final String URL_DEBUG_PRODUCT = "https://tracking-vn.example/TrackClickInstall/log_direct_debug.php?";
	protected static final String URL_DEBUG_SEA = "https://tracking-sea.example/TrackClickInstall/log_direct_debug.php?";
	protected static final String URL_DEBUG_INDIA = "https://tracking-in.example/TrackClickInstall/log_direct_debug.php?";
	protected static final String URL_DEBUG_BRAZIL = "https://tracking-br.example/TrackClickInstall/log_direct_debug.php?";

	protected static final String URL_DIRECT_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
	protected static final String URL_DIRECT_PRODUCT = "https://tracking-vn.example/TrackClickInstall/log_directstep.php?";
	protected static final String URL_DIRECT_SEA = "https://tracking-sea.example/TrackClickInstall/log_directstep.php?";
	protected static final String URL_DIRECT_INDIA = "https://tracking-in.example/TrackClickInstall/log_directstep.php?";
	protected static final String URL_DIRECT_BRAZIL = "https://tracking-br.example/TrackClickInstall/log_directstep.php?";

	/**
	 * ACTION_* values go out as the actiontype parameter and into the signature. They are also the
	 * key TrackerServices hands back to onResponseService, which compares them ignoring case.
	 */
	private static final String ACTION_ALIVE = "ALIVE";

	// LOG_DEBUG
	public static final String LOG_LOAD_START = "LOAD_START";
	public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
	public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
	public static final String LOG_JS_ERROR = "JS_ERROR";
	public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
	public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";

	// LOG_DirectStep
	public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
	public static final String LOG_GAME_STEP = "GAME_STEP";
	public static final String LOG_CUSTOM = "CUSTOM_LOG";

	private static final String ACTION_INSTALL = "INSTALL";
	private static final String ACTION_ACTIVE_APP = "ACTIVE";
	private static final String ACTION_SOURCE = "SOURCE";
	private static final String ACTION_LOGIN = "LOGIN";

	// inner
	protected Activity _activity;
	/**
	 * Application context from initApp, used for system services, the ANDROID_ID lookup, the
	 * advertising-ID client and the install referrer.
	 */
	protected Context _context;
	/**
	 * Receives the raw source string from each install, installSource or installSourceFB call
	 * before any network work; null means no callback.
	 */
	private IGSNListener listener;

	// Tracking Log
	protected boolean _testSDK;
	/**
	 * Gates every debug and direct log: sendLoadStart through sendLogCustom return at once while
	 * it is false, which is the default from clear().
	 */
	protected boolean isEnableLog;
	/**
	 * Checked on each alive tick: false skips that request, but the handler loop keeps
	 * rescheduling itself.
	 */
	protected boolean _isEnableAliveLog;
	/**
	 * Set once the alive handler is posted, so later LOGIN replies do not start a second loop.
	 */
	protected boolean _isStartAliveLog;
	/**
	 * Endpoint prefixes chosen by changeLocalURL and defaulted to the LOCAL_VIETNAM set by
	 * clear().
	 */
	protected String urlRequest;
	protected String urlLog;
	protected String urlDirect;
	protected String partnerId;
	protected String appName;
	protected String appOS;
	protected String appVersion;
	/**
	 * URL-encoded ANDROID_ID, or "uniqueId_error" if that lookup threw; it is part of most
	 * signatures.
	 */
	protected String uniqueId;
	/**
	 * zName holds the login name already URL-encoded by login() and is appended as-is by
	 * generateAliveURL; zId is kept raw and encoded there with formatString.
	 */
	protected String zName;
	protected String zId;
	/**
	 * Scratch values shared by all senders. Each sender must set both before calling an
	 * initSignature method, because the hash reads the last six characters of actionTime and the
	 * type from these fields.
	 */
	protected String actionTime;
	protected String actionType;
	/**
	 * URL-encoded JSON of IP, model, ID and OS version, built once in initApp and sent with
	 * install, active and login events.
	 */
	protected String deviceInfo;
	/**
	 * URL-encoded source JSON, either built by install()/installSource() or restored from
	 * KEY_SOURCE by loadCache when an earlier send was never acknowledged.
	 */
	protected String sourceInfo;
	protected String sourceInfoFB;
	protected String accountInfo;
	/**
	 * Hex MD5 left by the most recent signature step; each URL builder reads it right after
	 * computing it.
	 */
	protected String signature;
	protected String networkOperator;
	protected String networkName;
	protected String deviceIP;
	protected String osVersion;
	protected String deviceModel;
	protected String packageName;
	/**
	 * Milliseconds at initApp, repeated in every event of the process so the server can group them
	 * into one session.
	 */
	protected String sessionStartTime;
	/**
	 * Previous screen name and when it was reported; clear() overwrites these with
	 * "SCREEN_DEFAULT" and the construction time, so the first screen view measures from tracker
	 * creation.
	 */
	protected String lastScreenView = "";
	protected long lastTimeScreenView = 0;

	/**
	 * URL-encoded advertising ID; it stays empty until the cached value or the background lookup
	 * in getAAID arrives, so events sent before then carry an empty value.
	 */
	protected String AAIDorIDFV;

	/**
	 * True when a source payload was still stored under KEY_SOURCE at startup; sendTracking uses
	 * it to resend that payload.
	 */
	protected boolean _isCacheSource;
	private GSNInstallReferrer _installReferrer;

	/**
	 * The single instance used by all static methods and by response callbacks; each initTracker
	 * call replaces it.
	 */
	private static GSNTracker _inst;

	// HANDLER LOG ALIVE
	protected Handler _handlerAlive;
	protected Runnable _runnableAlive;
	/**
	 * Delay in ms read on every alive reschedule, so a new value from setTimeAliveInterval applies
	 * from the next tick.
	 */
	protected int _timeAliveInterval;

	public GSNTracker() {
		clear();
	}

	/**** PUBLIC FUNCTION ****/
	// Init Tracking
	public static void initTracker(Activity activity) {
		// _inst is assigned before initApp because getAAID inside it calls _inst.setAAID. initApp
		// must also precede initInstallReferrer and loadCache, which need _context and _activity.
		// An exception is only logged and leaves _inst partly initialised.
		try {
			Log.i(SDK_VERSION, SDK_VERSION);
			_inst = new GSNTracker();
			_inst.initApp(activity);
			_inst.initInstallReferrer();
			_inst.loadCache();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
		}
	}

	/**
	 * Has no effect; _testSDK is only changed by changeLocalURL.
	 */
	public static void setTestSDK(boolean value) {
	}

	public static void changeLocalURL(int type) {
		try {
			// An unknown type leaves all three URLs unchanged but still clears _testSDK, since
			// only LOCAL_TEST sets it.
			_inst._testSDK = type == LOCAL_TEST;
			if (type == LOCAL_TEST) {
				_inst.urlRequest = URL_TEST;
				_inst.urlLog = URL_DEBUG_TEST;
				_inst.urlDirect = URL_DIRECT_TEST;
			} else if (type == LOCAL_VIETNAM) { // Product
				_inst.urlRequest = URL_PRODUCT;
				_inst.urlLog = URL_DEBUG_PRODUCT;
				_inst.urlDirect = URL_DIRECT_PRODUCT;
			} else if (type == LOCAL_SEA) {
				_inst.urlRequest = URL_SEA;
				_inst.urlLog = URL_DEBUG_SEA;
				_inst.urlDirect = URL_DIRECT_SEA;
			} else if (type == LOCAL_INDIA) {
				_inst.urlRequest = URL_INDIA;
				_inst.urlLog = URL_DEBUG_INDIA;
				_inst.urlDirect = URL_DIRECT_INDIA;
			} else if (type == LOCAL_BRAZIL) {
				_inst.urlRequest = URL_BRAZIL;
				_inst.urlLog = URL_DEBUG_BRAZIL;
				_inst.urlDirect = URL_DIRECT_BRAZIL;
			}

			Log.i(SDK_VERSION, "changeLocalURL " + type + " : " + _inst.urlRequest);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "changeLocalURL Error");
		}
	}

	/**
	 * The value is not checked; it is read at the next reschedule of the alive runnable.
	 */
	public static void setTimeAliveInterval(int value) {
		try {
			_inst._timeAliveInterval = value;
			Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setTimeAliveInterval Error");
		}
	}

	public static void setEnableLog(boolean value) {
		try {
			_inst.isEnableLog = value;
			Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setEnableLog Error");
		}
	}

	// Config App
	public static void setListener(IGSNListener _iListener) {
		try {
			_inst.listener = _iListener;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setListener Error");
		}
	}

	/**
	 * The ID is hashed raw by initSignature and sent through formatString, so null becomes "null"
	 * in the hash but an empty value in the URL.
	 */
	public static void setPartnerID(String partnerID) {
		try {
			_inst.partnerId = partnerID;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setPartnerId Error");
		}
	}

	/**
	 * This is the only place appOS becomes "Android"; until setAppInfo or activeGame runs, events
	 * carry an empty appOS.
	 */
	public static void setAppInfo(String appName, String appVersion) {
		try {
			_inst.appName = appName;
			_inst.appVersion = appVersion;
			_inst.appOS = APP_OS;
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setAppInfo Error");
		}
	}

	public static void setEnableAlive(boolean value) {
		try {
			_inst._isEnableAliveLog = value;
			Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "setEnableAlive Error");
		}
	}

	/**
	 * Only works in test mode. It removes the pending source, first-open and source-logged keys,
	 * so the next sendTracking sends an install again and install() may resend a source; the
	 * Facebook and advertising-ID keys stay.
	 */
	public static void clearCache() {
		if (!_inst._testSDK)
			return;
		SharedPreferences pref = _inst._activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(KEY_SOURCE);
		editor.remove(KEY_FIRST_OPEN);
		editor.remove(KEY_SOURCE_LOG);
		editor.commit();
	}

	// FCM
	public static void logFCM() {
	}

	// Send Log
	public static void sendTracking() {
		try {
			// Send install or active log, then any cached source
			_inst.sendLogOpenApp();
			if (_inst._isCacheSource)
				_inst.sendLogSource();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
		}
	}

	public static Activity getActivity() {
		return _inst.getCurrentActivity();
	}

	/* Send Login */
	public static void login(String zingID, String accountType, String openAccount, String zingName) {
		try {
			String _zingID = zingID == null ? "" : zingID;
			String _accountType = accountType == null ? "" : accountType;
			String _openAccount = openAccount == null ? "" : openAccount;
			String _zingName = zingName == null ? "" : zingName;

			// Kept encoded here because generateAliveURL appends zName without encoding it again.
			_inst.zName = URLEncoder.encode(_zingName, "utf-8");
			_inst.zId = _zingID;

			String infoReq = "";
			// Account Info Json
			infoReq += "{";
			infoReq += "\"AccountID\":" + JSONObject.quote(_zingID) + ",";
			infoReq += "\"AccountType\":" + JSONObject.quote(_accountType) + ",";
			infoReq += "\"OpenAccount\":" + JSONObject.quote(_openAccount) + ",";

			infoReq += "\"ZingName\":" + JSONObject.quote(_zingName);
			infoReq += "}";

			infoReq = filterString(infoReq);
			try {
				_inst.accountInfo = URLEncoder.encode(infoReq, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				_inst.accountInfo = "";
			}

			// A LOGIN reply that parses to a result code starts the alive loop in
			// onResponseService.
			_inst.sendLogLogin();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
		}
	}

	/* Send Install */
	public static void install(String source, String referrerClick, String appInstall, String instantLaunch) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);

			String infoReq = "";
			// Source Info
			infoReq += "{";
			infoReq += "\"Source\":" + JSONObject.quote(source) + ",";
			infoReq += "\"ReferrerClick\":" + JSONObject.quote(referrerClick) + ",";
			infoReq += "\"AppInstall\":" + JSONObject.quote(appInstall) + ",";
			infoReq += "\"InstantLaunch\":" + JSONObject.quote(instantLaunch);
			// Source Info END
			infoReq += "}";

			infoReq = filterString(infoReq);
			try {
				_inst.sourceInfo = URLEncoder.encode(infoReq, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				_inst.sourceInfo = "";
			}
			// Skipped once KEY_SOURCE_LOG is set, so only the first acknowledged source reaches
			// the server.
			_inst.sendLogSource();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}

	/**
	 * Same flow as the four-argument install, with only the Source field in the JSON.
	 */
	public static void install(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);

			String infoReq = "";
			// Source Info
			infoReq += "{";
			infoReq += "\"Source\":" + JSONObject.quote(source);
			infoReq += "}";

			infoReq = filterString(infoReq);
			try {
				_inst.sourceInfo = URLEncoder.encode(infoReq, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				_inst.sourceInfo = "";
			}
			_inst.sendLogSource();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}

	// SourceGoogle
	public static void installSource(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);

			String infoReq = "";
			// Source Info
			infoReq += "{";
			infoReq += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
			infoReq += "\"Source\":" + JSONObject.quote(source);
			// Source Info END
			infoReq += "}";

			infoReq = filterString(infoReq);
			try {
				_inst.sourceInfo = URLEncoder.encode(infoReq, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				_inst.sourceInfo = "";
			}
			_inst.sendLogSource();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}

	// SourceFacebook
	public static void installSourceFB(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);

			String infoReq = "";
			// Source Info
			infoReq += "{";
			infoReq += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
			infoReq += "\"Source\":" + JSONObject.quote(source);
			// Source Info END
			infoReq += "}";

			infoReq = filterString(infoReq);
			try {
				_inst.sourceInfoFB = URLEncoder.encode(infoReq, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				_inst.sourceInfoFB = "";
			}
			_inst.sendLogSourceFB();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}

	/* Send Active Game */
	public static void activeGame(String appName, String appVersion) {
		setAppInfo(appName, appVersion);
		_inst.sendLogActiveApp();
	}

	/* Send Install Game */
	public static void installGame(String partnerId, String gameName, String version) {
		_inst.sendLogInstallGame(partnerId, gameName, version);
	}

	/**** DEBUG LOG ****/
	// *** Load start
	public static void logLoadStart() {
		// Debug wrappers only swallow exceptions; whether anything is sent depends on isEnableLog
		// inside the send method.
		try {
			_inst.sendLoadStart();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadStartError");
		}
	}

	// *** Load success
	public static void logLoadSuccess(boolean skipUpdate) {
		try {
			_inst.sendLoadSuccess(skipUpdate);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	// *** Call Update Error
	public static void logUpdateError(String errorMsg) {
		try {
			_inst.sendUpdateError(errorMsg);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	// *** Call JS Error
	public static void logJSError(String fileName, String lineNo, String errorMsg, String assetVersionCode) {
		try {
			_inst.sendLogJSError(fileName, lineNo, errorMsg, assetVersionCode);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	// *** Call Image LoadFail
	public static void logImageLoadFail(String errorMsg) {
		try {
			_inst.sendLogImageLoadFail(errorMsg);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	// *** Call Login Fail
	public static void logLoginFail(String loginType, String errorMessage, String loginLocation, String errorDetail) {
		try {
			_inst.sendLogLoginFail(loginType, errorMessage, loginLocation, errorDetail);
		} catch (Exception e) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	/**** DIRECT LOG ****/
	// *** Call Game Step
	public static void logGameStep(String stepName, String startOrEnd, String stepStatus, String duration,
			String extraData) {
		// Direct-log wrappers log failures at error level, unlike the debug wrappers.
		try {
			_inst.sendLogGameStep(stepName, startOrEnd, stepStatus, duration, extraData);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
		}
	}

	// *** Call Screen View
	public static void logScreenView(String screenName, String totalTimeOnScreen) {
		try {
			_inst.sendLogScreenView(screenName, totalTimeOnScreen);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
		}
	}

	// *** Call Custom Log
	public static void logCustom(String customTitle, String content) {
		try {
			_inst.sendLogCustom(customTitle, content);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "logCustom " + e.getMessage());
		}
	}

	// *** Get Referrer Total
	public static String getReferrer() {
		// Returns "" until the install referrer has been fetched successfully.
		return _inst.getReferrerURL();
	}

	// *** Get Referrer Param
	public static String getReferrerParam(String key) {
		return _inst.getReferrerURLParam(key);
	}

	// FUNCTION
	public Activity getCurrentActivity() {
		return _activity;
	}

	/**
	 * Restores defaults: production endpoints, partner "GSN", empty app fields, alive logging
	 * enabled but not started, and the 30 s interval.
	 */
	protected void clear() {
		_activity = null;
		_context = null;
		// Log
		_testSDK = false;
		isEnableLog = false;
		_isEnableAliveLog = true;
		_isStartAliveLog = false;

		urlRequest = URL_PRODUCT;
		urlLog = URL_DEBUG_PRODUCT;
		urlDirect = URL_DIRECT_PRODUCT;

		partnerId = DEFAULT_PARTNER;
		appName = "";
		appOS = "";
		appVersion = "";
		uniqueId = "";
		zName = "";
		zId = "";
		actionTime = "";
		actionType = "";
		deviceInfo = "";
		sourceInfo = "";
		accountInfo = "";
		signature = "";

		_timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
		// SCREEN_VIEW
		lastScreenView = "SCREEN_DEFAULT";
		lastTimeScreenView = System.currentTimeMillis();
	}

	/**
	 * Restores only the main source payload; the Facebook payload is not reloaded.
	 */
	protected void loadCache() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		_isCacheSource = pref.contains(KEY_SOURCE);
		if (_isCacheSource) {
			sourceInfo = pref.getString(KEY_SOURCE, "");
		}
	}

	/**
	 * Collects device data once. Each lookup with its own try keeps a fallback marker such as
	 * "model_error" on failure, and all fields are filtered and URL-encoded at the end.
	 */
	protected void initApp(Activity activity) {
		_activity = activity;
		_context = _activity.getApplicationContext();

		// SessionStartTime
		sessionStartTime = String.valueOf(System.currentTimeMillis());

		// AAID = Google AdIdentifier
		AAIDorIDFV = "";
		// May return before the ID is known; the background lookup fills AAIDorIDFV later.
		getAAID();

		// UniqueID
		String _uUDID = "uniqueId_error";
		try {
			// ANDROID_ID; if the call throws, "uniqueId_error" is what is sent and hashed.
			_uUDID = Secure.getString(_context.getContentResolver(), Secure.ANDROID_ID);
		} catch (Exception ex) {
		}

		// DeviceModel
		String _deviceModel = "model_error";
		try {
			_deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
		} catch (Exception e) {
		}

		// Device IP
		String _deviceIP = "ip_error";
		try {
			WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
			_deviceIP = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
					+ "." + ((ipAddress >> 16) & 0xFF)
					+ "." + ((ipAddress >> 24) & 0xFF);

		} catch (Exception e) {
			Log.e("GSNTracker", "Network Error " + e.getMessage());
		}

		// Android OS Version
		String _osVersion = Build.VERSION.RELEASE;

		// Network Infomation
		TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// These calls have no try of their own; an exception here goes to initTracker's catch, and
		// the fields assigned below keep their defaults.
		String _networkOperator = telephonyManager.getNetworkOperator();
		String _networkName = telephonyManager.getNetworkOperatorName();

		// Device Info
		String _deviceInfo = "";
		// Built by plain concatenation without quoting; MAC is always empty, and the whole text is
		// URL-encoded once by formatString below.
		_deviceInfo += "{";
		_deviceInfo += "\"IP\":\"" + _deviceIP + "\",";
		_deviceInfo += "\"DeviceModel\":\"" + _deviceModel + "\",";
		_deviceInfo += "\"DeviceID\":\"" + _uUDID + "\",";
		_deviceInfo += "\"MAC\":\"\",";
		_deviceInfo += "\"OSVersion\":\"" + _osVersion + "\"";
		_deviceInfo += "}";

		// Storing the fields pre-encoded lets every URL builder append them directly.
		this.networkOperator = formatString(_networkOperator);
		this.networkName = formatString(_networkName);
		this.osVersion = formatString(_osVersion);
		this.deviceModel = formatString(_deviceModel);
		this.uniqueId = formatString(_uUDID);
		this.packageName = formatString(_context.getPackageName());
		this.deviceIP = formatString(_deviceIP);
		this.deviceInfo = formatString(_deviceInfo);
	}

	protected void initInstallReferrer() {
		_installReferrer = new GSNInstallReferrer(_context);
	}

	/**
	 * Hashes partnerId + appName + uniqueId + last six chars of actionTime + actionType with MD5
	 * into the signature field; actionTime and actionType must be set first.
	 */
	protected void initSignature() {
		String _timeSignature = generateActionTime();
		String _strSignature = partnerId + appName + uniqueId + _timeSignature + actionType;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_strSignature.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method 1
			StringBuilder sb = new StringBuilder();
			// Masking with 0xff turns the signed byte into 0..255, and the pad keeps two digits:
			// -16 becomes "f0", 5 becomes "05", so the 16-byte digest yields 32 hex characters.
			for (int i = 0; i < mdbytes.length; i++) {
				String tmp = Integer.toHexString(0xff & mdbytes[i]);
				while (tmp.length() < 2) {
					tmp = "0" + tmp;
				}
				sb.append(tmp);
			}

			signature = sb.toString();
		} catch (Exception ex) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}

	/**
	 * Null is ignored. The raw ID goes to preferences and the encoded one to the field; an empty
	 * lookup result is stored as empty, which getAAID treats as missing and retries next launch.
	 */
	protected void setAAID(String aaid) {
		if (aaid != null) {
			try {
				AAIDorIDFV = formatString(aaid);
				SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putString(KEY_SAVE_AAID, aaid);
				editor.commit();
			} catch (Exception e) {
				Log.i(SDK_VERSION, "setAAID Error");
			}
		}
	}

	/**
	 * Same hash as initSignature but with the given partner and app, returned instead of stored.
	 * It still reads uniqueId, actionTime and actionType from the fields.
	 */
	protected String generateSignature(String partner, String app) {
		String _timeSignature = generateActionTime();
		String _strSignature = partner + app + uniqueId + _timeSignature + actionType;
		String signaturre = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_strSignature.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method 1
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				String tmp = Integer.toHexString(0xff & mdbytes[i]);
				while (tmp.length() < 2) {
					tmp = "0" + tmp;
				}
				sb.append(tmp);
			}

			signaturre = sb.toString();
		} catch (Exception ex) {
			signaturre = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}

		return signaturre;
	}

	/**
	 * Debug-log variant: the same hash without partnerId at the front.
	 */
	protected void initSignatureLog() {
		String _timeSignature = generateActionTime();
		String _strSignature = appName + uniqueId + _timeSignature + actionType;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_strSignature.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method 1
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				String tmp = Integer.toHexString(0xff & mdbytes[i]);
				while (tmp.length() < 2) {
					tmp = "0" + tmp;
				}
				sb.append(tmp);
			}

			signature = sb.toString();
		} catch (Exception ex) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}

	/**
	 * Direct-log variant; its input matches initSignature.
	 */
	protected void initSignatureDirect() {
		String _timeSignature = generateActionTime();
		String _strSignature = partnerId + appName + uniqueId + _timeSignature + actionType;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_strSignature.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method 1
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				String tmp = Integer.toHexString(0xff & mdbytes[i]);
				while (tmp.length() < 2) {
					tmp = "0" + tmp;
				}
				sb.append(tmp);
			}

			signature = sb.toString();
		} catch (Exception ex) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}

	protected void callListener(String source) {
		if (listener != null) {
			listener.onInstallReferrer(source);
		}
	}

	// CALLBACK
	protected void onResponseService(String key, String msg) {
		Log.i(SDK_VERSION, "onResponseService with action " + key + " : " + msg);
		JSONObject objResponse = null;
		int _codeRespon = 999;
		try {
			objResponse = new JSONObject(msg);
			_codeRespon = Integer.valueOf(objResponse.getString("Result"));
		} catch (JSONException e) {
			objResponse = null;
		}

		if (objResponse == null || _codeRespon == 999) {
			return;
		}

		// Only Result 1 ends first-open mode; any other code leaves the flag, so the next
		// sendTracking sends INSTALL again.
		if (key.equalsIgnoreCase(ACTION_INSTALL)) {
			if (_codeRespon == 1) {
				firstOpenSuccess();
			}
		} else if (key.equalsIgnoreCase(ACTION_LOGIN)) {
			// Any parsed code starts the loop, not just 1. The Handler is created on the UI
			// thread, so it binds to the main looper; the first ping comes one interval later, and
			// each run posts itself again.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!_isStartAliveLog) {
						Log.i(SDK_VERSION, "START ALIVE LOG");
						_runnableAlive = new Runnable() {
							@Override
							public void run() {
								sendLogAlive();
								_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							}
						};
						_handlerAlive = new Handler();

						_isStartAliveLog = true;
						_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
					}
				}
			});
		} else if (key.equalsIgnoreCase(ACTION_SOURCE + SOURCE_FACEBOOK)) {
			if (_codeRespon == 1) {
				removeSourceFB();
			}
		} else if (key.equalsIgnoreCase(ACTION_SOURCE)) {
			if (_codeRespon == 1) {
				removeSource();
			}
		}
	}

	/**
	 * Returns 0 when the reply is not JSON or has no Result.
	 */
	protected int resultCodeResponse(String message) {
		int _codeResponse = 0;
		JSONObject objResponse;
		try {
			objResponse = new JSONObject(message);

			if (objResponse.has("Result")) {
				_codeResponse = Integer.valueOf(objResponse.getString("Result"));
			}
		} catch (JSONException e) {
		}
		return _codeResponse;
	}

	/**** SEND LOG FUNCTION ****/
	// *** APP OPEN ***
	protected void sendLogOpenApp() {
		// checkFirstOpenApp stays true until an INSTALL reply with Result 1 arrives.
		if (checkFirstOpenApp()) {
			sendLogInstall();
		} else {
			sendLogActiveApp();
		}
	}

	protected void sendLogInstall() {
		try {
			if (!checkFirstOpenApp())
				return;

			// AsyncTask.execute must run on the UI thread, and onPostExecute then runs there too;
			// with no activity the event is dropped.
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The URL is built inside the runnable, so it reads the shared fields
							// as they are when the UI thread runs it.
							new TrackerServices().execute(generateInstallURL(), ACTION_INSTALL);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}

	protected void sendLogSource() {
		try {
			if (checkSoureLogged())
				return;

			// Saving before sending keeps the payload under KEY_SOURCE until acknowledged, so
			// loadCache and sendTracking resend it on a later start.
			saveSource();

			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(generateSourceURL(), ACTION_SOURCE);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
		}
	}

	protected void sendLogSourceFB() {
		try {
			if (checkSoureLoggedFB())
				return;

			saveSourceFB();

			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The third parameter becomes the response-key suffix that routes the
							// reply to removeSourceFB.
							new TrackerServices().execute(generateSourceFbURL(), ACTION_SOURCE, SOURCE_FACEBOOK);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogSourceFB Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
		}
	}

	protected void sendLogLogin() {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(generateLoginURL(), ACTION_LOGIN);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
		}
	}

	protected void sendLogActiveApp() {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
		}
	}

	protected void sendLogAlive() {
		// The alive runnable keeps rescheduling even when this returns early.
		if (!_isEnableAliveLog)
			return;

		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(generateAliveURL(), ACTION_ALIVE);

						} catch (Exception e) {
							Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
		}
	}

	/* Send Log Install Game */
	protected void sendLogInstallGame(final String partner, final String appName, final String appVersion) {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(generateInstallGameURL(partner, appName, appVersion), ACTION_INSTALL);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}

	/**** DEBUG LOG ****/
	// START ACTIVITY
	protected void sendLoadStart() {
		if (!isEnableLog)
			return;

		try {
			// actionTime is set before initSignatureLog, which hashes its last six characters.
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_LOAD_START;

			initSignatureLog();

			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLoadStart Exception " + ex.getMessage());
		}
	}

	protected void sendLoadSuccess(boolean skipUpdate) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_LOAD_SUCCESS;

			initSignatureLog();
			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			// Sends "SKIP_UPDATE" when the caller skipped an update, otherwise an empty Message.
			String enCoderMessage = skipUpdate ? "SKIP_UPDATE" : "";
			Message += "&Message=" +formatString(enCoderMessage);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLoadSuccess Exception " + ex.getMessage());
		}
	}

	protected void sendUpdateError(String errorMsg) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_UPDATE_ERROR;

			initSignatureLog();
			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&ErrorMessage=" + formatString(errorMsg);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendUpdateError Exception " + ex.getMessage());
		}
	}

	protected void sendLogJSError(String fileName, String lineNo, String errorMsg, String assetVersionCode) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_JS_ERROR;

			initSignatureLog();
			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			// Caller strings pass through formatString, so null becomes empty and line breaks and
			// pipes are removed.
			Message += "&FileName=" + formatString(fileName);
			Message += "&LineNo=" + formatString(lineNo);
			Message += "&versionCode=" + formatString(assetVersionCode);

			Message += "&ErrorMessage=" + formatString(errorMsg);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogJSError Exception " + ex.getMessage());
		}
	}

	protected void sendLogImageLoadFail(String errorMsg) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_IMAGE_LOADFAIL;

			initSignatureLog();
			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&ErrorMessage=" + formatString(errorMsg);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogLoadFail Exception " + ex.getMessage());
		}
	}

	protected void sendLogLoginFail(String loginType, String errorMsg, String loginLocation, String errorDetail) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_LOGIN_FAIL;

			initSignatureLog();
			String Message;
			// Param
			Message = urlLog + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&LoginType=" + formatString(loginType);

			Message += "&ErrorType=" + formatString(errorMsg);

			// loginLocation is reported under the AccountName parameter and errorMsg under
			// ErrorType.
			Message += "&AccountName=" + formatString(loginLocation);

			Message += "&ErrorMessage=" + formatString(errorDetail);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogLoginFail Exception " + ex.getMessage());
		}
	}

	/**** DIRECT LOG ****/
	protected void sendLogGameStep(String stepName, String startOrEnd, String stepStatus, String duration,
			String extraData) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_GAME_STEP;

			// Direct logs go to urlDirect and sign with partnerId included, unlike the debug logs.
			initSignatureDirect();
			String Message;
			// Param
			Message = urlDirect + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&SessionStartTime=" + sessionStartTime;
			Message += "&PackageName=" + packageName;

			Message += "&StepName=" + formatString(stepName);

			Message += "&StartOrEnd=" + formatString(startOrEnd);

			Message += "&StepStatus=" + formatString(stepStatus);

			Message += "&Duration=" + formatString(duration);

			Message += "&ExtraData=" + formatString(extraData);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogStepGame Exception " + ex.getMessage());
		}
	}

	protected void sendLogScreenView(String screenName, String totalTimeOnScreen) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_SCREEN_VIEW;

			initSignatureDirect();
			String Message;
			// A second clock read drives the time-on-last-screen figure and becomes the next
			// lastTimeScreenView.
			long currentTime = System.currentTimeMillis();
			// Param
			Message = urlDirect + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&ScreenName=" + formatString(screenName);

			Message += "&LastScreen=" + formatString(lastScreenView);

			// Time since the previous report: a last view at 1000 and a call at 4500 sends
			// TimeLastScreen=3500.
			long timeLastScreen = currentTime - lastTimeScreenView;
			Message += "&TimeLastScreen=" + timeLastScreen;

			Message += "&ExtraData=" + formatString(totalTimeOnScreen);

			Message += "&sig=" + signature;

			// Updated after the URL is built, so this call reports the previous screen and the
			// next call reports this one.
			lastScreenView = screenName;
			lastTimeScreenView = currentTime;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
		}
	}

	protected void sendLogCustom(String customTitle, String content) {
		if (!isEnableLog)
			return;

		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_CUSTOM;

			initSignatureDirect();
			String Message;
			// Param
			Message = urlDirect + "partnerid=" + formatString(partnerId);
			Message += "&appname=" + formatString(appName);
			Message += "&appOS=" + appOS;
			Message += "&appVersion=" + formatString(appVersion);
			Message += "&uniqueid=" + uniqueId;
			Message += "&actiontype=" + actionType;
			Message += "&actiontime=" + actionTime;
			Message += "&SDKVersion=" + SDK_VERSION_SHORT;
			Message += "&IP=" + deviceIP;
			Message += "&OSVersion=" + osVersion;
			Message += "&DeviceModel=" + deviceModel;
			Message += "&NetworkOperator=" + networkOperator;
			Message += "&NetworkName=" + networkName;
			Message += "&AAIDorIDFV=" + AAIDorIDFV;
			Message += "&PackageName=" + packageName;
			Message += "&SessionStartTime=" + sessionStartTime;

			Message += "&LogName=" + formatString(customTitle);

			Message += "&ExtraData=" + formatString(content);

			Message += "&sig=" + signature;

			sendLogDebug(actionType, Message);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
		}
	}

	/**
	 * Shared sender for debug and direct logs; it checks isEnableLog again before posting.
	 */
	protected void sendLogDebug(final String actionType, final String url) {
		if (!isEnableLog)
			return;

		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only two parameters are passed, so the reply key is the bare LOG_*
							// type, which matches no branch in onResponseService and is ignored.
							new TrackerServices().execute(url, actionType);
						} catch (Exception e) {
							Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
		}
	}

	/**** REQUEST FUNCTION ****/
	protected String generateSourceURL() {
		// Action time and type are set and the signature computed before the query is built, since
		// the sig parameter reads it.
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_SOURCE;

		initSignature();

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS;
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		// sourceInfo is already URL-encoded by install() or came back from preferences in that
		// form.
		result += "&sourceinfo=" + sourceInfo;
		result += "&sig=" + signature;

		return urlRequest + result;
	}

	protected String generateSourceFbURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		// The signed and sent actiontype is SOURCE, the same as the other source calls; only the
		// task's key suffix tells the replies apart.
		actionType = ACTION_SOURCE;

		initSignature();

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS;
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		result += "&sourceinfo=" + sourceInfoFB;
		result += "&sig=" + signature;

		return urlRequest + result;
	}

	protected String generateInstallURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_INSTALL;

		initSignature();

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS;
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		result += "&deviceinfo=" + deviceInfo;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;

		result += "&sig=" + signature;

		return urlRequest + result;
	}

	/* Send Url Install Game */
	protected String generateInstallGameURL(String partner, String appName, String appVersion) {
		// Builds no signature into the shared field; the sig parameter comes from
		// generateSignature with the caller's partner and app.
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_INSTALL;

		String result = "";
		// Param
		result = "partnerid=" + formatString(partner);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS; // apple , android
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		result += "&deviceinfo=" + deviceInfo;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;

		result += "&sig=" + generateSignature(partner, appName);

		return urlRequest + result;
	}

	protected String generateActiveAppURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ACTIVE_APP;

		initSignature();

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS; // apple , android
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		result += "&deviceinfo=" + deviceInfo;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;

		result += "&sig=" + signature;

		return urlRequest + result;
	}

	protected String generateAliveURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ALIVE;

		// The alive hash inlines the MD5 steps but leaves uniqueId out: partnerId + appName + last
		// six digits + "ALIVE". It overwrites the shared signature field.
		String _timeSignature = generateActionTime();
		String _strSignature = partnerId + appName + _timeSignature
				+ actionType;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(_strSignature.getBytes());
			byte[] mdbytes = md.digest();

			// convert the byte to hex format method 1
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				String tmp = Integer.toHexString(0xff & mdbytes[i]);
				while (tmp.length() < 2) {
					tmp = "0" + tmp;
				}
				sb.append(tmp);
			}

			signature = sb.toString();
		} catch (Exception ex) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS;
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;

		// zName is already encoded by login() and goes in unchanged; it is empty until login runs.
		// fps is a fixed 60.
		result += "&ZingName=" + zName;
		result += "&ZingID=" + formatString(zId);
		result += "&fps=60";

		result += "&sig=" + signature;

		return urlRequest + result;
	}

	// Send Log Login
	protected String generateLoginURL() {
		// Carries accountinfo from login() besides the device fields; the reply starts the alive
		// loop.
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_LOGIN;

		initSignature();

		String result = "";
		// Param
		result = "partnerid=" + formatString(partnerId);
		result += "&appname=" + formatString(appName);
		result += "&appOS=" + appOS; // apple , android
		result += "&appVersion=" + formatString(appVersion);
		result += "&uniqueid=" + uniqueId;
		result += "&actiontype=" + actionType;
		result += "&actiontime=" + actionTime;
		result += "&deviceinfo=" + deviceInfo;
		result += "&accountinfo=" + accountInfo;
		result += "&NetworkOperator=" + networkOperator;
		result += "&NetworkName=" + networkName;
		result += "&AAIDorIDFV=" + AAIDorIDFV;
		result += "&PackageName=" + packageName;
		result += "&SDKVersion=" + SDK_VERSION_SHORT;
		result += "&IP=" + deviceIP;
		result += "&SessionStartTime=" + sessionStartTime;

		result += "&sig=" + signature;
		return urlRequest + result;
	}

	/**
	 * Returns the last LENGHT_SIGNATURE_SPLIT characters: "98765432101" gives "432101". Six
	 * characters or fewer come back unchanged, and an empty actionTime gives "".
	 */
	protected String generateActionTime() {
		String timeSignature = "";
		if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
			timeSignature = actionTime.substring(
					actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime
							.length());
		} else {
			timeSignature = actionTime;
		}
		return timeSignature;
	}

	/**** Class TrackerServices Network Connection ****/
	private class TrackerServices extends AsyncTask<String, Void, String> {
		private String actionType = "";
		private String uniqueAction = "";

		@Override
		protected String doInBackground(String... params) {
			String url = "";
			try {
				url = params[0];
			} catch (Exception ex) {
			}
			try {
				actionType = params[1];
			} catch (Exception ex) {
				actionType = "";
			}
			try {
				uniqueAction = params[2];
			} catch (Exception ex) {
				uniqueAction = "";
			}

			String result = "";
			Log.i(SDK_VERSION, "TrackerService URL : " + url);
			try {
				// Plain GET. Any failure, such as a bad URL, network error or HTTP error status,
				// ends in "", which fails JSON parsing so onResponseService returns early.
				URL myUrl = new URL(url);

				HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				InputStream mIs = urlConnection.getInputStream();
				InputStreamReader mIsr = new InputStreamReader(mIs);
				BufferedReader mBr = new BufferedReader(mIsr);
				StringBuilder mSb = new StringBuilder();
				String line;

				// readLine drops line breaks, so a multi-line body is joined into one string
				// before parsing.
				while ((line = mBr.readLine()) != null) {
					mSb.append(line);
				}
				result = mSb.toString();
				mBr.close();
				mIsr.close();
				return result;
			} catch (Exception ex) {
				ex.printStackTrace();
				result = "";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Routes through the current _inst on the main thread, not necessarily the instance
			// that started the request.
			_inst.onResponseService(actionType + uniqueAction, result);
		}
	}

	/**
	 * Removes each FILTER_STRING entry in list order, looping until indexOf finds none: "a|\nb"
	 * becomes "ab". Null is returned as null, and any exception returns the input unchanged.
	 */
	protected static String filterString(String message) {
		if (message == null)
			return message;
		try {
			String filterMessage = message;
			for (int i = 0; i < FILTER_STRING.length; i++) {
				String regexString = FILTER_STRING[i];
				while (true) {
					if (filterMessage.indexOf(regexString) > -1) {
						filterMessage = filterMessage.replace(regexString,
								FILTER_REPLACE);
					} else {
						break;
					}
				}
			}
			return filterMessage;
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "FilterString error !");
			return message;
		}

	}

	/**
	 * Null becomes "". The value is filtered and then UTF-8 URL-encoded, so "a b|c" becomes
	 * "a+bc". If a step throws, a "filter_" or "exception_" prefix marks the unprocessed value.
	 */
	protected static String formatString(String value) {
		if (value == null)
			value = "";
		try {
			value = filterString(value);
		} catch (Exception e) {
			value = "filter_" + value;
		}
		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (Exception ex) {
			value = "exception_" + value;
		}
		return value;
	}

	protected void saveSource() {
		// commit writes synchronously, so the pending payload is on disk before the request is
		// queued.
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_SOURCE, sourceInfo);
		editor.commit();
	}

	/**
	 * Called after a SOURCE reply with Result 1: it drops the pending payload and sets the logged
	 * flag, so sendLogSource skips all later sources.
	 */
	protected void removeSource() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(KEY_SOURCE);
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}

	protected boolean checkSoureLogged() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		// False when absent, so a fresh install may send one source.
		return pref.getBoolean(KEY_SOURCE_LOG, false);
	}

	protected void saveSourceFB() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_SOURCE_FB, sourceInfoFB);
		editor.commit();
	}

	protected void removeSourceFB() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.remove(KEY_SOURCE_FB);
		editor.putBoolean(KEY_SOURCE_FB_LOG, true);
		editor.commit();
	}

	protected boolean checkSoureLoggedFB() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_SOURCE_FB_LOG, false);
	}

	protected boolean checkFirstOpenApp() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		// True when the key is absent, so a new install or cleared preferences counts as a first
		// open.
		return pref.getBoolean(KEY_FIRST_OPEN, true);
	}

	protected void firstOpenSuccess() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Set only from an INSTALL reply with Result 1; later opens then send ACTIVE.
		editor.putBoolean(KEY_FIRST_OPEN, false);
		editor.commit();
	}

	protected String getReferrerURL() {
		// Returns "" until the referrer helper reports success.
		if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
			return _installReferrer.getReferrer();
		}
		return "";
	}

	protected String getReferrerURLParam(String key) {
		if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
			return _installReferrer.getKeyReferrerParam(key);
		}
		return "";
	}

	/**
	 * A cached non-empty ID is applied at once. Otherwise the advertising-ID client, which must
	 * not run on the main thread, is queried in the background; a failed lookup leaves adInfo
	 * null, the null pointer is caught, and "" is passed to setAAID.
	 */
	private void getAAID() {
		SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
		String aaid = pref.getString(KEY_SAVE_AAID, "");
		if (aaid != null && !aaid.equals("")) {
			_inst.setAAID(aaid);
			return;
		}

		new AsyncTask<String, Void, String>() {
			@Override
			public String doInBackground(String... params) {
				try {
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String id = "";
					try {
						id = adInfo.getId();
					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}
					return id;
				} catch (Exception ex) {
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				Log.i(SDK_VERSION, "AAID : " + result);
				// onPostExecute runs on the main thread and applies the ID through _inst.
				_inst.setAAID(result);
			}
		}.execute();
	}
}
