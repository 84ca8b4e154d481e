/*
 * Collects device and app details once, keeps them in one shared instance, and sends signed
 * tracking events as GET requests to a regional server. initTracker creates the instance, fills
 * the device fields through initApp and picks the default server. The static setters then change
 * partner, app and server fields on that instance; a call made before initTracker hits a null
 * instance and is only logged. logCustom sets the action time and type, signs them with MD5,
 * builds a query from the stored fields and hands it to a background AsyncTask, whose result comes
 * back through onResponseService.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GSNTrackerServices extends GSNTracker {
    protected Context _context;

    /**
     * Replaced by every initTracker call; all static entry points and each response callback act
     * on whatever instance it holds at that moment.
     */
    private static GSNTrackerServices _inst = null;

    protected String packageName;
    protected String networkOperator;
    protected String networkName;
    protected String osVersion;
    protected String deviceModel;
    protected String uniqueId; // Android ID
    protected String deviceIP;
    protected String deviceInfo;
    protected String actionType;
    protected String actionTime;
    protected String signature;
    protected String partnerId;
    protected String AAIDorIDFV;
    protected String sessionStartTime;
    protected String appName;
    protected String appVersion;
    protected String appOS;

    /**
     * Base URLs end in "?" so query parameters can be appended directly; changeLocalURL sets all
     * three, while clear sets only the first two.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;

    public GSNTrackerServices() {
        clear();
    }

    public static void initTracker(Context ctx) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            _inst = new GSNTrackerServices();
            _inst.initApp(ctx);
            // LOCAL_VIETNAM is the default; initApp runs first, so device fields are filled before
            // any URL is chosen.
            changeLocalURL(LOCAL_VIETNAM);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTrackerServices error " + e.getMessage());
        }
    }

    public static void changeLocalURL(int server) {
        try {
            // Only LOCAL_TEST sets the test flag; any value outside LOCAL_TEST to LOCAL_BRAZIL
            // clears the flag but keeps the previous URLs.
            _inst._testSDK = (server == LOCAL_TEST);
            switch (server) {
                case LOCAL_TEST:
                    _inst.urlRequest = "https://203.0.113.10/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://203.0.113.10/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://203.0.113.10/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = "https://metrics-a.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://metrics-a.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://metrics-a.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = "https://metrics-b.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://metrics-b.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://metrics-b.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = "https://metrics-c.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://metrics-c.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://metrics-c.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = "https://metrics-d.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://metrics-d.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://metrics-d.example/TrackClickInstall/log_directstep.php?";
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + server + " : " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    public static void setPartnerID(String partnerID) {
        try {
            _inst.partnerId = partnerID;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * appOS always takes the APP_OS constant, whatever was set before.
     */
    public static void setAppInfo(String name, String version) {
        try {
            _inst.appName = name;
            _inst.appVersion = version;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    public static void logCustom(String logName, String extras) {
        try {
            _inst.sendLogCustom(logName, extras);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * Resets identifiers and signature inputs to empty strings so concatenations never produce
     * "null" text; the constructor calls it before initApp fills the device fields.
     */
    @Override
    protected void clear() {
        _context = null;
        urlRequest = "https://metrics-a.example/TrackClickInstall/log_directclient.php?";
        urlLog = "https://metrics-a.example/TrackClickInstall/log_direct_debug.php?";
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        signature = "";
        AAIDorIDFV = "";
    }

    /**
     * Each device lookup falls back to a marker string such as "model_error" when it throws. Every
     * stored value goes through formatString so it can be placed in a URL as is. The start time
     * taken here is sent with every later event as SessionStartTime.
     */
    protected void initApp(Context ctx) {
        _context = ctx;
        sessionStartTime = String.valueOf(System.currentTimeMillis());

        String android_id = "uniqueId_error";
        try {
            android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        String str_deviceModel = "model_error";
        try {
            str_deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }
        String str_deviceIP;
        try {
            WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            str_deviceIP = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error " + e.getMessage());
            str_deviceIP = "ip_error";
        }

        String str_android_ver = Build.VERSION.RELEASE;

        // The telephony lookup has no try of its own. If it throws, initApp stops here with these
        // fields unset, and the exception reaches the catch in initTracker, which then skips
        // changeLocalURL.
        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String str_network_operator = telephonyManager.getNetworkOperator();
        String str_network_name = telephonyManager.getNetworkOperatorName();

        // Built by hand as JSON text with MAC always empty; formatString later URL-encodes the
        // whole object, quotes and braces included.
        String str_deviceInfo = "";
        str_deviceInfo += "{";
        str_deviceInfo += "\"IP\":\"" + str_deviceIP + "\",";
        str_deviceInfo += "\"DeviceModel\":\"" + str_deviceModel + "\",";
        str_deviceInfo += "\"DeviceID\":\"" + android_id + "\",";
        str_deviceInfo += "\"MAC\":\"" + "" + "\",";
        str_deviceInfo += "\"OSVersion\":\"" + str_android_ver + "\"";
        str_deviceInfo += "}";

        networkOperator = formatString(str_network_operator);
        networkName = formatString(str_network_name);
        osVersion = formatString(str_android_ver);
        deviceModel = formatString(str_deviceModel);
        uniqueId = formatString(android_id);
        packageName = formatString(_context.getPackageName());
        deviceIP = formatString(str_deviceIP);
        deviceInfo = formatString(str_deviceInfo);
    }

    /**
     * The MD5 input joins partner id, app name, unique id, the trimmed action time and action type
     * with no separators, so actionTime and actionType must be set before calling. The 16 digest
     * bytes become 32 lowercase hex characters; a failure stores "md5_error_encrypt" instead.
     */
    @Override
    protected void initSignature() {
        String sig =
                partnerId +
                        appName +
                        uniqueId +
                        generateActionTime() +
                        actionType;

        // Encoding: MD5
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes());

            StringBuilder hexString = new StringBuilder();
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                // Masking with 0xff turns a negative byte into 0 to 255, and the loop pads single
                // digits, so byte 0x0A gives "0a" and byte -1 gives "ff".
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }

            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        signature = sig;
    }

    /**
     * Uses the same digest as initSignature, but the caller's two values replace the stored
     * partner id and app name, and the hash is returned rather than stored in signature.
     */
    @Override
    protected String generateSignature(String paramPartnerID, String paramGSN) {
        String sig = paramPartnerID + paramGSN + uniqueId + generateActionTime() + actionType;

        // Encoding: MD5
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes());

            StringBuilder hexString = new StringBuilder();
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }

            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        return sig;
    }

    /**
     * Leaves partnerId out of the signed text, unlike initSignature; otherwise the same input and
     * hex encoding.
     */
    @Override
    protected void initSignatureLog() {
        String sig =
                appName +
                        uniqueId +
                        generateActionTime() +
                        actionType;

        // Encoding: MD5
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes());

            StringBuilder hexString = new StringBuilder();
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }

            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        signature = sig;
    }

    /**
     * Uses the same input as initSignature; sendLogCustom calls this one before building its
     * request.
     */
    @Override
    protected void initSignatureDirect() {
        String sig =
                partnerId +
                        appName +
                        uniqueId +
                        generateActionTime() +
                        actionType;

        // Encoding: MD5
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes());

            StringBuilder hexString = new StringBuilder();
            byte[] hash = digest.digest();

            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }

            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        signature = sig;
    }

    @Override
    protected void sendLogCustom(String logName, String extras) {
        try {
            // Time and type are set first because initSignatureDirect reads both, the time through
            // generateActionTime.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;

            initSignatureDirect();

            // Fields already encoded in initApp are appended as they are. Partner id, app name,
            // version, log name and extras are encoded here, and appOS is the raw APP_OS value.
            String request = urlDirect + "partnerid=" + formatString(partnerId);
            request += "&appname=" + formatString(appName);
            request += "&appOS=" + appOS;
            request += "&appVersion=" + formatString(appVersion);
            request += "&uniqueid=" + uniqueId;
            request += "&actiontype=" + actionType;
            request += "&actiontime=" + actionTime;
            request += "&SDKVersion=" + SDK_VERSION_SHORT;
            request += "&IP=" + deviceIP;
            request += "&OSVersion=" + osVersion;
            request += "&DeviceModel=" + deviceModel;
            request += "&NetworkOperator=" + networkOperator;
            request += "&NetworkName=" + networkName;
            request += "&AAIDorIDFV=" + AAIDorIDFV;
            request += "&PackageName=" + packageName;
            request += "&SessionStartTime=" + sessionStartTime;
            request += "&LogName=" + formatString(logName);
            request += "&ExtraData=" + formatString(extras);
            request += "&sig=" + signature;

            sendLogDebug(actionType, request);

        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Starts a new thread that only creates and executes a TrackerServices task; that task
     * performs the GET and reports back through onResponseService.
     */
    @Override
    protected void sendLogDebug(final String actionType, final String url) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new TrackerServices().execute(url, actionType);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + ex.getMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {
        String str = actionTime;
        if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            str = actionTime.substring(actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime.length());
        }
        return str;
    }

    /**
     * Removes every occurrence of each FILTER_STRING entry in array order, repeating until none is
     * left, because one removal can join text into a new match. For example, removing "ab" from
     * "aabb" leaves "ab", which the next pass removes. If anything throws, the unfiltered input is
     * returned.
     */
    protected static String filterString(String str) {
        if (str == null) return str;
        String result = str;
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String k = FILTER_STRING[i];
                while (result.indexOf(k) > -1) {
                    result = result.replace(k, "");
                }
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "FilterString error !");
            result = str;
        }
        return result;
    }

    /**
     * Null becomes "", which is then filtered and URL-encoded as UTF-8, so "Mi 9" becomes "Mi+9";
     * if encoding fails, the value is prefixed with "exception_" instead.
     */
    protected static String formatString(String str) {
        String value = str == null ? "" : str;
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

    /**
     * Takes the URL as the first argument and the action type as the second, and a missing
     * argument falls back to "". Response body lines are joined with no separators. Any network or
     * read failure gives "".
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        private String actionType = "";

        @Override
        protected String doInBackground(String... strings) {
            String url = "";
            try {
                url = strings[0];
            } catch (Exception e) {
            }
            try {
                actionType = strings[1];
            } catch (Exception e) {
                actionType = "";
            }
            Log.i(SDK_VERSION, "TrackerService URL : " + url);
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader in = new BufferedReader(isr);

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
                isr.close();
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Runs after doInBackground and forwards the result to the shared instance, so it reaches
         * whichever instance initTracker last created.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            _inst.onResponseService(actionType, result);
        }
    }

    /**
     * Only logs the action type and response body.
     */
    @Override
    protected void onResponseService(String actionType, String result) {
        Log.i(SDK_VERSION, "onResponseService with action " + actionType + " : " + result);
    }
}
