// Stand-in for the Unity engine's UnityPlayer (a host, not rebuilt here): it holds the current
// Activity and logs each message sent to the game, so that a run shows what reached it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "UnityStandIn";

    public static Activity currentActivity;

    /**
     * Unity delivers the message to the named GameObject's method; this stub only writes a log
     * line and delivers nothing.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "|" + method + "|" + message);
    }
}
