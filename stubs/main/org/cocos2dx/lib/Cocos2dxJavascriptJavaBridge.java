/*
 * Stand-in for the cocos2d-x engine's JavaScript bridge (the engine is not part of this project).
 * It logs each script it is given, so that a run can read what the plugins told the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
