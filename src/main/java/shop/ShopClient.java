/*
 * Runs purchases between the game server and the store backend. createOrder refreshes the store's
 * purchases, then asks for the product's details and its order through nested callbacks. purchase
 * launches the store flow and hands the result to submit, which sends it to the server.
 * restoreUnfinishedOrders and hasUnfinishedOrders work on the store's paid purchases, and restore
 * matches them with the orders that queryUnfinishedOrders cached. hasPendingOrder and
 * unfinishedOrders are shared state that refresh and queryUnfinishedOrders overwrite.
 */
package shop;

import android.app.Activity;
import android.content.Context;

import billing.HistoryDb;
import billing.OrderJsonCallback;
import billing.OrderQueryCallback;
import billing.OrderStatusCallback;
import billing.ProductIdsCallback;
import billing.PurchaseRecord;
import billing.RefreshCallback;
import billing.ShopBackend;
import billing.SingleProductDetailsCallback;
import billing.SubmitOrderCallback;

import com.android.billingclient.api.Purchase;

import common.InitConfig;
import common.ResultCallback;

import core.ResultNotifier;
import core.TransactionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.SdkClient;

/**
 * The gem shop: the game server's products and orders, paid through the store backend. A paid
 * purchase is submitted to the server for its order, then consumed.
 */
public class ShopClient {
    /**
     * Set by SdkClient.initialize; null before it.
     */
    public static ShopClient instance;

    public final SdkClient account;
    public final ShopBackend billingService;
    public final HistoryDb historyDb;
    /**
     * True while the store holds a pending purchase; a new order is then refused (16010).
     */
    public boolean hasPendingOrder = false;
    /**
     * The orders that queryUnfinishedOrders gave last; restoreUnfinishedOrders marks them.
     */
    public List<Order> unfinishedOrders = new ArrayList<>();

    /**
     * State of one createOrder.
     */
    public static class OrderQuery {
        public final Product product;
        public final ShopClient client;
        public final OrderListener callback;

        public OrderQuery(Product product, ShopClient client, OrderListener callback) {
            this.product = product;
            this.client = client;
            this.callback = callback;
        }
    }

    /**
     * State of one submit.
     */
    public static class Task {
        public final ResultCallback listener;
        public final ShopBackend client;

        public Task(ResultCallback listener, ShopBackend client) {
            this.listener = listener;
            this.client = client;
        }
    }

    public ShopClient(Context context, SdkClient account, ShopBackend billingService) {
        this.account = account;
        this.billingService = billingService;
        historyDb = new HistoryDb(context);
        billingService.initialize(context, new InitConfig(), null);
    }

    public static ShopClient getInstance() {
        return instance;
    }

    /**
     * The server's products, with the store's details and prices.
     */
    public void queryProductList(ResultCallback<ProductList> callback) {
        // The answer is parsed into a ProductList and handed to ProductIdsCallback, not straight
        // to the caller.
        account.request("GET", "/v1.0/shop/products", null, new ProductIdsCallback(this, callback), ProductList::new);
    }

    /**
     * Gets the server's order for the product, with the store's details sent along: a new one, or
     * the one not yet paid.
     */
    public void createOrder(Product product, OrderListener listener) {
        // The transaction is opened only while TransactionLog is enabled, which
        // SdkClient.initialize sets from isTestUser.
        if (TransactionLog.isEnabled()) {
            TransactionLog.startTran("Shop.queryOrder");
        }
        OrderQuery query = new OrderQuery(product, this, listener);
        String id = product.getProductId();
        // The steps nest. refresh reads the store's purchases and updates hasPendingOrder, then
        // RefreshCallback runs the details query for this one id. That answer passes through
        // SingleProductDetailsCallback and OrderJsonCallback to OrderQueryCallback, which holds
        // the query.
        refresh(new RefreshCallback(this, () -> billingService.queryProductDetails(Collections.singleton(id),
                new SingleProductDetailsCallback(this, id, new OrderJsonCallback(query, new OrderQueryCallback(query))))));
    }

