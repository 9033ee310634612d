/*
 * Answers the billing calls in-process from a catalogue filled by addItem and from purchases
 * recorded by own(). apiVersion, packageName and continuation tokens are ignored.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service (a billing service, not rebuilt). It answers from
 * a catalogue that its caller fills and from what is owned. It takes no payment, so every buy
 * request of an item not owned is refused; an item is owned only through own(), a test's own call.
 * Its purchases carry no signature: the store's key is not here.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final List<JSONObject> history = new ArrayList<>();

    public void addItem(String type, String productId, String title, long priceMicros, String currency) throws JSONException {
        catalogue.put(productId, new JSONObject()
                .put("productId", productId)
                .put("type", type)
                .put("title", title)
                .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currency))
                .put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency));
    }

    /** Makes a catalogue item owned by the app packageName, as a purchase made elsewhere would. */
    public void own(String packageName, String productId, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("orderId", "order." + (history.size() + 1))
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload)
                .put("purchaseToken", UUID.randomUUID().toString());
        if ("subs".equals(typeOf(productId))) {
            purchase.put("autoRenewing", true);
        }
        owned.put(productId, purchase);
        history.add(purchase);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals(typeOf(productId))) {
                details.add(catalogue.get(productId).toString());
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return answer(ITEM_ALREADY_OWNED);
        }
        // The Play Store returns a BUY_INTENT for an item that can be bought; this never does. An
        // unowned catalogue item gets BILLING_UNAVAILABLE, and an unknown or mistyped id gets
        // ITEM_UNAVAILABLE.
        return answer(type.equals(typeOf(sku)) ? BILLING_UNAVAILABLE : ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return purchases(type, owned.values());
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(purchase.optString("productId"));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return purchases(type, history);
    }

    private String typeOf(String productId) {
        JSONObject item = catalogue.get(productId);
        return item == null ? null : item.optString("type");
    }

    private Bundle purchases(String type, Collection<JSONObject> from) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : from) {
            if (type.equals(typeOf(purchase.optString("productId")))) {
                data.add(purchase.toString());
                // Every signature is an empty string, where the Play Store gives each purchase a
                // signature.
                signatures.add("");
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
