package org.cocos2dx.plugin;

/**
 * What the push service hands on to the game: the latest registration token and the extra data of
 * the latest push message.
 */
public class Fcm {
    /**
     * Both start as "", not null, until a token or a push arrives.
     */
    public static String token = "";
    public static String extraData = "";

    public static void putExtraData(String data) {
        extraData = data;
    }
}
