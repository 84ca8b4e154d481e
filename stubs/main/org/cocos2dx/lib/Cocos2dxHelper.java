/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not part of this project): only the
 * game activity's visibility, which the activity reports from its onResume and onPause.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    private static boolean sActivityVisible;

    public static void onResume() {
        sActivityVisible = true;
    }

    public static void onPause() {
        sActivityVisible = false;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }
}
