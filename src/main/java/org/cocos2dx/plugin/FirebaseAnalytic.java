/*
 * Connects the game's JavaScript layer to Firebase: logEvent turns a JSON event description into a
 * Firebase Analytics event, and the dynamic-link methods shorten a long link asynchronously
 * through Firebase Dynamic Links. createDynamicLink starts a shortening request, and a guard lets
 * only one run at a time. Its result lands in instance fields, which resultCreateDynamicLink
 * serializes for polling, and is also pushed to JavaScript through onCreateDynamicLinkResult. The
 * Context given to the constructor must be an Activity for link creation, since getActivity casts
 * it.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class FirebaseAnalytic {
    private static final String LOG_TAG = "FirebaseAnalytic";
    private static boolean bDebug = true;

    // SDK 重要的成员变量
    public final int PluginType = 5;
    private FirebaseAnalytics mFirebaseAnalytics;

    public Context mContext;

    public FirebaseAnalytic(Context context) {
        mContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    public static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Plain cast: a context that is not an Activity throws ClassCastException here, which
     * createDynamicLink catches and reports as false.
     */
    private Activity getActivity(){
        return (Activity)mContext;
    }

    // Logs an analytics event described by a JSON object with "name" and "params"
    public void logEvent(String params){
        try {
            Bundle bundle = new Bundle();

            JSONObject jsonObject = new JSONObject(params);
            String name = jsonObject.getString("name");

            JSONObject properties = jsonObject.getJSONObject("params");
            @SuppressWarnings("unchecked")
            Iterator<String> keys = properties.keys();

            // Each value goes into the Bundle by its runtime type: Integer is widened to long, a
            // nested object is stored as its JSON text, and other values such as arrays or JSON
            // null are dropped. For example {"name":"win","params":{"level":3,"hero":"x"}} logs
            // "win" with level=3L and hero="x".
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = properties.get(key);
                if (value instanceof String) {
                    bundle.putString(key, properties.getString(key));
                }else if ( value instanceof Boolean){
                    bundle.putBoolean(key, properties.getBoolean(key));
                }else if ( value instanceof Double){
                    bundle.putDouble(key, properties.getDouble(key));
                }else if ( value instanceof Long){
                    bundle.putLong(key, properties.getLong(key));
                }else if ( value instanceof Integer){
                    bundle.putLong(key, properties.getInt(key));
                } else if (value instanceof JSONObject) {
                    bundle.putString(key, properties.getJSONObject(key).toString());
                }
            }

            mFirebaseAnalytics.logEvent(name, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dynamicLink is static, so every instance shares it.
     */
    public String getDynamicLink() {
        return dynamicLink;
    }

    public void resetDynamicLink() {
        dynamicLink = "";
    }

    /**
     * Expects {"link":"..."}. Returns true when a request was started, and false on bad JSON, a
     * context that is not an Activity, or a request already running; the result comes later.
     */
    public boolean createDynamicLink(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String link = jsonObject.getString("link");

            return _createDynamicLink(link);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * JSON for polling, built by string concatenation; while a request runs it reads
     * {"isCreating":true,"isSuccess":false,"shortLink":"","previewLink":""}.
     */
    public String resultCreateDynamicLink() {

        return  "{\"isCreating\":"+isCreatingDynamicLink
                + ",\"isSuccess\":" + isCreateSuccess
                + ",\"shortLink\":\"" + shortLink
                + "\",\"previewLink\":\"" + previewLink
                +"\"}";
    }

    public void resetCreateDynamicLink() {
        isCreatingDynamicLink = false;
        isCreateSuccess = false;
        shortLink = "";
        previewLink = "";
    }

    // 动态连接
    public static String dynamicLink = "";

    private boolean isCreatingDynamicLink = false;
    private boolean isCreateSuccess = false;
    private String shortLink = "";
    private String previewLink = "";

    private boolean _createDynamicLink(String link) {

        // Only the completion listener clears this flag, so one request must finish before the
        // next can start.
        if (isCreatingDynamicLink) {
            return false;
        }

        // Clears the previous result so polls see a pending, empty state.
        isCreatingDynamicLink = true;
        isCreateSuccess = false;
        shortLink = "";
        previewLink = "";

        Log.w(" FirebaseDynamic", "createDynamicLink: " + link);

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(link))
                .buildShortDynamicLink()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                        boolean succ = false;
                        String shortLink = "";
                        String previewLink = "";

                        if (task.isSuccessful()) {

                            succ = true;
                            shortLink = task.getResult().getShortLink().toString();
                            previewLink = task.getResult().getPreviewLink().toString();

                        } else {
                            Log.w( " FirebaseDynamic", "createDynamicLink:onFailure");
                        }

                        // On failure succ stays false and both links stay empty.
                        isCreatingDynamicLink = false;
                        isCreateSuccess = succ;
                        FirebaseAnalytic.this.shortLink = shortLink;
                        FirebaseAnalytic.this.previewLink = previewLink;

                        // Runs directly in the completion callback, with the links placed inside
                        // single-quoted JavaScript strings.
                        Cocos2dxJavascriptJavaBridge.evalString("onCreateDynamicLinkResult("
                                +succ+", '"+FirebaseAnalytic.this.shortLink +"', '"+FirebaseAnalytic.this.previewLink+"');");


                    }
                });

        return true;
    }

    public String getPluginVersion() {
        return "1.0.0";
    }
}
