/*
 * Wraps the Google Play Billing client: it connects the client, queries product details (or SKU
 * details when the product details feature is unavailable or disabled), looks up products for a
 * purchase, lists in-app purchases and turns purchases into JSON-backed PurchaseInfo objects. All
 * operations share one async slot made of asyncInProgress, asyncOperation and asyncStartTime.
 * startSetup and beginOperation claim it through beginAsync, which refuses a second claim for 30
 * seconds, and the callbacks release it with endAsync. Every call except startSetup needs a ready
 * client, so startSetup must succeed first. Results reach listeners on the main thread through the
 * notify methods, while purchase updates arrive in onPurchasesUpdated and go to the listener
 * field, which is cleared after each update.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;

import core.Logger;
import core.MainThread;
import core.ResultNotifier;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages communication with Google Play billing service.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    // Debug tag, for logging
    public static final String TAG = "j";

    /**
     * Application context of the constructor argument; the billing client is built from it, so the
     * helper keeps no reference to the activity or other context it was given.
     */
    public Context appContext;
    // The billing client
    public BillingClient billingClient;
    // Is there an async operation running?
    // (transactions are asynchronous, so we don't allow simultaneous transactions).
    public boolean asyncInProgress = false;
    // start time of the operation in progress
    public long asyncStartTime = 0;
    // name of the operation in progress
    public String asyncOperation = "";
    public String pendingLabel = "";

    /**
     * Receives purchase update results; postPurchaseResult reads it at call time and
     * onPurchasesUpdated sets it to null on every path, so each value set here gets at most one
     * result from onPurchasesUpdated.
     */
    public PurchaseListener listener;
    // when set, the SkuDetails API is used instead of the product details API
    public boolean disabled = false;
    // obfuscated account id that each purchase flow passes to Google Play
    public String accountId;

    /**
     * Product types; typeName is the string handed to the billing library as the product or SKU
     * type, and the "subs" value is also compared literally in the details callbacks.
     */
    public enum ItemType {
        // purchase item type
        ITEM_TYPE_INAPP("inapp"),
        ITEM_TYPE_SUBSCRIPTION("subs");
        public final String typeName;

        ItemType(String typeName) {
            this.typeName = typeName;
        }
    }

    /**
     * Gets the setup result from startSetup, delivered on the main thread by notifyResult.
     */
    public interface ResultListener {
        void onResult(OperationResult result);
    }

    /**
     * Delivered on the main thread by notifyPurchaseResult.
     */
    public interface PurchaseResultListener {
        void onPurchaseResult(OperationResult result, PurchaseInfo info);
    }

    /**
     * Gets purchase results; from postPurchaseResult this happens on the main thread after a 100
     * ms delay, while launchPurchase calls it directly on the current thread when the activity is
     * null.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(OperationResult result, PurchaseInfo info);
    }

    /**
     * Gets product data keyed by product id; the map is null when the query itself fails and may
     * be partial when building an entry throws.
     */
    public interface ProductsListener {
        void onProductsResult(OperationResult result, HashMap<String, JSONObject> products);
    }

    /**
     * Gets owned purchases; handleQueryPurchases passes a null list along with its error results.
     */
    public interface QueryPurchasesListener {
        void onQueryPurchasesFinished(OperationResult result, List<PurchaseInfo> purchases);
    }

    /**
     * Creates a instance. After creating,
     * the instance can not be used right away, must call {@link #startSetup} first.
     *
     * @param pContext context whose application context is kept
     */
    public BillingHelper(Context pContext) {
        appContext = pContext.getApplicationContext();
        Logger.info(TAG, "IAB helper created.");
    }


    /**
     * Connects to the billing service and reports the result to the listener
     * on the main thread. If the client is already ready, success is reported
     * right away.
     *
     * @throws IllegalStateException if another async operation is in progress
     */
    public void startSetup(final ResultListener listener) {
        // A ready existing client is reused without beginAsync, so no operation
        // is marked pending on this path.
        if (billingClient != null && billingClient.isReady()) {
            // Even this immediate success goes through notifyResult, so the listener runs later on
            // the main thread, not inside this call.
            notifyResult(listener, new OperationResult(
                    BillingClient.BillingResponseCode.OK, "Setup successful."));
            return;
        }

        Logger.info(TAG, "Starting in-app billing setup.");
        // Claims the slot before building the client; it throws while another operation is less
        // than 30 s old, and in that case billingClient is left unchanged.
        beginAsync("startSetup");
        // A client that exists but is not ready is replaced by a new one; this helper is its
        // purchases listener, so purchase updates land in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(appContext)
                .setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The result is acted on only while startSetup still holds the slot; if the slot
                // was already released, for example by an earlier disconnect, or now belongs to
                // another operation, the outcome is only logged.
                if (!isOperationPending(BillingHelper.this, "startSetup")) {
                    if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Logger.info(TAG, "Billing service startConnection: OK");
                    }
                    else {
                        Logger.info(TAG, "Billing service startConnection: NG");
                    }
                    return;
                }
                // The slot is released before notifying, so an operation started from the listener
                // is not refused as busy.
                endAsync();
                if (billingResult == null) {
                    Logger.info(TAG, "startConnection result is null in startSetup.");
                    if (listener != null) {
                        notifyResult(listener, new OperationResult(
                                BillingClient.BillingResponseCode.ERROR,
                                "BillingResult is null in startSetup."));
                    }
                    return;
                }
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.info(TAG, "Billing service setup error.");
                    if (listener != null) {
                        // The library's response code and debug message are passed through
                        // unchanged.
                        notifyResult(listener, new OperationResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    }
                } else {
                    Logger.info(TAG, "Billing client setup finished.");
                    if (listener != null) {
                        notifyResult(listener, new OperationResult(
                                BillingClient.BillingResponseCode.OK, "Setup successful."));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.info(TAG, "Billing service disconnected.");
                // A disconnect after setup has finished finds no startSetup slot and is only
                // logged; no reconnection is attempted here.
                if (!isOperationPending(BillingHelper.this, "startSetup")) {
                    return;
                }
                endAsync();
                if (listener != null) {
                    notifyResult(listener, new OperationResult(
                            BillingClient.BillingResponseCode.ERROR, "Billing service disconnected."));
                }
            }
        });
    }

    /**
     * Needs startSetup to have created billingClient first. When disabled is set it returns false,
     * and queries fall back to the SkuDetails API.
     */
    public boolean isBillingAvailable() {
        if (disabled) return false;
        // Any code other than OK, such as a not-supported answer, counts as unavailable.
        int response = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode();
        return response == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Called by the billing client for each purchase update. It releases the async slot, reports
     * the outcome through postPurchaseResult and clears the purchase listener on every path; a
     * successful update with a non-empty list yields a PurchaseInfo for the first purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logger.info(TAG, "onPurchasesUpdated()");
        // The slot is released unconditionally, whichever operation name holds it.
        endAsync();
        if (billingResult == null) {
            Logger.info(TAG, "BillingResult is null in onPurchasesUpdated.");
            postPurchaseResult(new OperationResult(
                            6,
                            "BillingResult is null in onPurchasesUpdated."), null);
            // postPurchaseResult has already captured the listener, so clearing the field here
            // does not cancel the delayed delivery.
            listener = null;
            return;
        }

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(TAG, "onPurchasesUpdated result error.");
            postPurchaseResult(new OperationResult(
                    billingResult.getResponseCode(), billingResult.getDebugMessage()), null);
            listener = null;
            return;
        }

        Logger.info(TAG, "Purchase success.");
        OperationResult opResult = new OperationResult(
                0, "Success");
        PurchaseInfo pInfo = null;

        // An OK code with no purchases is still reported as a failure, with no PurchaseInfo.
        if (purchases == null || purchases.size() == 0) {
            Logger.info(TAG, "Purchase success but return empty purchase list.");
            opResult = new OperationResult(
                    6,
                    "Cannot get purchase in onPurchasesUpdated");
        } else {
            try {
                Purchase p = purchases.get(0);
                // Only the first purchase in the list is converted; any others are not reported
                // here.
                pInfo = purchaseToJson(p);
            } catch (JSONException e) {
                opResult = new OperationResult(
                        6,
                        "Error parsing JSON response in onPurchasesUpdated.");
            }
        }

        postPurchaseResult(opResult, pInfo);

        // Success means the 0 set at the start is unchanged; an empty list or a parse failure
        // replaced it, so no notification is posted for those cases.
        boolean purchaseSuccess = (opResult.responseCode == 0);
        if (!purchaseSuccess || pInfo == null) {
            listener = null;
            return;
        }

        // A pending purchase always gets the pending notice, even when a listener received the
        // result; a completed purchase gets a notice only when no listener was set.
        if (pInfo.purchaseState == Purchase.PurchaseState.PENDING) {
            ResultNotifier.getInstance().postDelayed(110001,
                    "Gem purchase is pending", 100);
        }
        else if (listener == null) {
            // nobody receives the purchase result, so post a notification instead
            ResultNotifier.getInstance().postDelayed(110002,
                    "Gem is purchased", 100);
        }
        listener = null;
    }

    /**
     * Appends a PurchaseInfo for each item to jsonPurchases in order; a null items list adds
     * nothing. A JSONException stops the loop, so items converted before the failing one stay in
     * the list and the rest are dropped with only a log entry.
     */
    public static void addPurchases(BillingHelper pThis, List<PurchaseInfo> jsonPurchases, List<Purchase> items) {
        if (items == null) return;
        try {
            for (Purchase pr : items) {
                jsonPurchases.add(pThis.purchaseToJson(pr));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error in addPurchases." + e.getMessage());
        }
    }

    /**
     * Needs an existing billingClient; any code other than OK counts as unsupported. The details
     * callbacks call it once per product.
     */
    public static boolean isSubscriptionSupported(BillingHelper pThis) {
        int response = pThis.billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        return response == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Returns true only for a non-null OK result, and then the listener is not called. Otherwise
     * it calls the listener directly on the current thread with an error result and a null list,
     * then returns false.
     */
    public static boolean handleQueryPurchases(BillingHelper pThis, BillingResult pResult, QueryPurchasesListener listener) {
        // Check if purchase request was successful
        if (pResult == null) {
            Logger.info(TAG, "BillingResult is null in queryPurchasesAsync.");
            if (listener != null) {
                OperationResult result =
                        new OperationResult(BillingClient.BillingResponseCode.ERROR,
                                "BillingResult is null in queryPurchasesAsync.");
                listener.onQueryPurchasesFinished(result, null);
            }
            return false;
        }
        if (pResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.info(TAG, "queryPurchasesAsync result error.");
            if (listener != null) {
                OperationResult result =
                        new OperationResult(pResult.getResponseCode(), pResult.getDebugMessage());
                listener.onQueryPurchasesFinished(result, null);
            }
            return false;
        }
        return true;
    }

    /**
     * Requests details for productIds of one type and answers through listener on the main thread
     * with a map keyed by product id. The product details API is used when isBillingAvailable is
     * true, the SkuDetails API otherwise; both paths claim the slot under the name "getProducts".
     */
    public void queryProducts(ItemType type, ArrayList<String> productIds, final ProductsListener listener) {
        if (isBillingAvailable()) {
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId: productIds) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(type.typeName)
                                .build());
            }
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.unmodifiableList(products))
                            .build();
            // beginOperation throws if billingClient is null, if isReady() is false, or if another
            // operation is inside its 30 s window. The callback ends the operation.
            beginOperation("getProducts")
                    .queryProductDetailsAsync(params, new ProductDetailsCallback(this, listener));
        } else {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(type.typeName)
                    .setSkusList(productIds)
                    .build();
            // SkuDetailsCallback ends this operation and converts the answer.
            beginOperation("getProducts").querySkuDetailsAsync(params, new SkuDetailsCallback(this, listener));
        }
    }

    /**
     * Returns (subscription period, free trial), and either may be null. For example, phases with
     * (micros, recurrence) = (0, 2) then (4990000, 1) yield both. If the first phase is not free,
     * there is no free trial.
     */
    public Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> selectOffers(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> pricePhases = offer.getPricingPhases().getPricingPhaseList();
        ProductDetails.PricingPhase subscriptionPeriod = null;
        ProductDetails.PricingPhase freeTrial = null;
        // A single phase is taken as the period without any check. An empty list leaves
        // both values null.
        if (pricePhases.size() == 1) {
            subscriptionPeriod = pricePhases.get(0);
        }
        else if (pricePhases.size() > 1) {
            // a free first phase with finite recurrence (2) is the free trial
            freeTrial = pricePhases.get(0);
            // Example: a first phase of 0 micros with infinite recurrence is also dropped, since a
            // trial must have finite recurrence.
            if (freeTrial.getPriceAmountMicros() != 0L || freeTrial.getRecurrenceMode() != ProductDetails.RecurrenceMode.FINITE_RECURRING) freeTrial = null;
            // the first paid phase with infinite recurrence (1) is the subscription period
            for (ProductDetails.PricingPhase phase: pricePhases) {
                // The scan starts at the first phase, so a paid infinite phase at index 0 is
                // accepted too; when no phase matches, the period stays null.
                if (phase.getPriceAmountMicros() > 0L && phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                    subscriptionPeriod = phase;
                    break;
                }
            }
        }
        return new Pair<>(subscriptionPeriod, freeTrial);
    }

    /**
     * Returns the first offer whose id is non-empty, otherwise the last offer, and null for an
     * empty list. Example: ids [null, "intro", "base"] give the "intro" offer; ids [null, null]
     * give the second offer.
     */
    public ProductDetails.SubscriptionOfferDetails selectOfferDetails(List<ProductDetails.SubscriptionOfferDetails> offerDetailsList) {
        ProductDetails.SubscriptionOfferDetails offer = null;
        for (ProductDetails.SubscriptionOfferDetails elem : offerDetailsList) {
            offer = elem;
            // first offer with a non-empty offer id, otherwise the last offer
            if (!TextUtils.isEmpty(offer.getOfferId())) {
                break;
            }
        }
        return offer;
    }

    /**
     * Removes a trailing parenthesized part and the whitespace before it from the "name" value,
     * changing pData in place. The match runs from the first "(" to a ")" at the very end, so
     * "Gems (x) pack (y)" becomes "Gems"; a name not ending in ")" is unchanged. A missing "name"
     * key is only logged.
     */
    public void formatProductData(JSONObject pData) {
        try {
            String name = pData.getString("name");
            // strip a trailing parenthesized suffix from the product name
            if (name != null) {
                String formatted = name.replaceAll("\\s*\\(.*\\)$", "");
                pData.put("name", formatted);
            }
        }
        catch (JSONException e) {
            Logger.error(TAG, "Error JSON in formatProductData." + e.getMessage());
        }
    }

    /**
     * Looks up details for one product id and hands the activity and listener to that lookup's
     * callback; the lookup holds the slot as "launchPurchaseFlow". With a null activity the
     * listener is called directly on the current thread with ERROR and no slot is claimed.
     */
    public void launchPurchase(Activity act, ItemType itemType,
            String sku, final PurchaseListener listener) {
        if (isBillingAvailable()) {
            if (act == null) {
                OperationResult result = new OperationResult(BillingClient.BillingResponseCode.ERROR,
                        "activity is null in launchPurchaseFlow.");
                listener.onPurchaseFinished(result, null);
                return;
            }

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(sku)
                    .setProductType(itemType.typeName)
                    .build());

            QueryProductDetailsParams params = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(Collections.unmodifiableList(productList))
                    .build();
            beginOperation("launchPurchaseFlow").queryProductDetailsAsync(params, new ProductDetailsPurchaseListener(this, listener, act));
        } else {
            if (act == null) {
                OperationResult result = new OperationResult(BillingClient.BillingResponseCode.ERROR,
                        "activity is null in launchPurchaseFlow.");
                listener.onPurchaseFinished(result, null);
                return;
            }

            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(itemType.typeName)
                    .build();
            beginOperation("launchPurchaseFlow").querySkuDetailsAsync(params, new SkuDetailsPurchaseListener(this, listener, act));
        }
    }

    /**
     * Lists the in-app purchases not consumed yet, and the subscriptions when they are supported.
     */
    public void queryPurchases(final QueryPurchasesListener listener) {
        // Only in-app purchases are requested in this call; the callback gets a new empty list and
        // a BillingError that starts as OK.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(ItemType.ITEM_TYPE_INAPP.typeName).build();
        beginOperation("queryPurchases").queryPurchasesAsync(params, new PurchaseQueryListener(this, listener,
                new ArrayList<PurchaseInfo>(), new BillingError(BillingClient.BillingResponseCode.OK, "Query purchases successful.")));
    }

    /**
     * Delivers to the listener field as it is when this runs, 100 ms later on the main thread;
     * with no listener the result is dropped. Capturing the listener first keeps delivery working
     * after onPurchasesUpdated clears the field.
     */
    public void postPurchaseResult(final OperationResult result, final PurchaseInfo info) {
        PurchaseListener current = this.listener;
        if (current == null) {
            return;
        }
        MainThread.runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onPurchaseFinished(result, info);
                }
            }
        }, 100);
    }

    public final PurchaseInfo purchaseToJson(Purchase purchase) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("orderId", purchase.getOrderId());
        obj.put("packageName", purchase.getPackageName());
        List<String> skuList = purchase.getProducts();
        if (skuList.size() > 0) {
            obj.put("productId", skuList.get(0));
        }
        obj.put("purchaseTime", purchase.getPurchaseTime());
        obj.put("purchaseState", purchase.getPurchaseState());
        obj.put("purchaseToken", purchase.getPurchaseToken());
        AccountIdentifiers accountId = purchase.getAccountIdentifiers();
        if (accountId != null) {
            obj.put("obfuscatedAccountId", accountId.getObfuscatedAccountId());
        }
        obj.put("signature", purchase.getSignature());
        obj.put("developerPayload", purchase.getDeveloperPayload());
        obj.put("originalJson", purchase.getOriginalJson());
        return new PurchaseInfo(obj);
    }

    /**
     * Runs the listener on the main thread; a null listener is allowed and does nothing.
     * notifyPurchaseResult and notifyProductsResult follow the same pattern.
     */
    public void notifyResult(final ResultListener listener, final OperationResult result) {
        MainThread.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    public void notifyPurchaseResult(
            final PurchaseResultListener listener,
            final OperationResult result,
            final PurchaseInfo info) {
        MainThread.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseResult(result, info);
                }
            }
        });
    }

    public void notifyProductsResult(
            final ProductsListener listener,
            final OperationResult result,
            final HashMap<String, JSONObject> products) {
        MainThread.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProductsResult(result, products);
                }
            }
        });
    }

    /**
     * Turns a micros amount into a decimal string by exact division by 1,000,000; for example
     * 4990000 gives "4.99" and 1000000 gives "1". toPlainString avoids exponent notation, and "0"
     * is returned if anything throws.
     */
    public String microsToPrice(long microsNumber) {
        try {
            BigDecimal priceMicros = new BigDecimal(microsNumber);
            BigDecimal micros = new BigDecimal(1000000);
            return priceMicros.divide(micros).toPlainString();
        }
        catch (Exception ex) {
            Logger.error(TAG, "Unexpected exception to convert price_amount_micros." + ex.getMessage());
            return "0";
        }
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of pInput, Base64 encoded on one line (20 bytes
     * give 28 characters), or an empty string if hashing fails, including for null input.
     */
    static public String sha1Base64(String pInput) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] shaHash = md.digest(pInput.getBytes("UTF-8"));
            return Base64.encodeToString(shaHash, Base64.NO_WRAP);
        } catch (Exception ex) {
            Logger.error(TAG, "Unexpected exception in sha1Hash." + ex.getMessage());
            return "";
        }
    }

    /**
     * True only while the slot is held under exactly opName; the setup callbacks use it to ignore
     * results that no longer belong to startSetup.
     */
    public static boolean isOperationPending(BillingHelper pThis, String opName) {
        return pThis.asyncInProgress && pThis.asyncOperation.equals(opName);
    }

    /**
     * Checks that setup produced a ready client, claims the slot under opName and returns the
     * client so the caller can chain its request. Throws RuntimeException when the client is not
     * ready, and IllegalStateException from beginAsync when the slot is busy.
     */
    public final BillingClient beginOperation(String opName) {
        if (billingClient == null || !billingClient.isReady()) {
            throw new RuntimeException("IAB helper is not set up. Can't perform operation: "
                    + opName);
        }
        beginAsync(opName);
        return billingClient;
    }

    /**
     * Marks the beginning of an asynchronous operation. While the
     * operation is in progress, property {@link #asyncInProgress}
     * will be set to true, and another operation may not be started
     * for 30 seconds.
     *
     * @param opName A string to identify the operation (used for logging
     * and for matching callbacks).
     */
    public final void beginAsync(String opName) {
        long currentTime = (new Date()).getTime();
        // A held slot blocks new operations only for 30 s from its start, so a callback that never
        // arrives cannot block the helper forever. Example: for an operation started at 1000 ms, a
        // call at 20000 ms throws and one at 31000 ms proceeds.
        if (asyncInProgress && currentTime < asyncStartTime + 30 * 1000) {
            throw new IllegalStateException("Can't start async operation (" +
                    opName + ") because another async operation(" + asyncOperation + ") is in progress.");
        }

        asyncOperation = opName;
        asyncInProgress = true;
        asyncStartTime = currentTime;
        Logger.info(TAG, "Starting async operation: " + opName);
    }

    /**
     * Ends the current asynchronous operation.
     */
    public final void endAsync() {
        // Resets all three fields together, so isOperationPending is false for every name
        // afterwards; with no operation running it only logs an empty name.
        Logger.info(TAG, "Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
        asyncStartTime = 0;
    }
}
