/*
 * Makes the Unity player activity host the plug-ins. onCreate builds a fixed array from each
 * plug-in's shared instance and hands every plug-in this activity and the player. Each later
 * lifecycle callback is then forwarded to the plug-ins in array order.
 */
package com.renbevo.plugins;

import android.content.Intent;
import android.os.Bundle;

import com.renbevo.plugins.billing.BillingPlugin;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher: stands where Unity's player activity stands, creates the plug-ins and hands each
 * one the activity's lifecycle.
 */
public class UnityPluginActivity extends UnityPlayerActivity {
    private UnityPlugin[] plugins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which creates mUnityPlayer, so the plug-ins receive a player
        // that is already built.
        plugins = new UnityPlugin[]{SharePlugin.instance(), BillingPlugin.instance()};
        for (UnityPlugin plugin : plugins) {
            plugin.onCreate(this, mUnityPlayer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UnityPlugin plugin : plugins) {
            plugin.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (UnityPlugin plugin : plugins) {
            plugin.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UnityPlugin plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Plug-ins are destroyed before super.onDestroy, while the activity is still whole. The
        // other callbacks run the activity's own step first.
        for (UnityPlugin plugin : plugins) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
