/*
 * Wraps one Play Billing client in a process-wide singleton that sells a one-time ad removal and a
 * monthly subscription and mirrors ownership into two SharedPreferences booleans. Callers get the
 * instance, call init once, then launchPurchaseFlow. init connects, and each successful connection
 * reconciles the saved flags with the purchases Google reports. Purchases arriving in
 * onPurchasesUpdated or found unacknowledged are acknowledged before their flag is set to true.
 * Every listener callback is posted to the main looper, and the static flag readers work without
 * touching the client.
 */
package com.galtator.kifu.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galtator.kifu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Play Billing 封装工具 (单例模式)
 * 功能：初始化连接、加载/调起支付、处理结果校验与确认
 */
public class BillingManager implements PurchasesUpdatedListener {

	public static final String TAG = "BillingManager";
	/**
	 * Null until init; init uses it as its already-initialised check, and the other methods expect
	 * it to be set.
	 */
	private BillingClient billingClient;
	private final Context appContext;
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Listener callbacks, reconnect retries and launchBillingFlow are all posted through this
	 * main-looper handler.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	// 存放监听器的列表
	private final CopyOnWriteArrayList<BillingUpdateListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * The copy-on-write list lets main-thread loops iterate a snapshot while listeners are added
	 * or removed; the contains check keeps one listener from being notified twice.
	 */
	public void addListener(BillingUpdateListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * Listeners stay referenced by the singleton until removed here or cleared by destroy.
	 */
	public void removeListener(BillingUpdateListener listener) {
		listeners.remove(listener);
	}


	// 单例模式所需的唯一实例
	@SuppressLint("StaticFieldLeak")
	private static volatile BillingManager instance;

	// ================= 对外状态通知接口 =================
	public interface BillingUpdateListener {
		/**
		 * Called on the main thread once per product id after a purchase is acknowledged or was
		 * already acknowledged.
		 */
		void onPurchaseSuccess(String productId);

		/**
		 * Receives a localized message for a client that isn't ready, a failed product lookup, or
		 * any purchase result other than OK or user cancel.
		 */
		void onPurchaseFailed(String errorMsg);

		/**
		 * Called with true after each successful purchase, and after every reconciliation for both
		 * known products with true or false.
		 */
		void onSubscriptionUpdated(String productId, boolean isActive);
	}

	// 存储键与商品ID定义
	public static final String PREFS_BILLING = "billing_prefs";
	/**
	 * Keys written only by savePurchaseState, one per product id below.
	 */
	public static final String KEY_ADS_REMOVED = "key_ads_removed";
	public static final String KEY_AI_REVIEW_ACTIVE = "key_ai_review_active";

	/**
	 * Queried as an in-app product, as is every product id other than PRODUCT_AI_REVIEW.
	 */
	public static final String PRODUCT_REMOVE_ADS = "remove_ads"; // 去广告 (一次性)
	/**
	 * The only id launchPurchaseFlow treats as a subscription.
	 */
	public static final String PRODUCT_AI_REVIEW = "ai_review_monthly"; // AI 月度 (订阅)

	// 【外部静态判断】去广告状态
	public static boolean isAdsRemoved(Context context) {
		// Reads the stored flag directly, so it works before init and reflects the last
		// reconciliation or purchase, defaulting to false.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_ADS_REMOVED, false);
	}

	// 【外部静态判断】AI 订阅状态
	public static boolean isAiReviewActive(Context context) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_AI_REVIEW_ACTIVE, false);
	}

	/**
	 * 私有构造方法，防止外部 new 实例
	 */
	private BillingManager(Context context) {
		// 必须使用 ApplicationContext，防止 Activity 销毁导致内存泄漏
		this.appContext = context.getApplicationContext();
	}

	/**
	 * 获取 BillingManager 单例
	 *
	 * @param context 上下文，内部会自动转换为 ApplicationContext
	 * @return 唯一的 BillingManager 工具类实例
	 */
	public static BillingManager getInstance(Context context) {
		// Only the first caller's context is kept; later contexts are ignored. volatile plus the
		// second null check inside the lock keep two threads from each building an instance.
		if (instance == null) {
			// 双重检查锁定 (DCL)，在多线程环境下安全地创建单例
			synchronized (BillingManager.class) {
				if (instance == null) {
					instance = new BillingManager(context);
				}
			}
		}
		return instance;
	}

	// ================= 1. 初始化与连接 =================
	public void init() {
		// Repeat calls return early, so only one client and one listener registration ever exist.
		if (billingClient != null) {
			Log.d(TAG, "BillingManager 已经初始化过了，跳过");
			return;
		}

		// 1. 启用待处理的一次性商品
		PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
				.enableOneTimeProducts()
				.build();

		// 2. 构建 BillingClient 实例
		billingClient = BillingClient.newBuilder(appContext)
				.setListener(this) // 注册更新监听
				.enablePendingPurchases(params) // 开启挂起未完成支付功能
				.build();

		// 3. 连接谷歌支付服务端
		connectToGooglePlay();
	}

	private void connectToGooglePlay() {
		// A failed setup only logs and does not retry; retrying happens only after a disconnect, 3
		// s later on the main handler, and each successful connection reruns the reconciliation.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					Log.d(TAG, "✅ Google Play 连接成功");
					// 连接成功后，立即查询用户之前的购买（防止掉单）
					queryExistingPurchases();
				}
				else {
					Log.e(TAG, "❌ Google Play 连接失败: " + billingResult.getDebugMessage());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// 连接意外断开时重新拉起
				Log.w(TAG, "⚠️ Google Play 连接断开，3秒后重试...");
				mainHandler.postDelayed(BillingManager.this::connectToGooglePlay, 3000);
			}
		});
	}

	// ================= 2. 调起支付 =================
	/**
	 * 向 Google 服务器查询商品详情并拉起支付。
	 *
	 * @param activity  支付流程所依附的 Activity
	 * @param productId 想要购买的目标商品标识
	 */
	public void launchPurchaseFlow(Activity activity, String productId) {
		// When the client isn't ready the caller gets a failure notification and no flow, and a
		// reconnect is started so a later attempt can succeed.
		if (billingClient == null || !billingClient.isReady()) {
			notifyPurchaseFailed(appContext.getString(R.string.payment_not_ready)); // 拿给用户看
			connectToGooglePlay();                                      // 尝试补救
			return;
		}

		// 提前判断商品类型
		final boolean isSubs = PRODUCT_AI_REVIEW.equals(productId);
		// isSubs decides both the product type queried here and whether an offer token is attached
		// below.
		String finalProductType = isSubs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(finalProductType)
				.build();

		QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(product))
				.build();

		billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryResult) {
				// Every failed step of the lookup is reported through notifyPurchaseFailed and
				// stops the flow; only the first product details entry is used.
				if (billingResult.getResponseCode() != BillingResponseCode.OK) {
					notifyPurchaseFailed(appContext.getString(R.string.get_product_info_failed));
					return;
				}

				List<ProductDetails> productDetailsList = queryResult.getProductDetailsList();
				if (productDetailsList == null || productDetailsList.isEmpty()) {
					notifyPurchaseFailed(appContext.getString(R.string.product_not_found));
					return;
				}

				ProductDetails productDetails = productDetailsList.get(0);
				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

				if (isSubs) {
					List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();

					Log.d("BillingDebug", "一共获取到 " + (offers != null ? offers.size() : 0) + " 个 Offer");

					if (offers == null || offers.isEmpty()) {
						notifyPurchaseFailed(appContext.getString(R.string.get_subscription_plan_failed));
						return;
					}

					// 打印所有方案及其价格阶段
					for (int i = 0; i < offers.size(); i++) {
						ProductDetails.SubscriptionOfferDetails offer = offers.get(i);
						Log.d("BillingDebug", "Offer [" + i + "] Token: " + offer.getOfferToken());
						for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
							Log.d("BillingDebug", "  -> 阶段价格: " + phase.getFormattedPrice() + ", 微单位: " + phase.getPriceAmountMicros());
						}
					}

					// 优先选择免费试用方案（价格为0的阶段）；若无，则取第一个方案
					String selectedOfferToken = null;
					// Picks the first offer with any zero-price phase, else the first offer.
					// Example: offer 0 priced only above zero and offer 1 with phases 0 then paid
					// selects offer 1. Subscription purchases require an offer token; in-app ones
					// don't.
					for (ProductDetails.SubscriptionOfferDetails offer : offers) {
						for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
							if (phase.getPriceAmountMicros() == 0L) {
								selectedOfferToken = offer.getOfferToken();
								break;
							}
						}
						if (selectedOfferToken != null) break;
					}
					if (selectedOfferToken == null) {
						selectedOfferToken = offers.get(0).getOfferToken();
					}

					productDetailsParamsList.add(
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetails)
									.setOfferToken(selectedOfferToken)
									.build()
					);
				}
				else {
					// 非订阅型商品正常传递
					productDetailsParamsList.add(
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetails)
									.build()
					);
				}

				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();

				// Posted so launchBillingFlow runs on the main looper whatever thread delivers
				// this callback.
				mainHandler.post(() -> billingClient.launchBillingFlow(activity, flowParams));
			}
		});
	}


	// ================= 3. 结果回调与首次确认 =================
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
		int code = billingResult.getResponseCode();
		// Successful results are processed one purchase at a time; a user cancel only logs, and
		// every other code becomes a localized message for listeners.
		if (code == BillingResponseCode.OK && purchases != null) {
			// 处理支付成功
			for (Purchase purchase : purchases) {
				processPurchase(purchase);
			}
		}
		else if (code == BillingResponseCode.USER_CANCELED) {
			Log.d(TAG, "用户取消了购买");
		}
		else {
			// 将错误 Code 转换为人性化的多语言文案
			String userFriendlyMsg = switch (code) {
				case BillingResponseCode.NETWORK_ERROR ->
						appContext.getString(R.string.error_network);
				case BillingResponseCode.ITEM_ALREADY_OWNED ->
						appContext.getString(R.string.error_already_owned);
				case BillingResponseCode.ITEM_UNAVAILABLE ->
						appContext.getString(R.string.error_item_unavailable);
				case BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_UNAVAILABLE ->
						appContext.getString(R.string.error_play_store);
				// Codes not listed fall back to a general message with the numeric code filled in.
				default ->
						appContext.getString(R.string.error_purchase_general, code);
			};

			Log.e(TAG, "购买失败, Code: " + code + ", DebugMsg: " + billingResult.getDebugMessage());
			notifyPurchaseFailed(userFriendlyMsg); // 通过监听器弹给上层
		}
	}

	/**
	 * 处理单笔支付记录。
	 * <p>
	 * 若订单未被确认会执行 Acknowledge，确认成功后才会赋予用户实际权益。
	 *
	 * @param purchase 支付凭证对象
	 */
	private void processPurchase(Purchase purchase) {
		// Pending purchases are ignored here; purchased but unacknowledged ones are picked up
		// again by queryExistingPurchases on the next connection.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;

		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken()) // 使用凭证去跟服务器确认
					.build();
			billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
					// The entitlement is granted only after acknowledgement succeeds; a failed
					// acknowledgement only logs and changes no saved state.
					if (billingResult.getResponseCode() == BillingResponseCode.OK) {
						// 确认成功，才正式视为支付成功，下发权益
						handleSuccessfulPurchase(purchase);
					}
					else {
						Log.e(TAG, "❌ 确认购买失败！可能触发自动退款！code=" + billingResult.getResponseCode());
					}
				}
			});
		}
		else {
			handleSuccessfulPurchase(purchase);
		}
	}

	/**
	 * 分发权益。
	 * <p>
	 * 根据支付凭证携带的商品ID保存状态，并通过监听器分发事件。
	 *
	 * @param purchase 确认成功的完整凭证
	 */
	private void handleSuccessfulPurchase(Purchase purchase) {
		// One purchase may carry several product ids; each gets its flag set and its own
		// notification, since productId is captured per iteration by the posted lambda.
		for (String productId : purchase.getProducts()) {
			Log.d(TAG, "✅ 购买确认成功：" + productId);
			savePurchaseState(productId, true);
			// 通知所有注册的界面：支付成功
			mainHandler.post(() -> {
				for (BillingUpdateListener listener : listeners) {
					listener.onPurchaseSuccess(productId);
					listener.onSubscriptionUpdated(productId, true);
				}
			});
		}
	}

	// ================= 4. 状态一致性巡检 =================
	/**
	 * 状态同步：连接成功后主动向 Google 查询当前账号下的所有权益状态。
	 * <p>
	 * 作用：用查询结果覆盖本地状态，并确认未被确认的漏单。
	 */
	private void queryExistingPurchases() {
		// 1. 建立查询条件
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
		// 2. 通过异步方式查询，解析返回的交易列表
		billingClient.queryPurchasesAsync(params, (billingResult, inappList) -> {

			// The subscription query is nested inside the in-app callback so both lists are on
			// hand before the flags are written. Result codes aren't examined; a null list counts
			// as empty.
			QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
					.setProductType(BillingClient.ProductType.SUBS)
					.build();

			billingClient.queryPurchasesAsync(subsParams, (subsResult, subsList) -> {
				List<Purchase> allPurchases = new ArrayList<>();
				if (inappList != null) {
					allPurchases.addAll(inappList);
				}
				if (subsList != null) {
					allPurchases.addAll(subsList);
				}

				boolean hasRemoveAds = false;
				boolean hasAiReview = false;

				// Only PURCHASED entries count. Unacknowledged ones also go through
				// processPurchase, which later writes true again and sends a success notification.
				for (Purchase purchase : allPurchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// 判断实际购买的商品
						if (purchase.getProducts().contains(PRODUCT_REMOVE_ADS)) hasRemoveAds = true;
						if (purchase.getProducts().contains(PRODUCT_AI_REVIEW)) hasAiReview = true;

						// 查出没确认的漏单，依然走确认流程
						if (!purchase.isAcknowledged()) processPurchase(purchase);
					}
				}

				// 直接用查询到的结果覆盖本地状态（未购买时写入 false）
				savePurchaseState(PRODUCT_REMOVE_ADS, hasRemoveAds);
				// Both flags are overwritten, so a product absent from both lists, such as a
				// lapsed subscription, is written back to false.
				savePurchaseState(PRODUCT_AI_REVIEW, hasAiReview);
				Log.d(TAG, "查询历史购买完成，共 " + allPurchases.size() + " 条记录");
				final boolean removeAdsActive = hasRemoveAds;
				final boolean aiReviewActive = hasAiReview;
				// Listeners get onSubscriptionUpdated for both products after every
				// reconciliation, whether true or false.
				mainHandler.post(() -> {
					for (BillingUpdateListener listener : listeners) {
						listener.onSubscriptionUpdated(PRODUCT_REMOVE_ADS, removeAdsActive);
						listener.onSubscriptionUpdated(PRODUCT_AI_REVIEW, aiReviewActive);
					}
				});
			});
		});
	}

	/**
	 * Unknown product ids write nothing. apply updates the in-memory preferences at once and saves
	 * to disk in the background.
	 */
	private void savePurchaseState(String productId, boolean status) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_BILLING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (PRODUCT_REMOVE_ADS.equals(productId)) {
			editor.putBoolean(KEY_ADS_REMOVED, status);
		}
		else if (PRODUCT_AI_REVIEW.equals(productId)) {
			editor.putBoolean(KEY_AI_REVIEW_ACTIVE, status);
		}
		editor.apply();
	}


	/**
	 * Posted so listeners always run on the main thread, whatever thread reported the failure.
	 */
	private void notifyPurchaseFailed(String errorMsg) {
		mainHandler.post(() -> {
			for (BillingUpdateListener listener : listeners) {
				listener.onPurchaseFailed(errorMsg);
			}
		});
	}

	// 释放资源防止内存泄漏
	public void destroy() {
		// Ends the connection, stops the executor and drops all listeners; the singleton instance
		// itself stays in place.
		if (billingClient != null) {
			billingClient.endConnection();
		}
		executorService.shutdown();
		listeners.clear(); // 清空监听器
		Log.d(TAG, "BillingManager 已释放");
	}
}
