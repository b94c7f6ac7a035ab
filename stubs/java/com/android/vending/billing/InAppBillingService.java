/*
 * Answers Google Play's in-app billing calls from a fixed product listing, with no payment path:
 * unlike Play, purchases here end as canceled, and nothing is ever owned or consumed.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * A plain stand-in for Google Play's billing service (In-app Billing v3), which can't be had here:
 * it lists the store details of the products in its listing and answers every purchase unpaid, so
 * nothing is ever owned or consumed. Bound in place of com.android.vending's service.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String INAPP = "inapp";

    /**
     * The app's title on the store; Play adds it to each product title.
     */
    private static final String APP_TITLE = "snapSchool";
    private static final String CURRENCY = "EUR";

    /**
     * The store listing of the managed products: id, title, description, price in micros.
     */
    private static final Object[][] LISTING = {
            {"snapschool.gems.5", "5 gems", "A pile of gems", 990000L},
            {"snapschool.gems.10", "10 gems", "A pack of gems", 1790000L},
            {"snapschool.gems.50", "50 gems", "A box of gems", 7990000L},
            {"snapschool.gems.80", "80 gems", "A treasure of gems", 11990000L},
            {"snapschool.tokens.20", "20 tokens", "A pile of tokens", 990000L},
            {"snapschool.tokens.50", "50 tokens", "A pack of tokens", 1990000L},
            {"snapschool.tokens.80", "80 tokens", "A box of tokens", 2990000L},
            {"snapschool.tokens.120", "120 tokens", "A treasure of tokens", 3990000L},
    };

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (Object[] product : LISTING) {
            if (INAPP.equals(type) && ids != null && ids.contains(product[0])) {
                details.add(toJson(product));
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    private static String toJson(Object[] product) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Prices are always formatted and coded in EUR here, whereas Play reports them in the
        // user's store currency.
        format.setCurrency(Currency.getInstance(CURRENCY));
        long micros = (Long) product[3];
        try {
            return new JSONObject().put("productId", product[0]).put("type", INAPP)
                    .put("title", product[1] + " (" + APP_TITLE + ")").put("description", product[2])
                    .put("price", format.format(micros / 1000000.0)).put("price_amount_micros", micros)
                    .put("price_currency_code", CURRENCY).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No payment can be made here: every purchase of a listed product ends unpaid.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (Object[] product : LISTING) {
            if (INAPP.equals(type) && product[0].equals(sku)) {
                // Play answers a valid request with RESPONSE_CODE 0 and a BUY_INTENT PendingIntent
                // to launch checkout; this stub gives code 1 and no intent.
                return answer(RESULT_USER_CANCELED);
            }
        }
        return answer(RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return answer(RESULT_BILLING_UNAVAILABLE);
    }

    /**
     * Nothing was ever paid, so nothing is owned.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
