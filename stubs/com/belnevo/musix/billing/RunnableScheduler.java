package com.belnevo.musix.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers unpaid:
 * setup succeeds, an inventory query succeeds with no item known and nothing owned, and a purchase flow
 * ends in failure with no purchase. Answers come on the main looper, as the store's would.
 */
public class RunnableScheduler {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public boolean setupDone = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RunnableScheduler(Activity activity, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener, String payload) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BillingResult.ITEM_UNAVAILABLE, "The store is not available."), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
