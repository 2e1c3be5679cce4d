/*
 * Bridges Google Play in-app purchases to the JS side through static state. initBilling builds one
 * billing client and connects. A successful connection loads product details for the
 * comma-separated ids from JS, then queries purchases still owned. Each purchase found there, or
 * returned by a purchase flow, is cached when PURCHASED and reported to JS for checking. toCharge
 * launches a flow for a loaded product, and onCheckComplete consumes a cached purchase once a null
 * response marks it valid; disconnects and failed detail queries retry on one shared timer after
 * 30 seconds.
 */
package org.cocos2dx.javascript;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BillingHelper{


    private static BillingClient billingClient;

    /**
     * Retry delay in milliseconds: 30 * 1000 = 30000, that is 30 seconds, used both for reconnects
     * and for retrying the product detail query.
     */
    private static long       RECONNECT_INTERNAL = 30 * 1000;
    /**
     * One timer runs every scheduled retry, so reconnects and detail-query retries run off the
     * main thread, one at a time.
     */
    private static Timer      reconnectTimer     = new Timer();
    private static String     skuKeyString; // 从js端传过来的配置
    /**
     * Product details from the last successful query; null until then, and once set, initSkuList
     * stops querying again.
     */
    private static List<SkuDetails> skuList;
    private static SkuDetails curSku;
    private static String     chargeKey;
    /**
     * Set to 1 when toCharge launches a purchase flow and back to 0 in onCheckComplete.
     */
    private static int        chargeStatus = 0;

    /**
     * Purchases in PURCHASED state waiting for verification, keyed by order id; a purchase
     * reported twice (by the flow and again by a later query) overwrites its own entry.
     */
    private static Map<String,Purchase> purchaseCacheMap = new HashMap<>();
    /**
     * Receives results of purchase flows started by toCharge; only an OK result with a non-null
     * list reaches afterCharge, other codes are only logged.
     */
    private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // 成功支付后会走这里
                for (Purchase purchase : purchases) {
                    afterCharge(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                DLog.log("Purchases CANCELED");
            } else {
                DLog.log("Purchases response error: " + billingResult.getResponseCode());
            }
        }
    };


    /**
     * Receives results of queryPurchasesAsync from initComplete and onResume, handled like flow
     * results, so a purchase not yet consumed is reported to JS again.
     */
    private static PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                // 成功支付后会走这里
                for (Purchase purchase : list) {
                    afterCharge(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                DLog.log("Purchases CANCELED");
            } else {
                DLog.log("Purchases response error: " + billingResult.getResponseCode());
            }
        }
    };

    // 缓存已完成的购买, 并通知js端校验
    private static void afterCharge(Purchase purchase) {
        // Only the first product id of a purchase is reported to JS.
        ArrayList<String> skuIds = purchase.getSkus();
        String orderId = purchase.getOrderId();
        String id = skuIds.get(0);

        DLog.log("Purchase state: " + purchase.getPurchaseState());
        // Only PURCHASED purchases are cached for consumption; other states such as pending still
        // go to JS as [productId, orderId, state as text, token], but onCheckComplete cannot find
        // them until a later query returns them as PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            purchaseCacheMap.put(orderId, purchase);

            JsInterface.callJsEvent("charge_check_googleplay", new String[]{id, orderId, purchase.getPurchaseState()+"", purchase.getPurchaseToken()});
        }else{
            JsInterface.callJsEvent("charge_check_googleplay", new String[]{id, orderId, purchase.getPurchaseState()+"", purchase.getPurchaseToken()});
        }
    }

    /**
     * Connects asynchronously; a successful setup moves on to loading product details, while setup
     * failure codes are only logged and not retried here.
     */
    private static void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                DLog.log("initBilling response" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initSkuList();
                } else {
                    DLog.log("Google connect error: " + billingResult.getResponseCode());

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                DLog.log("initBilling ServiceDisconnected");
                // Retry the connection after RECONNECT_INTERNAL.
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, RECONNECT_INTERNAL);
            }
        });
    }

    /**
     * Joins each loaded product as id|currencyCode|price| with a trailing bar, e.g. two products
     * give "a|USD|p1|b|USD|p2|"; returns an empty string before details are loaded.
     */
    public static String getPriceString() {
        StringBuilder stringBuilder = new StringBuilder();
        if(skuList != null) {
            for (SkuDetails sku : skuList) {
                stringBuilder.append(sku.getSku());
                stringBuilder.append('|');
                stringBuilder.append(sku.getPriceCurrencyCode());
                stringBuilder.append('|');
                stringBuilder.append(sku.getPrice());
                stringBuilder.append('|');
            }
        }
        return stringBuilder.toString();
    }

    public static void initBilling(String keyString) {
        // A second call skips setup and ignores the new keyString; it only queries owned purchases
        // again.
        if(billingClient != null){
            initComplete();
            return;
        }

        DLog.log("initBilling");

        skuKeyString = keyString;
        billingClient = BillingClient.newBuilder(AppActivity.instance)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // connect returns before setup finishes, so product loading happens later in its callback
        // while the Play Store check below runs right away.
        connect();
        // The check returns true while GoogleHelper has no activity, so this error can only be
        // raised after GoogleHelper.init.
        if(!GoogleHelper.checkGooglePlay()){
            JsInterface.callJsEvent("native_error", new String[]{"GOOGLEPLAY_NOT_FOUND"});
        }
    }

    /**
     * Asks for in-app purchases still owned, i.e. not yet consumed, and routes them through
     * purchasesResponseListener.
     */
    private static void initComplete() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }
    private static void initSkuList() {
        // Details are loaded once; after a reconnect the cached list is kept and only purchases
        // are queried again.
        if(skuList != null) {
            initComplete();
            return;
        }

        DLog.log("initSkuList "+ skuKeyString);

        List<String> skuIDs = new ArrayList();
        // Splits the id list from JS on commas, e.g. "a,b" gives ids a and b; spaces around ids
        // are kept.
        String [] ks = skuKeyString.split(",");
        for(int i=0; i< ks.length; i++){
            skuIDs.add(ks[i]);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuIDs).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuList) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The callback parameter shadows the field, so the field is assigned through
                    // the class name.
                    BillingHelper.skuList = skuList;
                    DLog.log("initSkuList SUCCESS "+ skuList.size());
                    for (SkuDetails sku : skuList) {
                        DLog.log("id: " + sku.getSku());
                        DLog.log("money" + sku.getPriceCurrencyCode() + " " + sku.getPrice());
                    }
                    initComplete();
                } else {
                    DLog.log("initSkuList Error " + billingResult.getResponseCode());
                    // Any non-OK result retries the whole query after 30 seconds, and purchases
                    // are not queried until details load.
                    reconnectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            initSkuList();
                        }
                    }, RECONNECT_INTERNAL);
                }
            }
        });
    }

    private static void onCheckComplete(String response, String orderId) {
        DLog.log("onCheck response: " + response);
        // A null response means the check passed; any other value is only logged and the purchase
        // stays cached and unconsumed.
        if (response == null) {
            // 验证成功, 销毁Order
            Purchase purchase = purchaseCacheMap.get(orderId);
            // Only PURCHASED purchases are cached, so unknown or already handled order ids stop
            // here.
            if(purchase == null){
                DLog.log("onCheck orderId cannot find purchase: " + orderId);
                return;
            }

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        DLog.log("consumeAsync resut: " + billingResult.getResponseCode());
                    }
                }
            };
            // Consuming lets the product be bought again; the result is only logged, and only on
            // success.
            billingClient.consumeAsync(consumeParams, listener);

            // 准备下次充值
            curSku = null;
            // State is reset and the cache entry removed right after the consume starts, without
            // waiting for its result; a purchase that stays unconsumed is reported again by the
            // next query in onResume.
            chargeKey = null;
            chargeStatus = 0;
            purchaseCacheMap.remove(orderId);

        }
    }

    public static void onResume() {
        // Before initBilling there is no client and nothing is queried.
        if(billingClient!=null){
            // 没有消费成功处理, 再次消费
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
        }
    }

    public static void toCharge(String key) {
        DLog.log("to charge: " + key);

        // JS gets BILLING_NOT_INIT when details have not loaded or the query returned none.
        if(skuList == null || skuList.size() == 0){
            JsInterface.callJsEvent("native_error", new String[]{"BILLING_NOT_INIT"});
            return;
        }

        chargeKey = key;
        curSku = null;
        for (SkuDetails sku : skuList) {
            // Keys must match a product id exactly; an unknown key is only logged and JS gets no
            // event.
            if (sku.getSku().equals(chargeKey)) {
                curSku = sku;
                break;
            }
        }
        if(curSku == null){
            DLog.log("can not find SkuDetail by key: " + chargeKey);
            return;
        }

        chargeStatus = 1;
        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(curSku)
                .build();
        // This code only tells whether the purchase screen opened; the outcome of the purchase
        // arrives later in purchasesUpdatedListener.
        int responseCode = billingClient.launchBillingFlow(AppActivity.instance, flowParams).getResponseCode();
        if(responseCode != BillingClient.BillingResponseCode.OK){
            DLog.log("launchBillingFlow Error: " + responseCode);
        }
    }
}
