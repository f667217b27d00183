/*
 * Drives in-app purchasing for two store back ends chosen by Config.STORE_ID: value 3 uses the
 * Amazon PurchasingService and value 5 uses AppmartPlugin, while other values skip every
 * store-specific step. For store 3, onCreate registers a PurchasingListener wrapping an
 * IapManager, and onResume requests user data and pending purchase updates. For both stores,
 * execBilling starts a purchase and execBillingRetry posts stored records to the shop server
 * through an IapTask. Each IapTask broadcasts its result on IapTask.ACTION, which billingReceiver
 * hears only between onResume and onPause.
 */
package jp.weltedex.f23a266.amazon.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;

import jp.app_mart.AppmartPlugin;
import jp.app_mart.AppmartResultInterface;
import jp.weltedex.f23a266.billingv3.BillingActivity;
import jp.weltedex.f23a266.common.Config;
import jp.weltedex.f23a266.common.Logger;

public class IapActivity extends BillingActivity {
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected IapManager iapManager;
    protected AppmartPlugin plugin;

    /**
     * Reacts to IapTask broadcasts; this package's task sets RESULT to "true" only when the server
     * accepted at least one record and to null otherwise, so updateUi runs just after a successful
     * grant.
     */
    protected BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("billingReceiver onReceive");
            String json = intent.getStringExtra(IapTask.RESULT);
            if (json != null) {
                updateUi();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		/*
		 * Amazon iap
		 */
		if (Config.STORE_ID == 3) {
            // Fetched in both store branches because onResume and onPause use the manager inside
            // the same branches; for any other STORE_ID it stays null and is never touched.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            setupIAPOnCreate();
		}
		/*
		 * Appmart
		 */
		else if (Config.STORE_ID == 5) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        }
    }
    
    /**
     * Must run before any PurchasingService request so that answers to getUserData,
     * getPurchaseUpdates and purchase reach the listener, which works with iapManager.
     */
    private void setupIAPOnCreate() {
        /*
		 * Construct and use PurchasingListener
		 */
        // construct iap manager
        iapManager = new IapManager(this);
        // construct and use purchasing listener
        PurchasingListener purchasingListener = new PurchasingListener(iapManager);
        // registering the purchasing listener as observer to IAP Service
        Logger.d("onCreate: registering PurchasingListener");
        PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
        Logger.d("IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (Config.STORE_ID == 3) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Config.STORE_ID == 3) {
            /*
             * Get user id
             */
            Logger.d("call getUserData");
            PurchasingService.getUserData();

            /*
             * Get all purchases since last sync
             */
            Logger.d("getPurchaseUpdates");
            // Passing false keeps the SDK's sync point, so receipts already delivered by an
            // earlier call are not delivered again.
            PurchasingService.getPurchaseUpdates(false);

            // Registered on every resume and removed in onPause under the same store check, so the
            // two calls stay paired; broadcasts sent while paused are not received.
            mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter(IapTask.ACTION));
        }
        /*
		 * Appmart
		 */
        else if (Config.STORE_ID == 5) {
            mLocalBroadcastManager.registerReceiver(billingReceiver, new IntentFilter(IapTask.ACTION));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Config.STORE_ID == 3) {
            mLocalBroadcastManager.unregisterReceiver(billingReceiver);
        }
        /*
		 * Appmart
		 */
        else if (Config.STORE_ID == 5) {
            mLocalBroadcastManager.unregisterReceiver(billingReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Config.STORE_ID == 3) {

        }
    }

    @Override
    protected void updateUi() {
    }

    @Override
    protected String getBase64EncodedPublicKey() {
        return null;
    }

    @Override
    protected String getBillingFinishUrl() {
        return null;
    }

    @Override
    protected String getBillingReportUrl() {
        return null;
    }

    @Override
    protected void execBilling(String productId) {
        super.execBilling(productId);

        if (Config.STORE_ID == 3) {
            // The RequestId only identifies the request; the purchase outcome arrives later
            // through the listener registered in setupIAPOnCreate.
            RequestId requestId = PurchasingService.purchase(productId);
            Logger.d("execBilling: requestId (" + requestId + ")");
        }
        /*
		 * Appmart
		 */
        else if (Config.STORE_ID == 5) {
            /*
             * コールバック関数を定義
             */
            final AppmartResultInterface callback = new AppmartResultInterface() {

                // Kept between callbacks so settlementValidated can show the id that
                // settlementWaitValidation stored.
                String transactionId;

                /* エラー */
                @Override
                public void settlementError(int errorCode) {
                    Toast.makeText(getApplicationContext(), "エラー発生：　errorCode: " + errorCode, Toast.LENGTH_LONG).show();
                }

                /* 決済ID返却 */
                @Override
                public void settlementWaitValidation(String transactionId) {
                    this.transactionId = transactionId;

                    Logger.d(this.transactionId);
                    Logger.d(productId);
                    /*
					 * Setup Database Create Purchase
					 */
                    // create db instance
                    jp.weltedex.f23a266.appmart.iap.PurchaseDao datasource = new jp.weltedex.f23a266.appmart.iap.PurchaseDao(getApplicationContext());
                    // Records the settlement under this activity's UUID and the plugin's
                    // transaction id, then starts the server post and confirms the settlement, in
                    // that order.
                    datasource.createPurchase(getUUID(), productId, this.transactionId, jp.weltedex.f23a266.appmart.iap.PurchaseDao.PurchaseStatus.PAID);

                    jp.weltedex.f23a266.appmart.iap.IapTask iapTask = new jp.weltedex.f23a266.appmart.iap.IapTask(
                            getApplicationContext(),
                            Config.SHOP_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php"
                    );
                    iapTask.execute();

                    /*
                     * 決済を確定させます
                     */
                    plugin.confirmSettlement();
                }

                @Override
                public void settlementValidated(boolean isValid) {
                    if (isValid) {
                        Toast.makeText(getApplicationContext(), "決済が確定されました。決済ID: " + this.transactionId, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "決済が確定されませんでした", Toast.LENGTH_LONG).show();
                    }
                }
            };
            
            /*
			 * プラグインを呼び出す
			 */
            plugin = AppmartPlugin.getInstance(this.getApplicationContext());
            plugin.setParameters("", "", "", "YOUR_APP_ID");
            // plugin is assigned before doSettlement starts, which the callback relies on when it
            // calls plugin.confirmSettlement.
            plugin.doSettlement(productId, callback);
            
        }
        
    }

    @Override
    protected void execBillingRetry() {
        super.execBillingRetry();

        if (Config.STORE_ID == 3) {
            // Re-sends every locally stored PAID record; this package's IapTask marks each record
            // the server accepts as FULFILLED and broadcasts the result to billingReceiver.
            IapTask iapTask = new IapTask(
                    getApplicationContext(),
                    Config.SHOP_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php"
            );
            iapTask.execute();
            
        }
        /*
		 * Appmart
		 */
        else if (Config.STORE_ID == 5) {
            jp.weltedex.f23a266.appmart.iap.IapTask iapTask = new jp.weltedex.f23a266.appmart.iap.IapTask(
                    getApplicationContext(), 
                    Config.SHOP_SERVER_URL + "/rewrite/index.php?rewrite=api/purchase_platinum_android.php"
            );
            iapTask.execute();

        }
    }
    
    /**
     * Used by IapManager to report purchase failures and errors as a long toast on the application
     * context.
     */
    public void showMessage(final String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
