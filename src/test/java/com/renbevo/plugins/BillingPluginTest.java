/*
 * Tests the billing plug-in under Robolectric. Each test binds a PlayStoreBillingService with a
 * small catalogue to the Play Store billing bind intent, then starts UnityPluginActivity. What the
 * plug-in sends to the game object is read back from the log lines that
 * UnityPlayer.UnitySendMessage writes. Async tasks run inline, and the main looper is idled after
 * init, so replies can be read right after each call. Assertions check either the method and JSON
 * of the newest message or the whole sequence.
 */
package com.renbevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.renbevo.plugins.billing.BillingPlugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    /**
     * The request code the plug-in's purchase flow is expected to answer to. The test reaches the
     * plug-in through the activity, which forwards onActivityResult to every plug-in.
     */
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    private PlayStoreBillingService store;
    private ActivityController<UnityPluginActivity> controller;
    private String packageName;

    @Before
    public void start() throws Exception {
        // BillingPlugin keeps its singleton in a static field named instance. Clearing it before
        // setup() below makes the activity's onCreate build a fresh plug-in tied to this test's
        // activity.
        Field instance = BillingPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Makes AsyncTask work run at once on the calling thread, so replies from background work
        // are logged before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        store = new PlayStoreBillingService();
        store.addItem("inapp", "coins", "Coins", 990000, "USD");
        store.addItem("subs", "vip", "VIP", 4990000, "USD");
        // A bindService call for the billing bind intent aimed at com.android.vending connects to
        // store in this process. That lets the binder be cast directly to the service interface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBillingService"), store);
        // setup() runs create, start and resume, so both plug-ins get onCreate with this activity
        // before any test calls them.
        controller = Robolectric.buildActivity(UnityPluginActivity.class).setup();
        // own() records purchases under this package name.
        packageName = controller.get().getPackageName();
    }

    /** Runs init with a public key whose private half is thrown away, so no signature verifies. */
    private void init() throws Exception {
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        BillingPlugin.instance().init(Base64.encodeToString(key, Base64.NO_WRAP), "Store");
        // Runs work posted to the main thread during init before init() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the game object received, in order, as "method: message". */
    private List<String> received() {
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Each message reads "Store.method: message". Cutting the first six characters assumes
            // every message went to the game object "Store" passed to init.
            received.add(item.msg.substring("Store.".length()));
        }
        return received;
    }

    private String last(String method) {
        List<String> received = received();
        // Fails on an empty list. Otherwise it checks the newest message's method and returns the
        // rest after ": ", e.g. "PurchaseFailed: {"errorCode":101}" gives {"errorCode":101}.
        String last = received.get(received.size() - 1);
        assertEquals(method, last.substring(0, last.indexOf(": ")));
        return last.substring(last.indexOf(": ") + 2);
    }

    @Test
    public void initReportsBillingSupportedAfterRestoringHistory() throws Exception {
        // Owned before init, so the history restored during init already holds coins. The test
        // expects exactly two messages: the history first, then BillingSupported with an empty
        // message.
        store.own(packageName, "coins", "first");
        init();
        List<String> received = received();
        assertEquals(2, received.size());
        assertEquals("coins", new JSONArray(received.get(0).substring("QueryHistorySucceeded: ".length())).getJSONObject(0).getString("productId"));
        assertEquals("BillingSupported: ", received.get(1));
    }

    @Test
    public void queryInventoryAsksInBatchesAndLeavesOutUnknownIds() throws Exception {
        // 21 known in-app ids plus one unknown id. Index 20 is gems20, priced 1000000 × 21 =
        // 21000000 micros. The expected 22 entries are the 21 in-app items in order plus vip at
        // index 21, with "unknown" dropped.
        String[] products = new String[22];
        for (int i = 0; i < 21; i++) {
            store.addItem("inapp", "gems" + i, "Gems " + i, 1000000L * (i + 1), "EUR");
            products[i] = "gems" + i;
        }
        products[21] = "unknown";
        init();

        BillingPlugin.instance().queryInventory(products, new String[]{"vip"});
        JSONArray list = new JSONArray(last("QueryInventorySucceeded"));
        assertEquals(22, list.length());
        JSONObject gems20 = list.getJSONObject(20);
        assertEquals("gems20", gems20.getString("productId"));
        assertEquals("inapp", gems20.getString("type"));
        assertEquals("21000000", gems20.getString("price_amount_micros"));
        assertEquals("EUR", gems20.getString("price_currency_code"));
        assertEquals("subs", list.getJSONObject(21).getString("type"));
    }

    @Test
    public void purchaseProductFailsUnpaidAndSucceedsForAnOwnedProduct() throws Exception {
        init();
        BillingPlugin.instance().purchaseProduct("Store", "coins", "payload");
        // The service answers BILLING_UNAVAILABLE to a buy request for a catalogue item that is
        // not owned, and the test expects errorCode 101.
        assertEquals("{\"errorCode\":101}", last("PurchaseFailed"));

        // Once coins is owned, the service answers ITEM_ALREADY_OWNED. The test expects
        // PurchaseSucceeded carrying the owned purchase and its payload.
        store.own(packageName, "coins", "payload");
        BillingPlugin.instance().purchaseProduct("Store", "coins", "payload");
        JSONObject purchase = new JSONObject(last("PurchaseSucceeded"));
        assertEquals("coins", purchase.getString("productId"));
        assertEquals("payload", purchase.getString("developerPayload"));
    }

    @Test
    public void subscribeFailsUnpaid() throws Exception {
        init();
        BillingPlugin.instance().subscribe("Store", "vip", "payload");
        assertEquals("{\"errorCode\":101}", last("PurchaseFailed"));
    }

    @Test
    public void consumeProductSendsTheConsumedPurchase() throws Exception {
        store.own(packageName, "coins", "payload");
        init();
        BillingPlugin.instance().consumeProduct("Store", "coins");
        JSONObject consumed = new JSONObject(last("ConsumePurchaseSucceeded"));
        assertEquals("coins", consumed.getString("productId"));

        // The first consume removed coins from the service's owned map, so the second is expected
        // to send no message at all.
        int count = received().size();
        BillingPlugin.instance().consumeProduct("Store", "coins");
        assertEquals(count, received().size());
    }

    @Test
    public void queryHistoryReportsOwnedSubscriptions() throws Exception {
        init();
        // Owned after init, so it reaches the game only through this queryHistory call.
        store.own(packageName, "vip", "payload");
        BillingPlugin.instance().queryHistory();
        JSONArray history = new JSONArray(last("QueryHistorySucceeded"));
        assertEquals(1, history.length());
        assertEquals("vip", history.getJSONObject(0).getString("productId"));
    }

    @Test
    public void purchaseFlowResultReachesTheProcessorAndIsCheckedAgainstTheKey() throws Exception {
        init();
        // A hand-built result with a made-up signature string. The key's private half was
        // discarded, so verification cannot pass and errorCode 102 is expected.
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"purchaseToken\":\"token\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        controller.get().onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, result);
        assertEquals("{\"errorCode\":102}", last("PurchaseFailed"));
    }

    @Test
    public void purchaseFlowResultBeforeInitThrows() {
        // init is never called in this test, and the forwarded result is expected to throw a
        // RuntimeException out of onActivityResult.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0);
        assertThrows(RuntimeException.class,
                () -> controller.get().onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, result));
    }

    @Test
    public void onDestroyReleasesTheProcessor() throws Exception {
        init();
        // destroy forwards onDestroy to the plug-ins. Exactly one unbound connection is expected:
        // the one init opened.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
