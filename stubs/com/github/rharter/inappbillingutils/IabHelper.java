/*
 * Stand-in for IabHelper of the in-app billing helper library, which can't be had here. It answers
 * as a device with no purchases would: setup succeeds, the inventory is empty and every purchase
 * flow fails. Only a test's own call to addOwnedForTest puts an owned item in the inventory.
 */
package com.github.rharter.inappbillingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class IabHelper {

    /** Billing response codes carried by IabResult. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** SKUs owned for the running test; empty unless a test added one. */
    private static final Set<String> sOwnedForTest = new LinkedHashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;

    /** The key would verify signed purchases; with no purchase to verify it is not kept. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Setup always succeeds; the listener hears so on the main looper. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Answers on the main looper with an inventory of the items owned at the time of the call. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (sOwnedForTest) {
            for (String sku : sOwnedForTest) {
                inventory.addPurchase(new Purchase(sku, "test-order:" + sku));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** No purchase can be made here: the listener is told at once that billing is unavailable. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing unavailable: cannot buy " + sku), null);
    }

    /** No purchase flow ever starts an activity, so no result is ours to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Test-only: marks sku as owned for inventory queries made after this call. */
    public static void addOwnedForTest(String sku) {
        synchronized (sOwnedForTest) {
            sOwnedForTest.add(sku);
        }
    }

    /** Test-only: forgets every item added with addOwnedForTest. */
    public static void resetForTest() {
        synchronized (sOwnedForTest) {
            sOwnedForTest.clear();
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
