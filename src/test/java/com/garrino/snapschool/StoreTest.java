/*
 * Exercises the in-app store against the backend: purchases are credited straight on the server,
 * the store is opened from the gem menu item, and its two tabs, how-to pages, buy buttons and
 * retry panels are checked. recordBuys registers a billing service binding with Robolectric that
 * records each product id the app asks to buy. openStore waits until both tabs show a product row,
 * and tab and row return null until their fragment or row is laid out, so waitUntil can poll them.
 * amount reads the balances shown in the menu.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.params.ProductValidationWSParams;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.GemsFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.InAppHowToWebViewFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.TokensFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void balanceComesFromTheProfileAndFollowsMoneyChanges() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("ana");
        // Credited before launch, so the profile loaded at launch already holds 10 gems and no
        // tokens.
        credit("snapschool.gems.10", "order-1");
        Activity main = AppRun.launch();
        AppRun.waitUntil(() -> "10".equals(amount(main, R.id.menuGem)));
        assertEquals("0", amount(main, R.id.menuToken));

        // A server credit alone does not change the screen; broadcasting ON_MONEY_CHANGED makes
        // the app reload the balance, which then shows 20 tokens.
        credit("snapschool.tokens.20", "order-2");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(InAppFragment.ON_MONEY_CHANGED));
        AppRun.waitUntil(() -> "20".equals(amount(main, R.id.menuToken)));
    }

    @Test
    public void storeListsTheStoreDetailsOfTheProductsAndABuyAsksTheStoreWhichAnswersUnpaid() throws Exception {
        Activity main = signedIn();
        List<String> asked = recordBuys();
        InAppFragment store = openStore(main);
        // Only visible texts are read, so the gem tab's products appear and the token tab's "20
        // tokens" row does not.
        List<String> gems = AppRun.visibleTexts(main);
        assertTrue(gems.containsAll(Arrays.asList("A pile of gems", "€0.99", "5 gems", "A pack of gems", "€1.79", "10 gems")));
        assertFalse(gems.contains("20 tokens"));

        // The buy makes the app bind the billing service and request a buy intent, which
        // recordBuys captures.
        row(tab(store, 0), "5 gems").findViewById(R.id.buyButton).performClick();
        AppRun.waitUntil(() -> !asked.isEmpty());
        AppRun.idle();
        // Exactly one product id is asked for, the one behind the "5 gems" row.
        assertEquals(Collections.singletonList("snapschool.gems.5"), asked);
        // The service's answer is not a paid purchase, so no purchase screen is launched and the
        // gem balance stays 0.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals("0", amount(main, R.id.menuGem));
    }

    @Test
    public void eachTabsHowToOpensItsPage() throws Exception {
        Activity main = signedIn();
        InAppFragment store = openStore(main);
        // Position 0 is the gem tab and 1 the token tab; each has its own how-to link and page
        // URL.
        for (int i = 0; i < 2; i++) {
            ((ViewPager) store.getView().findViewById(R.id.viewpager)).setCurrentItem(i);
            AppRun.idle();
            tab(store, i).getView().findViewById(R.id.inAppHowTo).performClick();
            AppRun.idle();
            // The how-to fragment is added under its class name as tag.
            Fragment howTo = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag(InAppHowToWebViewFragment.class.getName());
            String url = main.getString(i == 0 ? R.string.urlGemPurpose : R.string.urlTokenPurpose);
            WebView page = (WebView) howTo.getView().findViewById(R.id.webview);
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            // The page ships with the app and defines the initText that the fragment calls once it has loaded.
            try (InputStream asset = main.getAssets().open(url.replace("file:///android_asset/", ""))) {
                assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("function initText(lang)"));
            }
            // Simulates the page finishing its load; the fragment then calls initText with the
            // language code.
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            assertEquals("javascript:initText('en')", shadowOf(page).getLastLoadedUrl());
            // Back removes the how-to page so the next iteration finds the store again.
            main.onBackPressed();
            AppRun.idle();
        }
    }

    @Test
    public void noConnectionShowsTheTabsRetryWhichReloadsTheProducts() throws Exception {
        Activity main = signedIn();
        List<String> asked = recordBuys();
        InAppFragment store = openStore(main);
        // The connection is removed after the store has loaded its products, and restored from the
        // saved info before the retry.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // Any request of the activity that finds no connection gives its no-internet signal.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(InAppFragment.ON_MONEY_CHANGED));
        // The first tab must be on screen, while the second tab is off screen in the pager, so
        // only its visibility flag is checked.
        AppRun.waitUntil(() -> tab(store, 0).getView().findViewById(R.id.noInternetLayout).isShown()
                && tab(store, 1).getView().findViewById(R.id.noInternetLayout).getVisibility() == View.VISIBLE);

        network.setActiveNetworkInfo(connected);
        // One retry on the gem tab reloads both tabs: its progress bar goes away and the other
        // tab's panel hides too.
        tab(store, 0).getView().findViewById(R.id.refreshNoInternet).performClick();
        AppRun.waitUntil(() -> tab(store, 0).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
                && tab(store, 1).getView().findViewById(R.id.noInternetLayout).getVisibility() == View.GONE);

        // After the retry the buy button still reaches the billing service, exactly once.
        row(tab(store, 0), "5 gems").findViewById(R.id.buyButton).performClick();
        AppRun.waitUntil(() -> !asked.isEmpty());
        AppRun.idle();
        assertEquals(1, asked.size());
    }

    /**
     * Signs in, launches, and waits until the gem menu item shows an amount, so the menu is laid
     * out before the test clicks it.
     */
    private static Activity signedIn() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("ana");
        Activity main = AppRun.launch();
        AppRun.waitUntil(() -> amount(main, R.id.menuGem) != null);
        return main;
    }

    /**
     * Binds the store's billing stand-in with a record of the products whose purchase is asked.
     */
    private static List<String> recordBuys() {
        // The list is filled from the billing thread through the anonymous service and read by the
        // test after it has idled.
        List<String> asked = new ArrayList<>();
        // The binding matches the billing bind intent with its package, so the app's bind call
        // resolves to the anonymous service below.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService() {
                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                        asked.add(sku);
                        // The product id is recorded before the default answer is returned, so the
                        // app gets the same reply as without the record.
                        return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
                    }
                });
        return asked;
    }

    /**
     * The gem menu item opens the store fragment, found by its canonical class name as tag.
     */
    private static InAppFragment openStore(Activity main) {
        main.findViewById(R.id.menuGem).performClick();
        AppRun.idle();
        InAppFragment store = (InAppFragment) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag(InAppFragment.class.getCanonicalName());
        // Returns only once the gem tab shows "5 gems" and the token tab shows "20 tokens".
        AppRun.waitUntil(() -> row(tab(store, 0), "5 gems") != null && row(tab(store, 1), "20 tokens") != null);
        return store;
    }

    /**
     * Position 0 maps to GemsFragment and any other position to TokensFragment; null entries are
     * skipped, and null comes back while the tab is not yet added.
     */
    private static Fragment tab(InAppFragment store, int position) {
        for (Fragment f : store.getChildFragmentManager().getFragments()) {
            if (f != null && f.getClass() == (position == 0 ? GemsFragment.class : TokensFragment.class)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The laid-out product row whose buy button reads the text, or null.
     */
    private static View row(Fragment tab, String buyText) {
        // A tab without a view yields a null list, and the loop then returns null at once.
        RecyclerView list = tab == null || tab.getView() == null ? null : (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView button = (TextView) list.getChildAt(i).findViewById(R.id.buyButton);
            // Only a shown list counts, so a row with the same text in a tab that is off screen is
            // not returned.
            if (button != null && buyText.equals(button.getText().toString()) && list.isShown()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Credits the signed-in account on the server with a purchase made elsewhere.
     */
    private static void credit(String productId, String orderId) {
        // The order id serves both as transaction id and inside the receipt.
        ProductValidationWSParams params = new ProductValidationWSParams();
        params.transactionId = orderId;
        // For ("snapschool.gems.10", "order-1") the receipt is the Base64 of
        // {"orderId":"order-1","productId":"snapschool.gems.10","purchaseState":0}.
        params.receipt = Base64.getEncoder().encodeToString(("{\"orderId\":\"" + orderId + "\",\"productId\":\""
                + productId + "\",\"purchaseState\":0}").getBytes(StandardCharsets.UTF_8));
        // Blocks until the server has validated and credited the purchase.
        DataProvider.ProductWS.validateProductBuy(params).toBlocking().single();
    }

    private static String amount(Activity activity, int menuId) {
        // Returns null while the menu item is not in the layout, which signedIn polls on.
        View item = activity.findViewById(menuId);
        return item == null ? null : ((TextView) item.findViewById(R.id.amount)).getText().toString();
    }
}
