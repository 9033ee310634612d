/*
 * Bridges in-app billing to Unity: calls from the game drive a BillingProcessor, and its callbacks
 * are turned into JSON strings sent with UnitySendMessage to a named game object. init must be
 * called before any purchase, consume, subscribe or query method, since they all use the processor
 * it creates. The target object name is shared state: init and each purchase, consume or subscribe
 * call overwrite it, and later callbacks and replies go to whichever name was set last. Activity
 * results are offered to the processor first and are forwarded to the base class only when it does
 * not handle them.
 */
package com.renbevo.plugins.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingCommunicationException;
import com.anjlab.android.iab.v3.BillingHistoryRecord;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin extends UnityPlugin implements BillingProcessor.IBillingHandler {
    protected static String TAG = "Billing: BillingPlugin";
    /**
     * Request code compared in onActivityResult to detect a purchase result that arrives before
     * init has created the processor.
     */
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    private Context context;
    private static BillingPlugin instance;
    /**
     * Unity object that receives callback messages; overwritten by init, purchaseProduct,
     * consumeProduct and subscribe.
     */
    private String gameObjectName;

    // Google billing
    private BillingProcessor mBillingManager;

    /**
     * Rebuilt on every queryInventory call, so they hold only the results of the latest query.
     */
    private List<SkuDetails> skusProducts;
    private List<SkuDetails> skusSubscriptions;

    // Singleton
    public static BillingPlugin instance() {
        if (instance == null) {
            instance = new BillingPlugin();
        }
        return instance;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCreate(Activity activity, UnityPlayer unityPlayer) {
        super.onCreate(activity, unityPlayer);
        this.context = getRootContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no processor yet, a purchase-flow result carrying data is treated as fatal: the
        // codes are logged and an exception is thrown. Any other result goes to the base class.
        // RESPONSE_CODE defaults to 0 when the extra is absent.
        if (mBillingManager == null) {
            if(requestCode == PURCHASE_FLOW_REQUEST_CODE && data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                Log.e(TAG, String.format("resultCode = %d, responseCode = %d", resultCode, responseCode));
                throw new RuntimeException(String.format("BillingProcessor mBillingManager is null, and received a result resultCode = %d, responseCode = %d", resultCode, responseCode));
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Results for which handleActivityResult returns false are passed up to the base class.
        if (!mBillingManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (mBillingManager != null) {
            // Release is skipped when init was never called.
            mBillingManager.release();
        }
    }

    public void init (String base64EncodedPublicKey, String GameObjectName) {
        Log.d(TAG, "Init(String publicKey)");
        gameObjectName = GameObjectName;
        // The processor is given this object as its handler, so onBillingInitialized,
        // onProductPurchased, onPurchaseHistoryRestored and onBillingError arrive here.
        mBillingManager = BillingProcessor.newBillingProcessor(unityActivity, base64EncodedPublicKey, this);
        mBillingManager.initialize();
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG, "onBillingInitialized");

        // The payload is empty; the method name alone tells Unity that billing is ready.
        UnityPlayer.UnitySendMessage(gameObjectName, "BillingSupported", "");
    }

    public void purchaseProduct(String GameObjectName, String sku, String developPayload) {
        Log.d(TAG, "purchaseProduct: " + sku + " gameobject:" + GameObjectName);
        gameObjectName = GameObjectName;

        // The outcome comes back through the handler callbacks, onProductPurchased or
        // onBillingError, which send to the name stored above.
        mBillingManager.purchase(unityActivity, sku, developPayload);
    }

    public void consumeProduct(String GameObjectName, String sku) {
        Log.d(TAG, "consumeProduct: " + sku);
        gameObjectName = GameObjectName;

        // Details are read before consumePurchase, so the reply carries the purchase being
        // consumed; if consumption returns false, nothing is sent to Unity.
        TransactionDetails purchase = mBillingManager.getPurchaseTransactionDetails(sku);
        if (mBillingManager.consumePurchase(sku)) {
            JSONObject json = TransactionDetailsToJson(purchase);
            UnityPlayer.UnitySendMessage(GameObjectName, "ConsumePurchaseSucceeded", json.toString());
        }
    }

    public void subscribe(String GameObjectName, String sku, String developPayload) {
        Log.d(TAG, "subscribe: " + sku);
        gameObjectName = GameObjectName;

        mBillingManager.subscribe(unityActivity, sku, developPayload);
    }

    public void queryInventory(String[] productsList, String[] subscriptionsList) {
        Log.d(TAG, "queryInventory");
        // Ids are requested in batches of at most 20, with products and subscriptions queried
        // separately; a batch that returns null contributes nothing.
        List<ArrayList<String>> splitProductsList = splitSkus(productsList, 20);
        List<ArrayList<String>> splitSubscriptionsList = splitSkus(subscriptionsList, 20);

        skusProducts = new ArrayList<>();
        skusSubscriptions = new ArrayList<>();
        List<SkuDetails> skusTmp;
        for (ArrayList<String> a: splitProductsList) {
            skusTmp = mBillingManager.getPurchaseListingDetails(a);
            if (skusTmp != null) {
                skusProducts.addAll(skusTmp);
            }
        }

        for (ArrayList<String> a: splitSubscriptionsList) {
            skusTmp = mBillingManager.getSubscriptionListingDetails(a);
            if (skusTmp != null) {
                skusSubscriptions.addAll(skusTmp);
            }
        }

        // Products and subscriptions are merged into one JSON array, products first, and the array
        // is sent even when it is empty.
        JSONArray list = new JSONArray();
        if (skusProducts != null) {
            for (SkuDetails data : skusProducts) {
                list.put(SkuDetailsToJson(data));
            }
        }

        if (skusSubscriptions != null) {
            for (SkuDetails data : skusSubscriptions) {
                list.put(SkuDetailsToJson(data));
            }
        }

        UnityPlayer.UnitySendMessage(gameObjectName, "QueryInventorySucceeded", list.toString());
    }

    public void queryHistory() {
        Log.d(TAG, "queryHistory");
        mBillingManager.loadOwnedPurchasesFromGoogle();

        try {
            JSONArray list = new JSONArray();
            // Only subscription history is read, and a reply is sent only when this check passes
            // and at least one record has stored details; otherwise Unity gets no message.
            if(mBillingManager.isRequestBillingHistorySupported("subs")) {
                final List<BillingHistoryRecord> history = mBillingManager.getPurchaseHistory("subs", new Bundle());

                // Each history record is looked up by product id in the subscription details, and
                // records with none are dropped.
                for (BillingHistoryRecord p : history) {
                    TransactionDetails product = mBillingManager.getSubscriptionTransactionDetails(p.productId);
                    if (product != null) {
                        list.put(TransactionDetailsToJson(product));
                    }
                }

                if (list.length() > 0) {
                    UnityPlayer.UnitySendMessage(gameObjectName, "QueryHistorySucceeded", list.toString());
                }
            }

        } catch(BillingCommunicationException e) {
            // A communication failure is only logged; Unity receives no failure message.
            Log.e(TAG, "Failed to getPurchaseHistory: ", e);
        }
    }

    // Callback methods from purchase manager

    @Override
    public void onProductPurchased(String sku, TransactionDetails details) {
        Log.d(TAG, "onProductPurchased productId: " + sku + " gameobject:" + gameObjectName);

        JSONObject json = TransactionDetailsToJson(details);
        UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseSucceeded", json.toString());
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG, "onPurchaseHistoryRestored ");

        // Owned products and then owned subscriptions are collected into one array, which is sent
        // even when empty, under the same Unity method name that queryHistory uses.
        JSONArray list = new JSONArray();
        List<String> purchases = mBillingManager.listOwnedProducts();
        for (String p : purchases) {
            Log.d(TAG, "onPurchaseHistoryRestored: " + p);

            TransactionDetails product = mBillingManager.getPurchaseTransactionDetails(p);
            if (product != null) {
                list.put(TransactionDetailsToJson(product));
            }
        }

        List<String> subscriptions = mBillingManager.listOwnedSubscriptions();
        for (String s : subscriptions) {
            Log.d(TAG, "onSubscriptionsHistoryRestored: " + s);

            TransactionDetails subs = mBillingManager.getSubscriptionTransactionDetails(s);
            if (subs != null) {
                list.put(TransactionDetailsToJson(subs));
            }
        }

        UnityPlayer.UnitySendMessage(gameObjectName, "QueryHistorySucceeded", list.toString());
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        try {
            JSONObject json = new JSONObject();
            // The message key is added only when a Throwable is present, so Unity may receive just
            // the error code.
            json.put("errorCode", errorCode);
            if (error != null) {
                json.put("message", error.getMessage());
            }

            Log.d(TAG, " onBillingError: " + json.toString());

            UnityPlayer.UnitySendMessage(gameObjectName, "PurchaseFailed", json.toString());

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse response data", e);
        }
    }

    /**
     * Cuts the array into consecutive chunks of step ids, the last one possibly shorter; for
     * example, 45 ids with step 20 give chunks of 20, 20 and 5. An empty array gives an empty
     * list, so no request is made.
     */
    private List<ArrayList<String>> splitSkus(String[] list, int step) {
        List<String> skus = new ArrayList<String>(Arrays.asList(list));
        List<ArrayList<String>> skuLists = new ArrayList<ArrayList<String>>();
        int start = 0;

        int totalSize = skus.size();
        if(totalSize == 0) {
            return skuLists;
        }

        while (start < totalSize) {
            // Math.min keeps the last chunk's end within the list.
            int end = Math.min(totalSize, start + step);
            // Each chunk is copied into its own list because subList is only a view of skus.
            skuLists.add(new ArrayList<String>(skus.subList(start, end)));
            start += step;
        }

        return skuLists;
    }

    /**
     * Flattens the purchase data, signature and raw response into one object, with purchaseTime
     * sent as a string of epoch milliseconds from Date.getTime. Returns null if a put fails.
     */
    private JSONObject TransactionDetailsToJson(TransactionDetails details) {
        try {
            PurchaseData data = details.purchaseInfo.purchaseData;

            JSONObject json = new JSONObject();
            json.put("packageName", data.packageName);
            json.put("orderId", data.orderId);
            json.put("productId", data.productId);
            json.put("developerPayload", data.developerPayload);
            json.put("purchaseState", data.purchaseState);
            json.put("purchaseToken", data.purchaseToken);
            json.put("purchaseTime", String.valueOf(details.purchaseTime.getTime()));
            json.put("signature", details.purchaseInfo.signature);
            json.put("originalJson", details.purchaseInfo.responseData);

            return json;

        } catch (JSONException e) {
            Log.e(TAG, "Failed to convert TransactionDetails", e);
        }

        return null;
    }

    private JSONObject SkuDetailsToJson(SkuDetails details) {
        try {
            JSONObject json = new JSONObject();

            // The type is "subs" for subscriptions and "inapp" otherwise.
            String type = "inapp";
            if (details.isSubscription) {
                type = "subs";
            }

            json.put("title", details.title);
            json.put("price", details.priceText);
            json.put("type", type);
            json.put("description", details.description);
            json.put("productId", details.productId);
            json.put("price_currency_code", details.currency);
            // priceLong is sent as a decimal string rather than as a JSON number.
            json.put("price_amount_micros", String.valueOf(details.priceLong));

            return json;

        } catch (JSONException e) {
            Log.e(TAG, "Failed to convert SkuDetails", e);
        }

        return null;
    }
}