    /**
     * Reads the store's unconsumed purchases, which tell whether one is pending, and gives their
     * product ids.
     */
    public void refresh(ResultCallback<List<String>> callback) {
        billingService.queryPurchases(new ResultCallback<List<PurchaseRecord>>() {
            @Override
            public void onSuccess(List<PurchaseRecord> records) {
                List<String> ids = new ArrayList<>();
                // Cleared on each successful read, then set if any record is pending; for example,
                // a purchased and a pending record give true. A failed read leaves the old value.
                hasPendingOrder = false;
                for (PurchaseRecord record : records) {
                    ids.add(record.productId);
                    hasPendingOrder |= record.purchaseState == Purchase.PurchaseState.PENDING;
                }
                callback.onSuccess(ids);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    public void fetchOrder(Product product, OrderStatusCallback callback) {
        // details carries the product's whole JSON, including any store details merged into it.
        JSONObject body = new JSONObject(Map.of("product_id", product.getProductId(), "details", product.json));
        account.request("POST", "/v1.0/shop/order", body, callback, json -> json);
    }

    public void purchase(Activity activity, Order order, ResultCallback<Void> callback) {
        if (TransactionLog.isEnabled()) {
            TransactionLog.startTran("Shop.submit");
        }
        // One SubmitOrderCallback serves both outcomes, so a store error and a server error reach
        // the caller the same way.
        SubmitOrderCallback submit = new SubmitOrderCallback(new Task(callback, billingService));
        billingService.launchPurchaseFlow(activity, order, new ResultCallback<PurchaseRecord>() {
            @Override
            public void onSuccess(PurchaseRecord record) {
                // Calls the submit method below, with the callback held in the local variable of
                // the same name.
                submit(order, record, submit);
            }

            @Override
            public void onError(int code, String message) {
                submit.onError(code, message);
            }
        });
    }

    /**
     * Sends a paid purchase to the server for the order (null: the server finds it), which takes
     * the server's submitted state; then posts 110003 with the order's key.
     */
    public void submit(Order order, PurchaseRecord record, ResultCallback<PurchaseRecord> callback) {
        // An invalid record is refused with 110001 before any request is sent.
        if (!billingService.isValid(record)) {
            callback.onError(110001, "Gem purchase is pending");
            return;
        }
        JSONObject body = new JSONObject(Map.of("order_id", order == null ? "" : order.getOrderId(),
                "product_id", record.productId, "purchase_id", record.orderId, "purchase_token", record.purchaseToken));
        // A passed order is updated in place, so the caller's Order holds the server's answer
        // afterwards; a null order sends an empty order_id and gets a fresh Order.
        Order submitted = order == null ? new Order() : order;
        account.request("POST", "/v1.0/shop/order/submit", body, callback, json -> {
            submitted.json = json.optJSONObject("order");
            // The notice is posted inside the parse step, before the callback hears of success.
            ResultNotifier.getInstance().post(110003, submitted.getOrderId());
            return record;
        });
    }

    /**
     * True when the store holds paid purchases that are not consumed yet.
     */
    public void hasUnfinishedOrders(ResultCallback<Boolean> callback) {
        // Example: one paid and one invalid record give true, and no records give false. A failed
        // query reaches callback.onError.
        paidPurchases(callback, records -> callback.onSuccess(!records.isEmpty()));
    }

    /**
     * Submits and consumes each paid purchase, for the unfinished order of its product.
     */
    public void restoreUnfinishedOrders(ResultCallback<Boolean> callback) {
        paidPurchases(callback, records -> restore(records, 0, callback));
    }

    private void restore(List<PurchaseRecord> records, int index, ResultCallback<Boolean> callback) {
        // The recursion ends once every record is done, so an empty list succeeds at once.
        if (index == records.size()) {
            callback.onSuccess(true);
            return;
        }
        PurchaseRecord record = records.get(index);
        // Takes the first cached unfinished order for the same product, or null when there is none
        // or queryUnfinishedOrders has not run.
        Order order = unfinishedOrders.stream().filter(o -> o.getProductId().equals(record.productId)).findFirst().orElse(null);
        submit(order, record, new SubmitOrderCallback(new Task(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (order != null) {
                    order.restored = true;
                }
                // The next record starts only from this listener's onSuccess, and the first error
                // ends the run with the later records unsubmitted. Example: with records A and B
                // and a cached order for B, A is submitted with no order, then B with its order,
                // which is marked restored.
                restore(records, index + 1, callback);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        }, billingService)));
    }

    /**
     * errors takes any result type because only its onError is used; then receives just the
     * records that isValid accepts.
     */
    private void paidPurchases(ResultCallback<?> errors, java.util.function.Consumer<List<PurchaseRecord>> then) {
        billingService.queryPurchases(new ResultCallback<List<PurchaseRecord>>() {
            @Override
            public void onSuccess(List<PurchaseRecord> records) {
                List<PurchaseRecord> paid = new ArrayList<>();
                for (PurchaseRecord record : records) {
                    if (billingService.isValid(record)) {
                        paid.add(record);
                    }
                }
                then.accept(paid);
            }

            @Override
            public void onError(int code, String message) {
                errors.onError(code, message);
            }
        });
    }

    /**
     * The server's orders that are not paid yet.
     */
    public void queryUnfinishedOrders(ResultCallback<List<Order>> callback) {
        account.request("GET", "/v1.0/shop/orders/unfinished", null, callback, json -> {
            List<Order> orders = new ArrayList<>();
            JSONArray items = json.optJSONArray("orders");
            for (int i = 0; items != null && i < items.length(); i++) {
                orders.add(new Order(items.optJSONObject(i)));
            }
            // The cache is replaced inside the parse step, so a failed request keeps the old list,
            // while an answer with no orders empties it.
            unfinishedOrders = orders;
            return orders;
        });
    }

    public void getSubmittedOrder(String orderKey, ResultCallback<Order> callback) {
        account.request("GET", "/v1.0/shop/order/submitted?order_id=" + orderKey, null, callback,
                json -> new Order(json.optJSONObject("order")));
    }
}
