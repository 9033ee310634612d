/*
 * Prints, rather than asserts, what each plug-in call does. It starts UnityPluginActivity under
 * Robolectric and makes the share calls. It then binds a PlayStoreBillingService holding 21 gem
 * packs and a subscription and makes the billing calls. After each call it drains either the
 * started-activity queue or the new Unity-tagged log lines, so each block of output belongs to the
 * call printed above it. The run ends by destroying the activity and printing how many billing
 * connections were released.
 */
package com.renbevo.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.renbevo.plugins.billing.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.List;

/**
 * Does Unity's part: starts UnityPluginActivity under Robolectric, makes the calls that the game's
 * scripts make, and prints what each call started and what the game objects received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private ActivityController<UnityPluginActivity> controller;
    /**
     * How many Unity-tagged log messages have been printed so far. printReceived starts here, so
     * nothing prints twice.
     */
    private int received;

    @Test
    public void run() throws Exception {
        // setup() runs onCreate, which hands the activity to both plug-ins before any call below.
        controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
        SharePlugin share = SharePlugin.instance();

        call("sendEmail(\"My score\", \"I scored 120\", \"Sign\", null)");
        share.sendEmail("My score", "I scored 120", "Sign", null);
        // Drains every intent started since the last drain, so each call's output stands alone.
        printStarted();
        // Android refuses file:// URIs leaving apps that target API 24 or newer; so does this run.
        StrictMode.enableDeathOnFileUriExposure();
        // A path under the app's files dir for the second sendEmail to attach. With the policy set
        // above, it must leave as a content URI or the call throws.
        String screenshot = new File(controller.get().getFilesDir(), "score.png").getPath();
        call("sendEmail(\"My score\", \"I scored 120\", \"Sign\", \"" + screenshot + "\")");
        share.sendEmail("My score", "I scored 120", "Sign", screenshot);
        printStarted();
        call("sendSMS(\"I scored 120\", \"Sign\")");
        share.sendSMS("I scored 120", "Sign");
        printStarted();

        // Registered before shareContent so the chooser has targets; the share test expects only
        // some of these packages to be offered.
        String[][] apps = {{"com.facebook.katana", "ShareActivity"}, {"com.google.android.gm", "ComposeActivity"},
                {"com.whatsapp", "ContactPicker"}, {"com.android.email", "MessageCompose"},
                {"com.google.android.apps.docs", "UploadSharedItemActivity"}, {"com.example.notes", "NoteActivity"}};
        System.out.println("installed apps that take an image send:");
        for (String[] app : apps) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[1];
            info.nonLocalizedLabel = app[0];
            shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
            System.out.println("  " + app[0] + "/" + app[1]);
        }
        call("shareContent(\"Beat 120\", \"Sign\", \"My score\", \"I scored 120\", \"/sdcard/score.png\")");
        share.shareContent("Beat 120", "Sign", "My score", "I scored 120", "/sdcard/score.png");
        printStarted();

        call("copyToClipboard(\"score\", \"120\")");
        share.copyToClipboard("score", "120");
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip() is null when no clip was set, so this line relies on copyToClipboard
        // having set one.
        System.out.println("  clipboard: " + clipboard.getPrimaryClip().getDescription().getLabel() + " = " + clipboard.getPrimaryClip().getItemAt(0).getText());

        PlayStoreBillingService store = new PlayStoreBillingService();
        // 23 slots: gem_pack_1 to gem_pack_21 at indexes 0 to 20, then two ids with no catalogue
        // item at 21 and 22. Prices are 990000 × i micros, so gem_pack_21 costs 20790000, shown as
        // "20.79 USD".
        String[] products = new String[23];
        for (int i = 1; i <= 21; i++) {
            store.addItem("inapp", "gem_pack_" + i, "Gem pack " + i, 990000L * i, "USD");
            products[i - 1] = "gem_pack_" + i;
        }
        products[21] = "gem_pack_99";
        products[22] = "starter_bundle";
        // vip_month is in the catalogue but vip_year, asked for below, is not.
        store.addItem("subs", "vip_month", "VIP month", 4990000, "USD");
        System.out.println();
        System.out.println("Play Store stand-in: products gem_pack_1 to gem_pack_21, subscription vip_month; nothing owned");
        // Registered before init, so init's bindService reaches store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBillingService"), store);
        // AsyncTask work runs inline, so replies are logged before printReceived reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BillingPlugin billing = BillingPlugin.instance();

        // The game's public key; its private half is thrown away, so no purchase signature verifies.
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        call("init(key, \"Store\")");
        // The key is passed as base64 without line breaks.
        billing.init(Base64.encodeToString(key, Base64.NO_WRAP), "Store");
        // Runs work posted to the main looper during init before the replies are printed.
        shadowOf(Looper.getMainLooper()).idle();
        printReceived();
        call("queryInventory(gem_pack_1 to gem_pack_21, gem_pack_99, starter_bundle; vip_month, vip_year)");
        billing.queryInventory(products, new String[]{"vip_month", "vip_year"});
        printReceived();
        call("purchaseProduct(\"Store\", \"gem_pack_1\", \"order-1\")");
        // Nothing is owned, so the service answers BILLING_UNAVAILABLE to this buy request.
        billing.purchaseProduct("Store", "gem_pack_1", "order-1");
        printReceived();
        call("subscribe(\"Store\", \"vip_month\", \"order-2\")");
        billing.subscribe("Store", "vip_month", "order-2");
        printReceived();
        call("consumeProduct(\"Store\", \"gem_pack_1\")");
        // gem_pack_1 was never owned, so the service holds no purchase of it to consume.
        billing.consumeProduct("Store", "gem_pack_1");
        printReceived();
        call("queryHistory()");
        // own() was never called, so the service's history is empty.
        billing.queryHistory();
        printReceived();
        call("the activity ends: onPause, onDestroy");
        // pause, stop and destroy run in Android's order, and destroy forwards onDestroy to the
        // plug-ins.
        controller.pause().stop().destroy();
        System.out.println("  billing service connections released: " + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    private void call(String call) {
        System.out.println();
        System.out.println("> " + call);
    }

    private void printStarted() {
        // Loops until getNextStartedActivity returns null, emptying the queue.
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + describe(intent, "    "));
        }
    }

    private void printReceived() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Equal counts mean the call just made logged nothing.
        if (received == messages.size()) {
            System.out.println("  the game object received nothing");
        }
        for (; received < messages.size(); received++) {
            System.out.println("  game object received " + messages.get(received).msg);
        }
    }

    private static String describe(Intent intent, String indent) {
        // Action and type are always printed, a missing one as "null"; data, package, component
        // and label appear only when present.
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
        if (intent.getComponent() != null) text.append(" component=").append(intent.getComponent().flattenToShortString());
        if (intent instanceof LabeledIntent) text.append(" label=").append(((LabeledIntent) intent).getNonLocalizedLabel());
        Bundle extras = intent.getExtras();
        // Without extras, the loop runs over an empty list instead of a null set.
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            text.append('\n').append(indent).append(key).append(" = ");
            if (value instanceof Intent) {
                // A nested intent, such as a chooser's EXTRA_INTENT, is described recursively two
                // spaces deeper.
                text.append(describe((Intent) value, indent + "  "));
            } else if (value instanceof Object[]) {
                // Any object array is taken to hold intents, as a chooser's initial intents do,
                // and each item is cast to Intent.
                text.append(((Object[]) value).length).append(" intents");
                for (Object item : (Object[]) value) {
                    text.append('\n').append(indent).append("  ").append(describe((Intent) item, indent + "    "));
                }
            } else {
                text.append(String.valueOf(value).replace("\n", "\\n"));
            }
        }
        return text.toString();
    }
}
