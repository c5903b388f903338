/*
 * Base activity that owns an in-app billing helper for its lifetime and routes launch intents.
 * onCreate first forwards notification and share intents to NotificationIntentService, then
 * creates the helper and starts sync services chosen by the concrete subclass; onDestroy disposes
 * it. launchPurchaseFlow and getInventory work only while the helper exists and is not disposed.
 * The purchase listener records a bought product, resets the database in the background and then
 * opens the splash screen, except when the helper is gone or the response is -1005.
 */
package com.velbevik.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.inapp.billing.BillingResult;
import com.velbevik.inapp.billing.Inventory;
import com.velbevik.inapp.billing.InAppBillingHelper;
import com.velbevik.inapp.billing.Purchase;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.BaseMapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;

import java.util.Locale;
import java.util.Random;

public abstract class BaseInAppActivity extends FragmentActivity {

	// The helper object
	private InAppBillingHelper billingHelper;

	// Called when a purchase flow finishes
	InAppBillingHelper.PurchaseFinishedListener purchaseFinishedListener = new InAppBillingHelper.PurchaseFinishedListener() {
		// Runs when the billing helper reports the end of a purchase flow started by
		// launchPurchaseFlow.
		@Override
		public void onPurchaseFinished(final BillingResult result, final Purchase purchase) {
			// billingHelper is set to null in onDestroy, so a result that arrives after teardown
			// stops here without logging or navigating.
			if (billingHelper == null || billingHelper.isDisposed() || isFinishing()) {
				// if we were disposed of in the meantime, quit.
				return;
			}
			// response code 7: the item is already owned
			boolean isAlready = result.getResponse() == 7;

			// Failures other than already-owned are logged with the product id, or with
			// "code|message" when no purchase came back; a -1005 response logs and returns before
			// the try block, so the splash navigation in finally is skipped.
			if (result.isFailure() && !isAlready) {
				Analytics.logPurchase2(null != purchase ? purchase.getProductId() : result.getResponse() + "|" + result.getMessage(), false);
				if (result.getResponse() == -1005) {
					return;
				} else if (result.getResponse() == -1011) {
					showErrorMessage("can't connect to Google Place service");
				}
			}

			try {
				if (result.isFailure() && !isAlready) {
					showErrorMessage("Error purchasing: " + result);
					return;
				}
				// Response 7 counts as success: it skips both failure branches and is logged as
				// "productId|message" with success true.
				if (isAlready) {
					Analytics.logPurchase2(purchase.getProductId() + "|" + result.getMessage(), true);
				} else {
					Analytics.logPurchase2(purchase.getProductId(), true);
				}
				Context ctx = getApplicationContext();
				// Stores the value "3" under the product id and clears the translated-category
				// flag before the database reset and the subclass hooks.
				AppSettings.setListPoiAroundMe(purchase.getProductId(), "3", ctx);
				AppSession.setCategoryPoiTranslated(false, ctx);
				// The database reset runs on a background AsyncTask and is not awaited, so the
				// hooks and the splash navigation below may run before it finishes.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						AppSettings.resetDatabase(getApplicationContext());
						return null;
					}
				}.execute();
				// Subclass hooks run in this order; an exception from either is logged with the
				// response code and message.
				onProductPurchased(purchase.getProductId());
				onPurchaseRecorded(purchase.getProductId());

			} catch (Exception e) {
				AppUtils.logException(e, true, result.getResponse() + "|" + result.getMessage());
			} finally {
				// Runs for every success and every failure that reached the try block, including
				// when a hook throws.
				AppNavigator.openSplashFinish(BaseInAppActivity.this);
			}
		}
	};

	/**
	 * Does nothing beyond the validity guard here; subclasses override it to react to a completed
	 * purchase.
	 */
	public void onProductPurchased(String productId) {
		if (isActivityInvalid()) {
			return;
		}
	}

	/**
	 * Called right after onProductPurchased with the same product id; empty by default.
	 */
	public void onPurchaseRecorded(String productId) {

	}

	InAppBillingHelper.ConsumeListener consumeListener = new InAppBillingHelper.ConsumeListener() {
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the billing helper first, which returns true when it handled them;
		// unhandled results, and any result while no helper exists, reach the framework handler.
		if (null != billingHelper
				&& !isActivityInvalid()) {
			// Pass on the activity result to the helper for handling
			if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns false here, so every guard that calls it passes unless a subclass overrides it.
	 */
	public boolean isActivityInvalid() {
		return false;
	}

	/**
	 * Does nothing before onCreate has created the helper or after onDestroy has disposed it;
	 * helper exceptions are logged, not thrown, and the add-to-cart event is logged only if the
	 * launch call returns.
	 */
	protected void launchPurchaseFlow(final String productId, final boolean consumeUponPurchase) {
		if (isActivityInvalid()) {
			return;
		}
		try {
			if (billingHelper == null || billingHelper.isDisposed()) {
				return;
			}

			if (null != billingHelper) {
				billingHelper.checkNotDisposed();
			}
			billingHelper.launchPurchaseFlow(this, productId, purchaseFinishedListener);
			Answers.getInstance().logAddToCart(
					new AddToCartEvent().putItemId(productId));
		} catch (Exception e) {
			AppUtils.logException(e, true);
		}
	}

	/**
	 * Returns null when the activity is invalid, the helper is missing or disposed, or the query
	 * throws, so callers must handle null.
	 */
	public final Inventory getInventory() {

		if (isActivityInvalid()) {
			return null;
		}

		try {
			if (billingHelper == null || billingHelper.isDisposed()) {
				return null;
			}

			if (null != billingHelper) {
				billingHelper.checkNotDisposed();
			}

			return billingHelper.queryInventory();

		} catch (Exception e) {

			AppUtils.logException(e, true);

		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			boolean fbShareVoyage = false;
			boolean fbShareThread = false;
			boolean onlyVoyageFbShare = false;
			// A launcher intent with a notification id while this activity is not the task root is
			// forwarded, and the activity finishes at once, skipping billing setup.
			if (intent != null && !isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1) {
				// opened from a notification on top of a running task: forward it and close
				NotificationIntentService.sendMessageIntent(BaseInAppActivity.this, intent);
				finish();
				return;
			} else if (intent != null) {
				// The share modes are checked in priority order, so at most one flag is set:
				// thread ids first, then voyage plus transport, then voyage alone.
				fbShareThread = !CommonUtils.isBlank(intent.getStringExtra("voyageID")) && !CommonUtils.isBlank(intent.getStringExtra("threadID"));
				if (!fbShareThread) {
					fbShareVoyage = !CommonUtils.isBlank(intent.getStringExtra("voyage_id")) && !CommonUtils.isBlank(intent.getStringExtra("transport_id"));
					if (!fbShareVoyage) {
						onlyVoyageFbShare = !CommonUtils.isBlank(intent.getStringExtra("voyage_id"));
					}
				}
			}

			// With no share mode, the notification intent is forwarded only for a task-root launch
			// of a progress, ads or splash activity, which keeps running.
			if (!fbShareThread && !fbShareVoyage && !onlyVoyageFbShare) {
				if (intent != null && isTaskRoot() && !isStandardActivity() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
						&& intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1) {
					NotificationIntentService.sendMessageIntent(BaseInAppActivity.this, intent);
				}

			} else {

				// Reached only with a non-null intent, since every flag stays false when it is
				// null; an existing notification id is kept, otherwise a random one from 0 to 19
				// is set.
				Random rand = com.google.android.vending.expansion.downloader.d.a;
				intent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", rand.nextInt(20)));
				// Example: voyage_id set and transport_id blank selects the voyage-only code
				// 1231435694, takes the voyage id from voyage_id and sets an empty transport id.
				intent.putExtra("fbMode", fbShareThread ? 123124356 : onlyVoyageFbShare ? 1231435694 : 1231243569);
				intent.putExtra("BRODCAST_INFO_VI_INTENT", fbShareThread ? intent.getStringExtra("voyageID") : intent.getStringExtra("voyage_id"));
				intent.putExtra("BRODCAST_INFO_TI_INTENT", fbShareThread ? intent.getStringExtra("threadID") : onlyVoyageFbShare ? "" : intent.getStringExtra("transport_id"));
				NotificationIntentService.sendMessageIntent(BaseInAppActivity.this, intent);

			}
			getClass().getName();
			new EmptyHolder();
			// The helper is created only after intent routing; if anything earlier throws it stays
			// null, which the purchase and inventory guards tolerate.
			billingHelper = new InAppBillingHelper();
			startBackgroundServices(savedInstanceState);
		}

		catch (Exception e) {
			// Any failure during creation is logged and the splash screen is opened without
			// finishing this activity.
			AppUtils.logException(e, false);
			AppNavigator.openSplashNoFinish(this);
		}

	}

	public static boolean isTablet() {
		return false;
	}

	@Override
	protected void onDestroy() {
		getClass().getName();
		new EmptyHolder();
		try {
			super.onDestroy();
			// Disposing and nulling the helper makes a late purchase callback return at its first
			// guard.
			if (billingHelper != null) {
				billingHelper.dispose();
				billingHelper = null;
			}
			consumeListener = null;
			purchaseFinishedListener = null;
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	//
	// check the activity
	//
	protected final boolean isStandardActivity() {
		// False only for the progress, ads and splash screen activities; onCreate uses it to
		// decide whether to forward a task-root notification intent.
		return !(this instanceof BaseProgressActivity)
				&& !(this instanceof GuideAdsActivity)
				&& !(this instanceof GuideContainerSplashScreenActivity);
	}

	/**
	 * Browse POI activities start image sync and auto sync when the matching user settings are on;
	 * weather sync runs for every activity except the splash screen, browse POI, guide browser
	 * list and map view ones.
	 */
	protected void startBackgroundServices(Bundle savedInstaceState) {

		Context ctx = getApplicationContext();
		boolean isBrowsePoi = this instanceof BaseBrowsePoiActivity;
		if (isBrowsePoi) {
			if (AppSettings.isUserAskSync(ctx)) {
				com.velbevik.dao.services.SyncLauncher.syncImages(BaseInAppActivity.this);
			}
			if (AppSettings.isUserAskSyncJ(ctx)) {
				com.velbevik.dao.services.SyncLauncher.startAutoSync(BaseInAppActivity.this);
			}
		}
		if (!(this instanceof GuideContainerSplashScreenActivity) && !isBrowsePoi && !(this instanceof BaseGuideBrowserListActivity) && !(this instanceof BaseMapViewActivity)) {
			com.velbevik.dao.services.SyncLauncher.syncWeather(ctx);
		}

	}

	/**
	 * The message argument is not displayed; only MorePanelListActivity and GuideActivity show a
	 * fixed localized error toast, and other activities show nothing.
	 */
	protected void showErrorMessage(String errorMessage) {
		if (this instanceof MorePanelListActivity || this instanceof GuideActivity) {
			// showToast
			GuideUtils.showLongToast(this, getString(R.string.An_error_has_occured__please_try_later));
		}

	}

	/**
	 * Schedules the current intent to start about one second later through an RTC alarm, then ends
	 * the whole process; FLAG_CANCEL_CURRENT replaces any pending intent already made with request
	 * id 0.
	 */
	protected final void restartApp() {
		Intent mStartActivity = getIntent();
		int mPendingIntentId = 0;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this,
				mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
				mPendingIntent);
		System.exit(0);
	}

	/**
	 * Starts a fresh instance from the same intent, extras included, then finishes this one.
	 */
	public final void recreateActivity() {
		startActivity(getIntent());
		finish();
	}

	public final void setLocale(Locale locale) {
		Resources res = getResources();
		updateResourcesLocale(locale, res);
	}

	/**
	 * Changes the given Resources configuration in place, setting locale and layout direction so
	 * right-to-left locales also mirror layouts, then applies it with the current display metrics.
	 */
	public static void updateResourcesLocale(Locale locale, Resources res) {
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		conf.setLayoutDirection(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
