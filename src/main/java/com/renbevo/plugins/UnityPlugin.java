package com.renbevo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the Unity plug-ins. The host activity hands each plug-in its lifecycle; onCreate keeps
 * the activity, which the plug-ins start their intents from.
 */
public abstract class UnityPlugin {
    protected String TAG;
    protected Activity unityActivity;

    /**
     * Subclasses overriding this must call super so that getRootContext works.
     */
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        this.unityActivity = activity;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    protected Context getRootContext() {
        // Only after onCreate: before it unityActivity is null and this throws
        // NullPointerException.
        return unityActivity.getApplicationContext();
    }
}
