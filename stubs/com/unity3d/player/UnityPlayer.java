package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player: Unity is not served. UnitySendMessage writes each message to the
 * log under the tag "Unity", so that a run shows what each game object received.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity calls the game object's method.
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
