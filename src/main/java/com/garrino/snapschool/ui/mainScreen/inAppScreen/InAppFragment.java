/*
 * Runs the in-app purchase screen: it hosts the gems and tokens tabs and drives Google Play
 * billing through the BillingProcessor library. Building the pager fetches the product list from
 * the server; on success the list is stored and billing is started. Once billing reports it is
 * ready, the fragment listens for BuyEvent on the RxBus and copies store details onto the products
 * before handing them to the child tabs. A purchase result comes back through onActivityResult to
 * the billing handler, which sends the receipt to the server for validation and then consumes the
 * purchase. Fetch failures and lost connectivity reach the tabs as a no-internet state.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.InAppType;
import com.garrino.snapschool.data.model.Product;
import com.garrino.snapschool.data.model.ws.params.ProductValidationWSParams;
import com.garrino.snapschool.data.model.ws.response.ProductValidationWSResponse;
import com.garrino.snapschool.data.model.ws.response.ProductsWSResponse;
import com.garrino.snapschool.modules.RxBus;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.BaseInAppFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class InAppFragment extends BaseTabPagerFragment {

    /**
     * Marker cut from each store title, together with everything after it, to make the buy button
     * text.
     */
    private static final String INAPP_SUFFIXE = " (snapSchool)";

    private BillingProcessor billingProcessor;

    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Bound to the looper of the thread that builds the fragment; it schedules the retries of
     * loadInventory.
     */
    private Handler loadInventoryRunner = new Handler();

    /**
     * Server product list, kept until it is handed to the child tabs and then set to null so it is
     * not handed over twice.
     */
    private List<Product> products;

    /**
     * Action of the local broadcast sent once the server confirms a purchase.
     */
    public static final String ON_MONEY_CHANGED = "ON_MONEY_CHANGED";

    /**
     * Bus subscription that turns BuyEvent into purchases; it is replaced on each billing init and
     * ended in onDestroy.
     */
    private Subscription buyEventSubscription;

    /**
     * Building the adapter also starts the product fetch, which in turn starts billing, so the
     * tabs get products only when that whole chain finishes.
     */
    @Override
    public PagerAdapter buildPagerAdapter(Context context) {
        InAppAdapter adapter = new InAppAdapter(getChildFragmentManager(), context);
        requestInAppData();
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingProcessor != null) {
            billingProcessor.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void requestInAppData() {

        DataProvider.ProductWS
                .listAllProducts()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ProductsWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure of the product fetch is shown to the tabs as missing
                        // connectivity.
                        spreadNoInternetDetectedToChildren();
                    }

                    @Override
                    public void onNext(ProductsWSResponse productsWSResponse) {

                        // Products must be stored before billing starts, because
                        // onBillingInitialized reads them through loadInventory.
                        products = productsWSResponse.products;
                        initCheckout();
                    }
                });
    }

    private void initCheckout() {

        billingProcessor = new BillingProcessor(getActivity(), LICENSE_KEY, billingHandler);
    }

    /**
     * Asks the store for details of every server product, copies them onto the products, then
     * delivers the list to the tabs unless the fragment is detached, in which case onAttach
     * delivers it later.
     */
    private void loadInventory() {

        if (billingProcessor != null) {

            List<SkuDetails> skuDetailsList = billingProcessor.getPurchaseListingDetails(buildProductIdList());

            mergeProducts(skuDetailsList);

            if (!isDetached()) {
                setProductsToChildren();
            }
        } else {

            // Le BillingProcessor n'est pas encore prêt : on réessaie plus tard
            loadInventoryRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInventory();
                }
            }, 100);
        }
    }


    /**
     * Collects the product identifiers in server order; gives an empty list when no products are
     * held.
     */
    private ArrayList<String> buildProductIdList() {

        ArrayList<String> productsIdList = new ArrayList<>();
        if (products != null) {
            for (Product product : products) {
                productsIdList.add(product.identifier);
            }
        }
        return productsIdList;
    }

    /**
     * Products with no matching store entry keep their server values. Example: a store title "X
     * (snapSchool)" gives the button text "X", while the store description becomes the product
     * title and the formatted price its price.
     */
    private void mergeProducts(List<SkuDetails> skuDetailsList) {


        for (Product product : products) {
            SkuDetails skuDetail = search(skuDetailsList, product.identifier);
            if (skuDetail != null) {
                product.setTitle(skuDetail.description);
                product.setPrice(skuDetail.priceText);
                product.setBuyButtonText(skuDetail.title.substring(0, skuDetail.title.indexOf(INAPP_SUFFIXE)));
            }
        }
    }

    /**
     * Linear search by product id; TextUtils.equals also treats two nulls as equal. Returns null
     * for a null list or when nothing matches.
     */
    private SkuDetails search(List<SkuDetails> skuDetailsList, String productIdentifier) {

        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                if (TextUtils.equals(skuDetails.productId, productIdentifier)) {
                    return skuDetails;
                }
            }
        }
        return null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Products that arrived while detached are delivered on reattach; null means they were
        // already delivered or have not loaded yet.
        if (products != null) {
            setProductsToChildren();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing billing and ending the bus subscription stops buy events from reaching a
        // destroyed fragment.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        if (buyEventSubscription != null && !buyEventSubscription.isUnsubscribed()) {
            buyEventSubscription.unsubscribe();
        }
    }

    /**
     * Callbacks from the billing library; buying can only start after onBillingInitialized has
     * run.
     */
    private BillingProcessor.IBillingHandler billingHandler = new BillingProcessor.IBillingHandler() {
        @Override
        public void onProductPurchased(final String productId, TransactionDetails transactionDetails) {

            // The receipt sent to the server is the Base64 of the raw purchase response, and the
            // order id identifies the transaction.
            ProductValidationWSParams params = new ProductValidationWSParams();
            params.receipt = Base64.encodeToString(transactionDetails.purchaseInfo.responseData.getBytes(), Base64.DEFAULT);
            params.transactionId = transactionDetails.purchaseInfo.purchaseData.orderId;

            DataProvider.ProductWS.validateProductBuy(params)
                    .subscribe(new Observer<ProductValidationWSResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(ProductValidationWSResponse productValidationWSResponse) {
                            // Only a successful validation broadcasts the balance change and
                            // tracks the sale.
                            if (productValidationWSResponse.isSuccess()) {
                                onProductPurchaseValidated(productValidationWSResponse);
                                billingProcessor.consumePurchase(productId);
                            }
                            //Consomme l'achat même si la validation a échoué
                            else {
                                billingProcessor.consumePurchase(productId);
                            }
                        }
                    });
        }

        @Override
        public void onPurchaseHistoryRestored() {

        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {

        }

        @Override
        public void onBillingInitialized() {

            // Buy events are only listened to once billing is ready. Events sent earlier are not
            // handled here.
            // A retry initializes billing again: the earlier subscription goes, so one tap buys once.
            if (buyEventSubscription != null) {
                buyEventSubscription.unsubscribe();
            }
            buyEventSubscription = RxBus.toObserverable().subscribe(new Action1<Object>() {
                @Override
                public void call(Object event) {
                    if (event instanceof BuyEvent) {
                        attemptBuy(((BuyEvent) event).getProduct());
                    }
                }
            });
            // If this runs before billingProcessor is assigned, loadInventory polls every 100 ms
            // until it is.
            loadInventory();
        }
    };

    private void onProductPurchaseValidated(ProductValidationWSResponse productValidationWSResponse) {

        // Tells listeners in the app that the balance changed, then tracks the validated purchase
        // using the product returned by the server.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ON_MONEY_CHANGED));
        trackBuy(productValidationWSResponse.data, true);
    }

    private void attemptBuy(Product product) {
        // Taps made before billing is initialized are dropped. The start of the purchase is
        // tracked before the store flow opens, and its result comes back via onActivityResult.
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            trackBuy(product, false);
            billingProcessor.purchase(getActivity(), product.identifier);
        }
    }

    private void trackBuy(Product product, boolean validated) {

        // Without a context the fragment is gone and the tracking strings cannot be loaded.
        if (getContext() == null)
            return;

        // -1 marks an unknown type or unit count; Android resource ids are positive, so the check
        // below then skips tracking.
        int screenName = -1;
        int actionName = -1;

        if (product.type == InAppType.GEMS.value()) {
            screenName = R.string.ga_ScreenGems;
            actionName = getGemsActionNameResId(product.unitCount);

        } else if (product.type == InAppType.TOKENS.value()) {
            screenName = R.string.ga_ScreenTokens;
            actionName = getTokensActionNameResId(product.unitCount);
        }

        // Example: a gems product with 10 units tracks ga_ScreenGems with ga_ActionStartBuyPack,
        // with ga_ActionBuySuccess appended once validated; a tokens product with 10 units maps to
        // -1 and nothing is sent.
        if (screenName > 0 && actionName > 0) {
            String screen = getString(screenName);
            String action = getString(actionName);
            if (validated) {
                action += getString(R.string.ga_ActionBuySuccess);
            }
            AnalyticsTrackers.trackAction(screen, action);
        }
    }

    /**
     * Gems packs of 5, 10, 50 and 80 units map to pile, pack, box and treasure; any other count
     * gives -1.
     */
    private int getGemsActionNameResId(int unitCount) {

        return unitCount == 5 ? R.string.ga_ActionStartBuyPile :
                unitCount == 10 ? R.string.ga_ActionStartBuyPack :
                        unitCount == 50 ? R.string.ga_ActionStartBuyBox :
                                unitCount == 80 ? R.string.ga_ActionStartBuyTreasure : -1;
    }

    /**
     * Token packs use other sizes, 20, 50, 80 and 120, so 50 units means box for gems but pack for
     * tokens.
     */
    private int getTokensActionNameResId(int unitCount) {

        return unitCount == 20 ? R.string.ga_ActionStartBuyPile :
                unitCount == 50 ? R.string.ga_ActionStartBuyPack :
                        unitCount == 80 ? R.string.ga_ActionStartBuyBox :
                                unitCount == 120 ? R.string.ga_ActionStartBuyTreasure : -1;
    }

    private void setProductsToChildren() {

        // The list is captured before the field is cleared because the runnable runs later on the
        // UI thread.
        final List<Product> tempProduct = products;
        products = null;
        // With no activity nothing is delivered, and the field stays cleared.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Fragment> fragments = getChildFragmentManager().getFragments();
                    // Only child tabs that already exist and extend BaseInAppFragment receive the
                    // list.
                    if (fragments.size() > 0) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof BaseInAppFragment) {
                                ((BaseInAppFragment) fragment).setProducts(tempProduct);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onNoInternet() {
        // Passes the loss of connectivity on to every existing in-app tab.
        spreadNoInternetDetectedToChildren();
    }

    private void spreadNoInternetDetectedToChildren() {
        // A null activity makes getActivity().runOnUiThread throw; the exception is logged here
        // rather than propagated.
        try {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Fragment> fragments = getChildFragmentManager().getFragments();
                    if (fragments.size() > 0) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof BaseInAppFragment) {
                                ((BaseInAppFragment) fragment).onNoInternetDetected();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(InAppFragment.class.getCanonicalName(), e.getMessage(), e);
        }
    }

}
