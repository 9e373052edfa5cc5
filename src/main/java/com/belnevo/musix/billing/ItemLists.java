/*
 * Tracks which in-app items the user owns and turns the result into a pro or non-pro state that is
 * spread across the app. The constructor fills the static premium and donate lists, creates a
 * RunnableScheduler, registers a receiver for store purchase updates and starts setup. A
 * successful setup and the receiver both lead to queryInventory, whose listener fills prices and
 * ownership, decides proUnlocked, pushes that state to the player service, the player fragment and
 * the MainActivity handlers, then sets checked and runs any waiting ready callback. launchPurchase
 * waits until no query or purchase is in flight, and the purchase listener applies a bought item
 * the same way. checkIcons separately hashes installed app icons against a bundled list.
 */
package com.belnevo.musix.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.belnevo.musix.MainActivity;
import com.belnevo.musix.ResourceHelper;
import com.belnevo.musix.player.FragmentPlayer;
import com.belnevo.musix.preference.TopButtonsPreference;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemLists {
    String tag = getClass().getSimpleName();

    private Activity activity;

    /**
     * Created only in the constructor, so it stays null when the constructor returns early on a
     * null argument; both listeners return early when it is null.
     */
    RunnableScheduler helper;

    /**
     * One purchasable item: its store SKU, string resource ids for title and subtitle, an icon
     * name, a price label that stays null until an inventory query fills it, and whether the user
     * owns it.
     */
    public static class ItemEntry {
        public String sku;
        int titleRes;
        int subtitleRes;
        String iconName;
        String price;
        public boolean owned;

        ItemEntry(String sku, int titleRes, int subtitleRes, String iconName, String price, boolean owned) {
            this.sku = sku;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.iconName = iconName;
            this.price = price;
            this.owned = owned;
        }
    }

    /**
     * Static, so every ItemLists instance and any outside reader share the same lists; each
     * constructor replaces both, which drops the prices and owned flags from an earlier instance.
     */
    public static ArrayList<ItemEntry> premiumItems = new ArrayList<ItemEntry>();
    public static ArrayList<ItemEntry> donateItems = new ArrayList<ItemEntry>();
    boolean proUnlocked = false;
    /**
     * Becomes true once the first inventory result has been processed, whether it succeeded or
     * failed; setOnReadyCallback uses it to decide whether to run a callback at once.
     */
    public boolean checked = false;

    private Purchase proPurchase;

    /**
     * Stops a second inventory query from starting while one is running and holds launchPurchase
     * back; set in queryInventory and cleared at the end of the inventory listener.
     */
    boolean querying = false;
    /**
     * Set right after a purchase flow launches, so launchPurchase keeps polling instead of
     * starting a second flow.
     */
    boolean purchasing = false;
    private String proPrice = null;

    /**
     * Queries only once helper setup has finished; broadcasts that arrive earlier are ignored, and
     * the setup callback runs the first query itself.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (helper != null && helper.setupDone) {
                queryInventory();
            }
        }
    };

    /**
     * Returns with nothing set up if either argument is null. Otherwise the order matters: the
     * lists are built before setup so queryInventory has SKUs to ask for, and the receiver is
     * registered before startSetup but ignores broadcasts until setupDone.
     */
    public ItemLists(Activity activity, final String base64EncodedPublicKey) {
        if (activity == null || base64EncodedPublicKey == null) {
            return;
        }
        checked = false;
        this.activity = activity;

        // Fresh lists mean a second ItemLists does not add the same entries twice to the shared
        // static lists.
        premiumItems = new ArrayList<ItemEntry>();
        donateItems = new ArrayList<ItemEntry>();

        // set assets for the 'premium item'
        premiumItems.add(new ItemEntry("com.belnevo.musix.pro", ResourceHelper.getStringId("item_premium"),
                ResourceHelper.getStringId("subheader_premium"), "dialog_buy_icon_pro", null, false));


        // set assets for the 'donate items'
        donateItems.add(new ItemEntry("com.belnevo.musix.donate1", ResourceHelper.getStringId("item_donate_1"),
                ResourceHelper.getStringId("subheader_donate_1"), "dialog_buy_icon_donate1", null, false));
        donateItems.add(new ItemEntry("com.belnevo.musix.donate2", ResourceHelper.getStringId("item_donate_2"),
                ResourceHelper.getStringId("subheader_donate_2"), "dialog_buy_icon_donate2", null, false));
        donateItems.add(new ItemEntry("com.belnevo.musix.donate3", ResourceHelper.getStringId("item_donate_3"),
                ResourceHelper.getStringId("subheader_donate_3"), "dialog_buy_icon_donate3", null, false));

        // create a helper with the given base64 key
        helper = new RunnableScheduler(activity, base64EncodedPublicKey);

        // keep debug logging of the helper disabled
        helper.enableDebugLogging(false);

        // no inventory query is running yet - set variable to false
        querying = false;

        firstError = true;

        // register a receiver, which re-queries the inventory when the store reports updated purchases
        IntentFilter localIntentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        activity.registerReceiver(purchaseReceiver, localIntentFilter);

        // connect and query the inventory of the bundled items
        helper.startSetup(new RunnableScheduler.SetupListener() {
            // If setup fails no query runs here, so checked stays false and any ready callback
            // keeps waiting.
            @Override
            public void onSetupFinished(BillingResult result) {
                // if the billing was set up correctly and the helper instance is not null
                if (result.isSuccess() && helper != null) {
                    // fetch the inventory with an async query that notifies the listener on completion
                    queryInventory();
                }
            }
        });
    }

    public boolean isProUnlocked() {
        return proUnlocked;
    }

    /**
     * Returns exactly the same value as isProUnlocked.
     */
    public boolean isEnabled() {
        return isProUnlocked();
    }

    /** Queries the store again; run by the delayed reset. */
    protected void reset() {
        queryInventory();
    }

    /**
     * Holds at most one pending callback; a second setOnReadyCallback before the check finishes
     * replaces the first, which then never runs.
     */
    private Runnable readyCallback;

    /** Runs the callback once the inventory has been checked: now if it has been already. */
    public void setOnReadyCallback(Runnable callback) {
        if (checked) {
            callback.run();
        } else {
            readyCallback = callback;
        }
    }

    /**
     * Non-null while a delayed reset is pending; the failure branch schedules one only when this
     * is null, so at most one is queued at a time.
     */
    Handler delayHandler;
    /**
     * Runs five minutes after a failed check. If a query is in progress it does nothing and leaves
     * delayHandler set, so no new reset is scheduled until cancelDelayedReset clears it.
     */
    private Runnable delayedReset = new Runnable() {
        @Override
        public void run() {
            // check if the billing client is currently querying the google inventory
            if (!querying) {
                MainActivity.backgroundLoader.reset();
                // Clearing the handler lets the next failed check schedule another reset.
                delayHandler = null;
            }
        }
    };

    /**
     * Drops a pending reset and clears delayHandler even when none was pending, so the next failed
     * check can schedule a fresh one.
     */
    public void cancelDelayedReset() {
        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayedReset);
        }
        delayHandler = null;
    }


    /**
     * Turns a query result into the pro state. Items are priced and marked owned first; then
     * proUnlocked picks one of three branches: owned, failure while the setup key index is 1, or
     * unregistered. Every path past the helper check ends by messaging the list, main and
     * background handlers and running the ready callback.
     */
    RunnableScheduler.InventoryListener inventoryListener
            = new RunnableScheduler.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            // Returning here leaves checked and querying unchanged and the ready callback unrun.
            if (helper == null) {
                return;
            }

            // if we were disposed of in the meantime, quit.

            // is it a failure?
            if (result.isFailure() || inventory == null) {
                // A failed query or missing inventory leaves prices and owned flags as they were.
                proUnlocked = false;
            }
            else {
                // Any exception in this block counts as not pro; entries updated before the throw
                // keep their new prices and flags.
                try {
                    // update the price label of the items
                    for (int i = 0; i < premiumItems.size(); i++) {
                        premiumItems.get(i).price = inventory.getSkuDetails(premiumItems.get(i).sku).getPrice();
                    }

                    // update the price label of the items
                    for (int i = 0; i < donateItems.size(); i++) {
                        donateItems.get(i).price = inventory.getSkuDetails(donateItems.get(i).sku).getPrice();
                    }

                    // update the ownership labels of the items
                    List<Purchase> inappPurchaseItems = inventory.getAllPurchases();
                    // Owned flags are only set true here, never cleared, so an item marked owned
                    // earlier stays owned on this instance even if a later inventory no longer
                    // lists it.
                    for (Purchase p : inappPurchaseItems) {
                        for (ItemEntry entry : ItemLists.premiumItems) {
                            if (entry.sku.equals(p.getSku())) {
                                entry.owned = true;
                            }
                        }
                        for (ItemEntry entry : ItemLists.donateItems) {
                            if (entry.sku.equals(p.getSku())) {
                                entry.owned = true;
                            }
                        }
                    }

                    proPurchase = inventory.getPurchase("com.belnevo.musix.pro");
                    proPrice = inventory.getSkuDetails("com.belnevo.musix.pro").getPrice();
                    // Pro is unlocked only when the inventory holds a purchase for the pro SKU and
                    // it passes validatePurchase.
                    proUnlocked = proPurchase != null && validatePurchase(proPurchase);
                } catch (Exception e) {
                    e.printStackTrace();
                    proUnlocked = false;
                }
            }

            if (proUnlocked) {
                // The end dialog is dismissed here only while helpHandler is null; the
                // handler-message blocks below dismiss it again without that check.
                if (MainActivity.playerController != null && MainActivity.helpHandler == null) {
                    MainActivity.playerController.dismissEndDialog();
                }

                if (MainActivity.playerController != null) {
                    MainActivity.playerController.dismissRemindDialog();
                }

                MainActivity.storeSetupKeyMiddle();
                // The expiry token is Long.MAX_VALUE written as decimal text and Base64-encoded,
                // then handed to the player service; a RemoteException leads to a reconnect, not a
                // retry.
                MainActivity.encodedExpiry = Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT);
                if (MainActivity.playerService != null) {
                    try {
                        MainActivity.playerService.setExpiryToken(MainActivity.encodedExpiry);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        MainActivity.reconnectService();
                    }
                }

                // Each analytics event is logged on a new thread so the listener does not wait on
                // the logging call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("checker_is_registered", "Registered");
                        FlurryAgent.logEvent("checker", parameters);
                    }
                }).start();

                notifyProState(true);
                if (FragmentPlayer.visualizerHandler != null) {
                    FragmentPlayer.visualizerHandler.sendEmptyMessage(3);
                }
                MainActivity.clearSetupErrorCount();
            }
            else {
                System.currentTimeMillis();

                // A failed query while the setup key index is 1 still unlocks pro. Below 100
                // recorded setup errors it does so quietly; from 100 on it also shows the internet
                // dialog. E.g. at a count of 99 the first failure on this instance raises it to
                // 100, so a failure on a later ItemLists instance takes the dialog branch.
                if (result.isFailure() && MainActivity.getSetupKeyIndex() == 1) {
                    if (MainActivity.getSetupErrorCount() < 100) {
                        // firstError limits the count to one increment per instance, however many
                        // of its queries fail.
                        if (firstError) {
                            MainActivity.incrementSetupErrorCount();
                        }
                        firstError = false;

                        MainActivity.encodedExpiry = Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT);

                        if (MainActivity.playerService != null) {
                            try {
                                MainActivity.playerService.setExpiryToken(MainActivity.encodedExpiry);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("checker_is_registered", "No connection with PRO");
                                FlurryAgent.logEvent("checker", parameters);
                            }
                        }).start();

                        proUnlocked = true;
                        notifyProState(true);
                        if (FragmentPlayer.visualizerHandler != null) {
                            FragmentPlayer.visualizerHandler.sendEmptyMessage(3);
                        }
                    }
                    else {
                        MainActivity.encodedExpiry = Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT);
                        if (MainActivity.playerService != null) {
                            try {
                                MainActivity.playerService.setExpiryToken(MainActivity.encodedExpiry);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                MainActivity.reconnectService();
                            }
                        }

                        proUnlocked = true;
                        notifyProState(true);
                        if (FragmentPlayer.visualizerHandler != null) {
                            FragmentPlayer.visualizerHandler.sendEmptyMessage(3);
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("checker_is_registered", "Lack of internet");
                                FlurryAgent.logEvent("checker", parameters);
                            }
                        }).start();

                        if (MainActivity.playerController != null) {
                            MainActivity.playerController.showInternetDialog();
                        }
                    }
                    // In both failure cases a reset is scheduled 5 × 60000 ms (five minutes)
                    // ahead, unless one is already pending.
                    if (delayHandler == null) {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(delayedReset, 5 * 60000);
                    }
                } else {
                    // Not pro and not the index-1 failure case: the setup key is moved to its end
                    // state once trial time is used up, otherwise to its start state.
                    if (MainActivity.instance.getRemainingTrialTime() <= 0) {
                        MainActivity.storeSetupKeyEnd();
                    } else {
                        MainActivity.storeSetupKeyStart();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("checker_is_registered", "Unregistered");
                            FlurryAgent.logEvent("checker", parameters);
                        }
                    }).start();
                }

                // Read after the calls above, which may change the index; at index 1 the non-pro
                // state is not published, which keeps the pro state sent by the failure branch.
                if (MainActivity.getSetupKeyIndex() != 1) {
                    notifyProState(false);
                    if (FragmentPlayer.visualizerHandler != null) {
                        FragmentPlayer.visualizerHandler.sendEmptyMessage(3);
                    }
                }
            }

            // The list and main handlers each get an int[] message holding 4 when pro and 3
            // otherwise.
            if (MainActivity.listHandler != null) {
                Message s = new Message();
                if (proUnlocked) {
                    if (MainActivity.playerController != null) {
                        MainActivity.playerController.dismissEndDialog();
                    }
                    s.obj = new int[]{4};
                } else {
                    s.obj = new int[]{3};
                }
                MainActivity.listHandler.sendMessage(s);
            }

            if (MainActivity.mainHandler != null) {
                Message s = new Message();
                if (proUnlocked) {
                    if (MainActivity.playerController != null) {
                        MainActivity.playerController.dismissEndDialog();
                    }
                    s.obj = new int[]{4};
                } else {
                    s.obj = new int[]{3};
                }
                MainActivity.mainHandler.sendMessage(s);
            }

            if (proUnlocked) {
                // Unlike the other two handlers, the background handler receives Integer[]
                // objects.
                if (MainActivity.backgroundHandler != null) {
                    Message s = new Message();
                    s.obj = new Integer[]{4};
                    MainActivity.backgroundHandler.sendMessage(s);
                }
            } else {
                if (MainActivity.backgroundHandler != null) {
                    Message s = new Message();
                    s.obj = new Integer[]{3};
                    MainActivity.backgroundHandler.sendMessage(s);
                }
            }

            // Set only after all messages are sent, so the ready callback sees the final
            // proUnlocked; the field is cleared before the call so the callback runs once.
            checked = true;
            querying = false;
            if (readyCallback != null) {
                Runnable callback = readyCallback;
                readyCallback = null;
                callback.run();
            }
        }
    };

    public void release() {
    }

    /**
     * Asks for every premium and donate SKU in one async call. A call made while a query is
     * running is dropped, not queued, and that running query's result is the one applied.
     */
    protected void queryInventory() {
        // mark that we are currently loading the inventory - so no payment attempt is started meanwhile
        if (!querying) {
            querying = true;

            // query the store for all known items
            List<String> skuList = new ArrayList<String>();
            for (ItemEntry e : premiumItems)
                skuList.add(e.sku);
            for (ItemEntry e : donateItems)
                skuList.add(e.sku);
            try {
                helper.queryInventoryAsync(true, skuList, inventoryListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the MD5 of the bytes as 32 lowercase hex digits, left-padded with zeros because
     * BigInteger drops leading zeros; a digest starting with byte 0x0a gives "0a…" instead of
     * "a…". Returns an empty string if MD5 is unavailable.
     */
    public static String md5Hex(final byte[] b) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        if (null != md) {
            md.update(b, 0, b.length);
            String hs = new BigInteger(1, md.digest()).toString(16);
            while (hs.length() < 32)
                hs = "0" + hs;
            return hs;
        }
        return "";
    }

    /**
     * Writes each ARGB pixel as four bytes, lowest byte first, column by column: pixel (x, y)
     * starts at index (height·x + y)·4. In a 2×3 bitmap pixel (1, 2) starts at (3·1 + 2)·4 = 20.
     * The icon hashes depend on this exact layout, so any change to it changes every hash.
     */
    private byte[] bitmapBytes(final Bitmap b) {
        final byte[] ba = new byte[b.getWidth() * b.getHeight() * 4];
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                final int p = b.getPixel(x, y);
                ba[b.getHeight() * x * 4 + y * 4 + 0] = (byte) (p & 0x000000ff);
                ba[b.getHeight() * x * 4 + y * 4 + 1] = (byte) ((p >> 8) & 0x000000ff);
                ba[b.getHeight() * x * 4 + y * 4 + 2] = (byte) ((p >> 16) & 0x000000ff);
                ba[b.getHeight() * x * 4 + y * 4 + 3] = (byte) ((p >> 24) & 0x000000ff);
            }
        }
        return ba;
    }

    /**
     * Non-null while a scan runs; checkIcons ignores calls until onPostExecute clears it.
     */
    AsyncTask<Void, Void, Void> iconCheckTask;
    /**
     * Reloaded from the icon_hashes string array at the start of each scan.
     */
    ArrayList<String> iconHashes = new ArrayList<String>();
    public boolean scanning = false;
    /**
     * Collects matching package names across scans and is not cleared here, so a package found in
     * two scans appears twice.
     */
    public ArrayList<String> foundPackages = new ArrayList<String>();

    /**
     * Scans every installed application on a background thread, hashing each bitmap icon through
     * bitmapBytes and md5Hex and recording the package when the hash is in the bundled list. Icons
     * that are not BitmapDrawable are skipped. The runnable runs afterwards on the main thread
     * through onPostExecute.
     */
    public void checkIcons(final Runnable runnable) {
        if (iconCheckTask == null) {
            iconCheckTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... unused) {
                    Log.d(AsyncTask.class.getSimpleName(), "NewChecker 231 start");
                    scanning = true;
                    System.currentTimeMillis();
                    final PackageManager packageManager = activity.getPackageManager();
                    List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    iconHashes = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(ResourceHelper.getArrayId("icon_hashes"))));
                    for (final ApplicationInfo packageInfo : applications) {
                        if (packageManager.getApplicationIcon(packageInfo) instanceof BitmapDrawable) {
                            final Bitmap b = ((BitmapDrawable) packageManager.getApplicationIcon(packageInfo)).getBitmap();
                            final String bitmapHash = md5Hex(bitmapBytes(b));
                            for (final String hash : iconHashes) {
                                if (hash.equals(bitmapHash)) {
                                    foundPackages.add(packageInfo.packageName);
                                }
                            }
                        }
                    }
                    scanning = false;
                    Log.d(AsyncTask.class.getSimpleName(), "NewChecker 231 end");
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    // Cleared after the runnable, so a scan requested from inside the runnable is
                    // ignored.
                    iconCheckTask = null;
                }
            };
            iconCheckTask.execute();
        }
    }

    /**
     * Reset to true by the constructor and cleared after the first counted setup error.
     */
    private boolean firstError = true;

    /**
     * Needs a thread with a Looper, since new Handler() binds to it. Polls every 200 ms until no
     * query or purchase is in progress, then starts the flow with request code 10001; a launch
     * that throws is tried again 200 ms later.
     */
    public void launchPurchase(final String sku) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (querying || purchasing) {
                    handler.postDelayed(this, 200);
                }
                else {
                    try {
                        helper.launchPurchaseFlow(activity, sku, 10001, purchaseListener, "");
                        // Set only after launchPurchaseFlow returns, so a throwing launch leaves
                        // purchasing false and the retry can go ahead.
                        purchasing = true;
                    } catch (Exception e) {
                        handler.postDelayed(this, 200);
                    }
                }
            }
        });
    }

    /**
     * Publishes the pro state in three ways: the pending flag on FragmentPlayer, the player
     * service (reconnecting on RemoteException), and message 0 to the visualizer handler. Callers
     * in this class follow it with message 3 to the same handler.
     */
    public static void notifyProState(boolean isPro) {
        FragmentPlayer.pendingFlag = isPro;
        if (MainActivity.playerService != null) {
            try {
                MainActivity.playerService.setFragmentFlag(isPro);
            } catch (RemoteException e) {
                e.printStackTrace();
                MainActivity.reconnectService();
            }
        }
        if (FragmentPlayer.visualizerHandler != null) {
            FragmentPlayer.visualizerHandler.sendEmptyMessage(0);
        }
    }


    /**
     * Applies a finished purchase directly, without a new inventory query. If a known app is
     * running it only sends code 15 to the background handler and returns.
     */
    public RunnableScheduler.PurchaseListener purchaseListener
            = new RunnableScheduler.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (TopButtonsPreference.isKnownAppRunning()) {
                if (MainActivity.backgroundHandler != null) {
                    Message s = new Message();
                    s.obj = new Integer[]{15};
                    MainActivity.backgroundHandler.sendMessage(s);
                }
                return;
            }

            if (helper == null) {
                purchasing = false;
                return;
            }

            // nothing was purchased
            if (purchase == null) {
                purchasing = false;
                return;
            }

            // Marks the matching entry owned in either list; the donate list is scanned again
            // below to decide whether to send messages.
            for (ItemEntry entry : premiumItems)
                if (purchase.getSku().equals(entry.sku))
                    entry.owned = true;
            for (ItemEntry entry : donateItems)
                if (purchase.getSku().equals(entry.sku))
                    entry.owned = true;

            // The pro SKU unlocks at once, with the same setup key, expiry token and state
            // publishing as a pro result from the inventory listener; the background handler gets
            // 13 and then 4, in that order.
            if (purchase.getSku().equals("com.belnevo.musix.pro")) {
                proUnlocked = true;
                MainActivity.storeSetupKeyMiddle();

                if (MainActivity.playerService != null) {
                    MainActivity.encodedExpiry = Base64.encodeToString(String.valueOf(Long.MAX_VALUE).getBytes(), Base64.DEFAULT);
                    if (MainActivity.playerService != null) {
                        try {
                            MainActivity.playerService.setExpiryToken(MainActivity.encodedExpiry);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            MainActivity.reconnectService();
                        }
                    }
                }

                if (MainActivity.listHandler != null) {
                    Message s = new Message();
                    s.obj = new int[]{4};
                    MainActivity.listHandler.sendMessage(s);
                }
                if (MainActivity.mainHandler != null) {
                    Message s = new Message();
                    s.obj = new int[]{4};
                    MainActivity.mainHandler.sendMessage(s);
                }
                if (MainActivity.backgroundHandler != null) {
                    Message s = new Message();
                    s.obj = new Integer[]{13};
                    MainActivity.backgroundHandler.sendMessage(s);

                    Message s1 = new Message();
                    s1.obj = new Integer[]{4};
                    MainActivity.backgroundHandler.sendMessage(s1);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FlurryAgent.logEvent("purchased");
                    }
                }).start();
                notifyProState(true);
                if (FragmentPlayer.visualizerHandler != null) {
                    FragmentPlayer.visualizerHandler.sendEmptyMessage(3);
                }
            } else {
                // loaded becomes true only when the SKU matches a donate entry; any other SKU ends
                // with no messages.
                boolean loaded = false;
                for (ItemEntry entry : donateItems)
                    if (purchase.getSku().equals(entry.sku)) {
                        entry.owned = true;
                        loaded = true;
                    }
                if (loaded) {
                    if (MainActivity.backgroundHandler != null) {
                        Message s = new Message();
                        s.obj = new Integer[]{14};
                        MainActivity.backgroundHandler.sendMessage(s);
                    }
                    if (MainActivity.mainHandler != null) {
                        Message s = new Message();
                        // The main handler is told the current pro state, 4 or 3, as after a
                        // query.
                        if (isProUnlocked()) {
                            s.obj = new int[]{4};
                        } else {
                            s.obj = new int[]{3};
                        }
                        MainActivity.mainHandler.sendMessage(s);
                    }
                }
            }

            // Cleared last, so a polling launchPurchase proceeds only after this purchase has been
            // applied.
            purchasing = false;
        }
    };

    boolean validatePurchase(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Needs the helper from the constructor; with a null argument there helper stays null.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            return true;
        }
    }
}
