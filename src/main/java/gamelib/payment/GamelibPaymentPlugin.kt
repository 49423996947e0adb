/*
 * Bridges a Flutter method channel named "gamelib_payment" to the SdkClient, ShopClient and
 * WalletClient singletons for authorization, device checks, purchases, wallet queries and account
 * migration. Flutter engine and activity lifecycle callbacks drive setupSdk and teardown, which
 * use a counter shared by all instances so that one instance at a time initializes the SDK from
 * manifest meta-data, owns the channel and receives SDK events. onMethodCall dispatches each Dart
 * call by name and answers it through the Flutter Result, usually by forwarding an SDK callback's
 * success or error, with objects sent as JSON strings. SDK events arrive through ResultNotifier
 * and become calls back into Dart, posted to the main thread.
 */
package gamelib.payment

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import core.ResultListener
import core.ResultNotifier
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import logging.Logger
import migration.VerifyResult
import org.json.JSONArray
import org.json.JSONObject
import sdk.DeviceInfo
import sdk.ResultCallback
import sdk.SdkClient
import sdk.XuidInfo
import shop.Order
import shop.OrderListener
import shop.Product
import shop.ProductList
import shop.ShopClient
import wallet.BalanceInfo
import wallet.HistoryInfo
import wallet.WalletClient

/**
 * Acts as plugin, channel handler and activity observer at once, so the same instance that
 * receives Dart calls also tracks whether an activity is available for purchase flows.
 */
class GamelibPaymentPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned only in setupSdk; teardown and the event callbacks reach it only after setupSdk has
     * run, because reading a lateinit property earlier throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Set on engine attach and never cleared; setupSdk needs it for the messenger and the
     * application context.
     */
    private var flutterBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * Non-null only while an activity is attached; purchase paths check it before launching the
     * store flow, including again inside async callbacks because the activity can detach
     * meanwhile.
     */
    private var activityBinding: ActivityPluginBinding? = null

    /**
     * Zero until this instance wins setupSdk; it then equals the shared counter, which teardown
     * compares against to decide whether this instance owns the channel.
     */
    private var sessionId: Int = 0

    /**
     * Read from manifest meta-data in setupSdk and later signed for registerXuid; stays null if
     * setup never ran or the key is absent.
     */
    private var appId: String? = null

    /**
     * Kept as one field so the same listener object is registered in setupSdk; it passes this
     * instance to the companion so events can reach its channel.
     */
    private val eventListener = ResultListener { eventCode: Int, eventMessage: String ->
        GamelibPaymentPlugin.handleEvent(this, eventCode, eventMessage)
    }

    /**
     * Sets up only when no other instance holds the shared counter and both the engine and
     * activity bindings are present, so it is called from both activity attach paths and quietly
     * does nothing until everything is ready.
     */
    private fun setupSdk() {
        // Only one plugin instance at a time sets up the SDK and owns the channel
        if (GamelibPaymentPlugin.sessionCounter != 0) return
        // Checked after the counter, so a missing binding returns before the counter is claimed
        // and a later call can still set up.
        val binding = flutterBinding ?: return
        if (activityBinding == null) return

        // Counter goes from 0 to 1 here and back to 0 in teardown, so while set up this instance's
        // sessionId is 1.
        GamelibPaymentPlugin.sessionCounter += 1
        sessionId = GamelibPaymentPlugin.sessionCounter

        // The handler is attached only after claiming the counter, so Dart calls reach just the
        // owning instance.
        channel = MethodChannel(binding.binaryMessenger, "gamelib_payment")
        channel.setMethodCallHandler(this)
        val ctx: Context = binding.applicationContext

        // Requires the application tag to declare meta-data: metaData is assigned to a non-null
        // Bundle, and a manifest without any would fail here.
        val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        val metadata: Bundle = ai.metaData
        // Strings are trimmed so whitespace around manifest values does not reach the SDK; missing
        // keys give null.
        appId = metadata.getString("gamelib_app_id")?.trim()
        val appSecret: String? = metadata.getString("gamelib_app_secret")?.trim()
        // The SDK option is passed as a string, so a boolean meta-data value becomes "true" or
        // "false"; an absent key gives "false".
        val isTestUser: String = metadata.getBoolean("gamelib_is_test_user", false).toString()
        val usePreferentially: Boolean = metadata.getBoolean("gamelib_use_preferentially", true)
        val serverUrl: String = metadata.getString("gamelib_server_url")?.trim() ?: ""

        val ext: MutableMap<String, Any> = mutableMapOf("isTestUser" to isTestUser, "ksrle" to "YOUR_KSRLE_SECRET")
        // Defaults to true when the key is absent, so productListPriority is set unless the
        // manifest sets this flag to false.
        if (usePreferentially) {
            ext["productListPriority"] = "gamelib"
        }
        // An empty or absent server URL adds no option; otherwise the trimmed value gets the https
        // scheme prefixed, so the manifest holds a host without a scheme.
        if (serverUrl != "") {
            ext["serverUrl"] = "https://" + serverUrl
        }
        // Initialization runs on every successful setup, including after a configuration-change
        // reattach.
        SdkClient.initialize(ctx, appId, appSecret, ext)

        // Registered last, after the channel exists, because event handling calls plugin.channel.
        ResultNotifier.getInstance().setListener(eventListener)
    }

    private fun teardown() {
        // Only an instance that set up, and whose sessionId matches the counter, releases the
        // handler and listener; resetting the counter to 0 lets the next attach set up again.
        if (sessionId == 0 || sessionId != GamelibPaymentPlugin.sessionCounter) return
        // Cleared before releasing the handler so that a reattach, which calls setupSdk again, can
        // claim the counter anew.
        GamelibPaymentPlugin.sessionCounter = 0

        // Detaching the handler stops Dart calls from reaching this instance; the channel object
        // itself stays assigned.
        channel.setMethodCallHandler(null)
        ResultNotifier.getInstance().setListener(null)
    }

    /**
     * The engine binding is normally already set, so attaching an activity is what triggers setup.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        setupSdk()
    }

    /**
     * Teardown runs before the binding is cleared; during teardown activityBinding is still the
     * old activity.
     */
    override fun onDetachedFromActivity() {
        teardown()
        activityBinding = null
    }

    /**
     * A configuration change releases the channel and listener, and
     * onReattachedToActivityForConfigChanges sets them up again, so no Dart calls are handled in
     * between.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        teardown()
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        setupSdk()
    }

    /**
     * Only stores the binding; setup waits for an activity.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        flutterBinding = flutterPluginBinding
    }

    /**
     * Nothing is released on engine detach; releasing happens only through the activity detach
     * callbacks.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

    /**
     * Each branch answers the Result once, either directly or from the SDK callback; errors use
     * the SDK's integer code as a string, its message, and no details.
     */
    override fun onMethodCall(mc: MethodCall, rawResult: Result) {
        when (mc.method) {
            "getVersion" -> {
                rawResult.success(SdkClient.getVersion())
            }
            "getUuid" -> {
                rawResult.success(SdkClient.getInstance().getUuid())
            }
            "getAppId" -> {
                rawResult.success(SdkClient.getInstance().getAppId())
            }
            "getCountryCode" -> {
                rawResult.success(SdkClient.getInstance().getCountryCode())
            }
            "getCurrencyCode" -> {
                rawResult.success(SdkClient.getInstance().getCurrencyCode())
            }
            "isAuthorized" -> {
                rawResult.success(SdkClient.getInstance().isAuthorized())
            }
            "isDeviceChanged" -> {
                rawResult.success(SdkClient.getInstance().isDeviceChanged())
            }
            "isDeviceCompromised" -> {
                rawResult.success(SdkClient.getInstance().isDeviceCompromised())
            }
            "authorize" -> {
                // The single string argument is passed as is; success carries no value to Dart.
                SdkClient.getInstance().authorize(mc.arguments<String>(), object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        rawResult.success(null)
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "resetAuthorization" -> {
                // The SDK reports a boolean, which handleResetResult turns into a success or an
                // error.
                SdkClient.getInstance().resetAuthorization { isSuccess: Boolean ->
                    GamelibPaymentPlugin.handleResetResult(rawResult, isSuccess)
                }
            }
            "registerAge" -> {
                // isMinor is required and the !! throws if Dart omits it; birthday may be null.
                SdkClient.getInstance().registerAge(mc.argument<Boolean>("isMinor")!!, mc.argument<String>("birthday"), object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        rawResult.success(null)
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "updateActiveDevice" -> {
                // DeviceInfo is returned in its toString form rather than as JSON.
                SdkClient.getInstance().updateActiveDevice(object : ResultCallback<DeviceInfo> {
                    override fun onSuccess(response: DeviceInfo) {
                        rawResult.success(response.toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "requestActiveDeviceInfo" -> {
                SdkClient.getInstance().requestActiveDeviceInfo(object : ResultCallback<DeviceInfo> {
                    override fun onSuccess(response: DeviceInfo) {
                        rawResult.success(response.toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "queryProductList" -> {
                // The product list is sent as a JSON string, so Dart must decode it.
                ShopClient.getInstance().queryProductList(object : ResultCallback<ProductList> {
                    override fun onSuccess(productList: ProductList) {
                        val jsonList: JSONObject = productList.toJson()
                        // The "welcome" field comes back as a string and is rewritten as an
                        // integer, so {"welcome":"1"} becomes {"welcome":1}; a non-numeric value
                        // makes toInt throw inside this callback.
                        val welcomeStr: String = jsonList.getString("welcome")
                        val welcomeInt = welcomeStr.toInt()
                        jsonList.remove("welcome")
                        jsonList.put("welcome", welcomeInt)
                        rawResult.success(jsonList.toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "queryOrder" -> {
                val client = ShopClient.getInstance()
                // Checked up front because the purchase needs an activity to show the store flow.
                if (activityBinding == null) {
                    rawResult.error("NoActivity", null, null)
                } else {
                    // The argument is a product id; it is looked up in a fresh product list rather
                    // than used directly.
                    val purchaseProductId = mc.arguments<String>()
                    client.queryProductList(object : ResultCallback<ProductList> {
                        override fun onSuccess(productList: ProductList) {
                            var product: Product? = null
                            // Linear scan that stops at the first product whose id matches, so a
                            // duplicate id uses the earlier entry.
                            for (p in productList.products) {
                                if (p.getProductId() == purchaseProductId) {
                                    product = p
                                    break
                                }
                            }
                            // An unknown id ends the call with a named error and no order is
                            // created.
                            if (product == null) {
                                rawResult.error("NoProductForPurchase", "Failed to find product for purchase $purchaseProductId", null)
                                return
                            }
                            // Both an existing order and a newly created order go on to purchase
                            // in the same way, and both reply with the order's JSON once the
                            // purchase succeeds.
                            client.createOrder(product, object : OrderListener {
                                // The activity is checked again here because it may have detached
                                // while the order was being created.
                                override fun onExistingOrder(order: Order) {
                                    if (activityBinding == null) {
                                        rawResult.error("NoActivity", null, null)
                                    } else {
                                        client.purchase(activityBinding!!.activity, order, object : ResultCallback<Void> {
                                            override fun onSuccess(response: Void?) {
                                                rawResult.success(order.toJson().toString())
                                            }
                                            override fun onError(errorCode: Int, errorMessage: String?) {
                                                rawResult.error(errorCode.toString(), errorMessage, null)
                                            }
                                        })
                                    }
                                }
                                override fun onSuccess(order: Order) {
                                    if (activityBinding == null) {
                                        rawResult.error("NoActivity", null, null)
                                    } else {
                                        client.purchase(activityBinding!!.activity, order, object : ResultCallback<Void> {
                                            override fun onSuccess(response: Void?) {
                                                rawResult.success(order.toJson().toString())
                                            }
                                            override fun onError(errorCode: Int, errorMessage: String?) {
                                                rawResult.error(errorCode.toString(), errorMessage, null)
                                            }
                                        })
                                    }
                                }
                                // Failure to create the order is forwarded without attempting a
                                // purchase.
                                override fun onError(errorCode: Int, errorMessage: String?) {
                                    rawResult.error(errorCode.toString(), errorMessage, null)
                                }
                            })
                        }
                        override fun onError(errorCode: Int, errorMessage: String?) {
                            rawResult.error(errorCode.toString(), errorMessage, null)
                        }
                    })
                }
            }
            "sign" -> {
                // Synchronous: the signature of the given string is returned directly.
                rawResult.success(SdkClient.getInstance().sign(mc.arguments<String>()))
            }
            "registerXuid" -> {
                val client = SdkClient.getInstance()
                // The xuid comes from Dart, while the signature is computed from the appId read in
                // setupSdk.
                client.registerXuid(mc.arguments<String>(), client.sign(appId), object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        rawResult.success(null)
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "queryXuid" -> {
                // Dart integers can arrive as Integer or Long through the standard codec, so the
                // value is read as Number and narrowed to Int; a missing argument throws.
                SdkClient.getInstance().queryXuid(mc.arguments<Number>()!!.toInt(), object : ResultCallback<XuidInfo> {
                    override fun onSuccess(response: XuidInfo) {
                        rawResult.success(response.toJson().toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "restoreUnfinishedTransactions" -> {
                val client = ShopClient.getInstance()
                // Replies true both when there was nothing to restore and when restoring
                // succeeded; the boolean from restoreUnfinishedOrders is not passed on.
                client.hasUnfinishedOrders(object : ResultCallback<Boolean> {
                    override fun onSuccess(response: Boolean) {
                        if (response) {
                            client.restoreUnfinishedOrders(object : ResultCallback<Boolean> {
                                override fun onSuccess(response: Boolean?) {
                                    rawResult.success(true)
                                }
                                override fun onError(errorCode: Int, errorMessage: String?) {
                                    rawResult.error(errorCode.toString(), errorMessage, null)
                                }
                            })
                        } else {
                            rawResult.success(true)
                        }
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "queryBalance" -> {
                WalletClient.getInstance().queryBalance(object : ResultCallback<BalanceInfo> {
                    override fun onSuccess(response: BalanceInfo) {
                        rawResult.success(response.toJson().toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "queryHistory" -> {
                val client = WalletClient.getInstance()
                // offset and limit are both required; either missing throws before the wallet is
                // queried.
                client.queryHistory(mc.argument<Number>("offset")!!.toInt(), mc.argument<Number>("limit")!!.toInt(), object : ResultCallback<HistoryInfo> {
                    override fun onSuccess(response: HistoryInfo) {
                        rawResult.success(response.toJson().toString())
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "getStoreType" -> {
                rawResult.success(SdkClient.getInstance().getStoreType())
            }
            "requestMigrationCode" -> {
                // The argument is read as Number for the same codec reason as queryXuid.
                SdkClient.getInstance().requestMigrationCode(mc.arguments<Number>()!!.toInt(), object : ResultCallback<String> {
                    override fun onSuccess(response: String) {
                        rawResult.success(response)
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "requestMigration" -> {
                val client = SdkClient.getInstance()
                // Migration is two steps: the code and password are verified first, and the
                // resulting VerifyResult is passed to completeMigration.
                client.requestMigration(mc.argument<String>("code")!!, mc.argument<String>("password")!!, object : ResultCallback<VerifyResult> {
                    override fun onSuccess(response: VerifyResult) {
                        // Dart gets success only after completion; an error from either step is
                        // forwarded with its own code.
                        client.completeMigration(response, object : ResultCallback<Void> {
                            override fun onSuccess(response: Void?) {
                                rawResult.success(null)
                            }
                            override fun onError(errorCode: Int, errorMessage: String?) {
                                rawResult.error(errorCode.toString(), errorMessage, null)
                            }
                        })
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            "registerMigrationPassword" -> {
                val client = SdkClient.getInstance()
                // The password argument is required and the !! throws if it is missing.
                client.registerMigrationPassword(mc.arguments<String>()!!, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        rawResult.success(null)
                    }
                    override fun onError(errorCode: Int, errorMessage: String?) {
                        rawResult.error(errorCode.toString(), errorMessage, null)
                    }
                })
            }
            else -> {
                // Unknown method names tell Dart the method is not implemented.
                rawResult.notImplemented()
            }
        }
    }

    companion object {
        /**
         * Shared by all plugin instances; holds 0 when no instance is set up and 1 while one is.
         */
        private var sessionCounter: Int = 0

        /**
         * Maps the reset outcome to null on success, or to the error code
         * "ResetAuthorizationFailed" with no message.
         */
        private fun handleResetResult(result: Result, isSuccess: Boolean) {
            if (isSuccess) {
                result.success(null)
            } else {
                result.error("ResetAuthorizationFailed", null, null)
            }
        }

        /**
         * Only two event codes are handled; any other code is ignored. Replies go through the
         * given plugin's channel, so the event listener must not outlive that channel's setup.
         */
        private fun handleEvent(plugin: GamelibPaymentPlugin, eventCode: Int, eventMessage: String) {
            when (eventCode) {
                // This event triggers a query for unfinished orders followed by a restore, then
                // reports to Dart which of the queried orders are restored.
                110002 -> {
                    Logger.log("GamelibPaymentPlugin", "EVENT_CODE_GEM_PURCHASED")
                    val client = ShopClient.getInstance()
                    // The order list from this query is captured and filtered later, after the
                    // restore finishes.
                    client.queryUnfinishedOrders(object : ResultCallback<List<Order>> {
                        override fun onSuccess(orders: List<Order>) {
                            client.restoreUnfinishedOrders(object : ResultCallback<Boolean> {
                                override fun onSuccess(response: Boolean) {
                                    // Posted to the main looper because MethodChannel.invokeMethod
                                    // must run on the platform thread and SDK callbacks are not
                                    // assumed to arrive there.
                                    android.os.Handler(Looper.getMainLooper()).post {
                                        // Only orders whose isRestored() is true at this point are
                                        // sent, as a JSON array string of their JSON forms.
                                        val transactionOrders = orders.filter { it.isRestored() }
                                        plugin.channel.invokeMethod("purchaseTransactionRestored", JSONArray(transactionOrders.map { it.toJson() }).toString())
                                    }
                                }
                                override fun onError(errorCode: Int, errorMessage: String?) {
                                    android.os.Handler(Looper.getMainLooper()).post {
                                        // Error payloads are a JSON object with the code as a
                                        // string under "status" and the message under "response",
                                        // for example code 7 gives {"status":"7",...}.
                                        val error = mapOf("status" to errorCode.toString(), "response" to errorMessage)
                                        plugin.channel.invokeMethod("purchaseTransactionRestoredError", JSONObject(error).toString())
                                    }
                                }
                            })
                        }
                        override fun onError(errorCode: Int, errorMessage: String?) {
                            android.os.Handler(Looper.getMainLooper()).post {
                                val error = mapOf("status" to errorCode.toString(), "response" to errorMessage)
                                plugin.channel.invokeMethod("queryUnfinishedOrdersError", JSONObject(error).toString())
                            }
                        }
                    })
                }
                // For this event the message is used as the key to look up the submitted order.
                110003 -> {
                    Logger.log("GamelibPaymentPlugin", "EVENT_CODE_GEM_SUBMITTED")
                    val client = ShopClient.getInstance()
                    client.getSubmittedOrder(eventMessage, object : ResultCallback<Order> {
                        override fun onSuccess(response: Order) {
                            val orderJson: JSONObject = response.toPurchaseJson()
                            // The purchase JSON gets the purchase id added under "purchase_id"
                            // before being sent.
                            orderJson.put("purchase_id", response.getPurchaseId())
                            // Posted to the main thread for the same invokeMethod rule as above;
                            // the JSON is built first on the callback's thread.
                            android.os.Handler(Looper.getMainLooper()).post {
                                plugin.channel.invokeMethod("purchaseComplete", orderJson.toString())
                            }
                        }
                        // On this path a failed lookup sends nothing to Dart.
                        override fun onError(errorCode: Int, errorMessage: String?) {
                        }
                    })
                }
            }
        }
    }
}
