/*
 * Android Service that keeps shopping cart channels, each keyed by a store key, and relays cart
 * operations to them. startService both binds and starts the service. Its connection callback
 * stores the bound instance in a static field, which getService() returns and which stays null
 * until binding completes. Most cart methods take a MIAShopCartChannel and call into it with that
 * channel's current cart. When the channel is null they call the supplied callback with null data
 * and false instead. Channels come from a lazily created MIAShopChannelFactory, and listeners for
 * item-count changes are kept in a list that rejects the same object twice.
 */
package com.zentetix.miacore.mcommerce;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAShopCartService extends Service {

    /**
     * Shared instance, set only by onServiceConnected and cleared by onServiceDisconnected, so
     * callers must expect null before binding finishes or after the connection drops.
     */
    private static MIAShopCartService shopCartManager;

    /**
     * Kept so that stopService can unbind with the same connection object that startService bound.
     */
    private static ServiceConnection shopCartConnection;

    public static final boolean IS_DEBUG_MODE = true;

    /**
     * The instanceof check in the connection callbacks recognises this binder type and takes the
     * enclosing service from it; a local Binder like this reaches the client as the same object
     * only within one process.
     */
    private class MIAShopCartManagerBinder extends Binder {
        public MIAShopCartService getService() {
            return MIAShopCartService.this;
        }
    }

    /**
     * Binding is asynchronous, so getService() may still return null right after this returns; any
     * exception is printed and swallowed.
     */
    public static void startService(Context context) {
        try {
            Intent uiServiceIntent = new Intent(context, MIAShopCartService.class);
            context.bindService(uiServiceIntent, shopCartConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName arg0, IBinder binder) {
                    if (binder instanceof MIAShopCartManagerBinder)
                        shopCartManager = ((MIAShopCartManagerBinder) binder).getService();

                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    shopCartManager = null;
                }
            }, Service.BIND_AUTO_CREATE | Service.BIND_ADJUST_WITH_ACTIVITY);
            // Starting the service as well as binding it lets it keep running as a started service
            // until stopService is called.
            context.startService(uiServiceIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service first, then unbinds the stored connection; if startService never ran, a
     * new, never-bound connection object is passed instead, and any exception is printed and
     * swallowed.
     */
    public static void stopService(Context context) {
        try {
            context.stopService(new Intent(context, MIAShopCartService.class));
            context.unbindService(shopCartConnection != null ? shopCartConnection : new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof MIAShopCartManagerBinder)
                        shopCartManager = ((MIAShopCartManagerBinder) binder).getService();

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    shopCartManager = null;

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static MIAShopCartService getService() {
        return shopCartManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, and all of them return this same service instance.
        return new MIAShopCartManagerBinder();
    }

    /**
     * Created on first use by any of the three listener methods below.
     */
    private ArrayList<OnCartUpdated> onCartUpdateds;

    /**
     * Duplicates are detected by reference (==), not equals, so two equal but distinct listener
     * objects are both kept.
     */
    public void addOnCartUpdatedListener(OnCartUpdated cartUpdated) {
        if (onCartUpdateds == null) {
            onCartUpdateds = new ArrayList<>();
            onCartUpdateds.add(cartUpdated);
        } else {
            for (OnCartUpdated oc : onCartUpdateds) {
                if (oc == cartUpdated)
                    return;
            }
            onCartUpdateds.add(cartUpdated);
        }
    }

    /**
     * Returns right after removing the first match, so the loop never continues over the list it
     * just changed.
     */
    public void removeOnCartUpdatedListener(OnCartUpdated cartUpdated) {
        if (onCartUpdateds == null)
            onCartUpdateds = new ArrayList<>();
        else {
            for (OnCartUpdated oc : onCartUpdateds) {
                if (oc == cartUpdated) {
                    onCartUpdateds.remove(oc);
                    return;
                }
            }
        }
    }

    /**
     * Notifies each non-null listener in the order added; if no listener was ever added, it only
     * creates the empty list and notifies nobody.
     */
    public void callOnCartUpdatedListeners(int itemsCount) {
        if (onCartUpdateds == null)
            onCartUpdateds = new ArrayList<>();
        else {
            for (OnCartUpdated oc : onCartUpdateds) {
                if (oc != null)
                    oc.onCartItemsCountChanged(itemsCount);
            }
        }
    }

    private MIAShopChannelFactory miaShopChannelFactory;

    /**
     * One factory per service instance, shared by every channel lookup, creation and removal
     * below.
     */
    public MIAShopChannelFactory getMIAShopChannelFactory() {
        if (miaShopChannelFactory == null)
            miaShopChannelFactory = new MIAShopChannelFactory();
        return miaShopChannelFactory;
    }

    /**
     * Needs both a channel and an existing cart; otherwise the callback gets (null, null, false).
     */
    public void linkUserWithToken(String userToken, MIAShopCartChannel cartChannel, ShopAPICallEndBlock shopAPICallEndBlock) {
        if (cartChannel != null && cartChannel.getCart() != null) {
            cartChannel.linkCart(cartChannel.getCart(), userToken, shopAPICallEndBlock);
        } else {
            if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(null, null, false);
        }
    }

    public void checkoutCartOfChannel(MIAShopCartChannel cartChannel, final ShopAPICallEndBlock shopAPICallEndBlock) {
        if (cartChannel != null) {
            // The wrapper forwards the channel's result unchanged; the cart passed in may be null
            // if none has been loaded.
            cartChannel.checkoutCart(cartChannel.getCart(), new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object responseObj, JSONObject responseObject, boolean success) {
                    if (shopAPICallEndBlock != null)
                        shopAPICallEndBlock.onCallback(responseObj, responseObject, success);
                }
            });

        } else {
            if (shopAPICallEndBlock != null) shopAPICallEndBlock.onCallback(null, null, false);
        }
    }

    /**
     * Create new cart channel for specified store key.
     */
    public MIAShopCartChannel createNewChannelWithId(String storeKey) {
        MIAShopChannelFactory shopChannelFactory = getMIAShopChannelFactory();
        // The returned channel is whatever the factory holds for the key after registering it,
        // found by the same lookup as getChannelWithId.
        shopChannelFactory.registerNewChannelWithKey(storeKey);
        return getChannelWithId(storeKey);
    }

    public MIAShopCartChannel getChannelWithId(String storeKey) {
        return getMIAShopChannelFactory().cartChannelFromKey(storeKey);
    }

    public boolean removeChannelWithId(String storeKey) {
        // The looked-up channel, which may be null for an unknown key, goes straight to the
        // factory's remove, and its result is returned.
        return getMIAShopChannelFactory().remove(getMIAShopChannelFactory().cartChannelFromKey(storeKey));
    }

    /**
     * Adds a product with a quantity to the channel's current cart; the result arrives through
     * shopDataBlock.
     */
    public void addItem(JSONObject productItem, MIAShopCartChannel cartChannel, int quantity, final ShopDataBlock shopDataBlock) {
        if (cartChannel != null) {
            cartChannel.addItem(productItem, quantity, cartChannel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) shopDataBlock.onCallback(null, false, null, null);
        }
    }

    /**
     * Same as the other addItem but also passes a variations object, for example chosen options of
     * the product.
     */
    public void addItem(JSONObject productItem, MIAShopCartChannel cartChannel, JSONObject variations, int quantity, final ShopDataBlock shopDataBlock) {
        if (cartChannel != null) {
            cartChannel.addItem(productItem, quantity, variations, cartChannel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) shopDataBlock.onCallback(null, false, null, null);
        }
    }

    public void removeItemWithId(String itemKey, MIAShopCartChannel cartChannel, final ShopDataBlock shopDataBlock) {
        if (cartChannel != null) {
            cartChannel.removeItemFromId(itemKey, cartChannel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) shopDataBlock.onCallback(null, false, null, null);
        }
    }

    public void updateItemWithId(String itemKey, int quantity, MIAShopCartChannel cartChannel, final ShopDataBlock shopDataBlock) {
        if (cartChannel != null) {
            cartChannel.updateItemWithId(itemKey, quantity, cartChannel.getCart(), shopDataBlock);
        } else {
            if (shopDataBlock != null) shopDataBlock.onCallback(null, false, null, null);
        }
    }

    /**
     * Does the same call as loadCartForChannel: the given JSON is handed to the channel's
     * loadCart.
     */
    public void createNewCartForChannel(MIAShopCartChannel cartChannel, JSONObject cartObject, ShopCartBlock shopCartBlock) {
        if (cartChannel != null) {
            cartChannel.loadCart(shopCartBlock, cartObject);
        } else {
            if (shopCartBlock != null) shopCartBlock.onCallback(null, null, false);
        }
    }

    public void loadCartForChannel(MIAShopCartChannel cartChannel, JSONObject json, ShopCartBlock shopCartBlock) {
        if (cartChannel != null) {
            cartChannel.loadCart(shopCartBlock, json);
        } else {
            if (shopCartBlock != null) shopCartBlock.onCallback(null, null, false);
        }
    }

    /**
     * cartChannel must not be null here, since it is used without the check the other methods
     * make.
     */
    public void updateCartForChannel(MIAShopCartChannel cartChannel, final ShopCartBlock shopCartBlock) {
        cartChannel.updateCart(cartChannel.getCart(), shopCartBlock);
    }


    public void emptyCartForChannel(MIAShopCartChannel cartChannel, final ShopDataBlock shopDataBlock) {
        if (cartChannel != null) {
            // On completion the callback receives the success flag, null in the third argument,
            // and the channel's cart as it stands when the callback runs.
            cartChannel.cancelCart(cartChannel.getCart(), new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object responseObj, JSONObject userObj, boolean success) {
                    if (shopDataBlock != null)
                        shopDataBlock.onCallback(responseObj, success, null, cartChannel.getCart());
                }
            });

        } else {
            if (shopDataBlock != null) shopDataBlock.onCallback(null, false, null, null);
        }
    }

    /**
     * True only when a channel exists for the id and that channel currently has a cart.
     */
    public boolean existCartForChannel(String channelId) {
        MIAShopCart cart = requestCartFromChannel(channelId);
        return (cart != null);
    }

    /**
     * Returns null when the channel or its cart is missing; otherwise the cart decides what a
     * given index returns.
     */
    public MIAShopItem readItemAtIndex(int itemIndex, String channelId) {
        MIAShopChannelFactory shopChannelFactory = getMIAShopChannelFactory();
        MIAShopCartChannel channel = shopChannelFactory.cartChannelFromKey(channelId);
        if (channel != null && channel.getCart() != null)
            return channel.getCart().readItemAtIndex(itemIndex);
        return null;
    }

    public MIAShopCart requestCartFromChannel(String channelName) {
        MIAShopChannelFactory shopChannelFactory = getMIAShopChannelFactory();
        MIAShopCartChannel channel = shopChannelFactory.cartChannelFromKey(channelName);
        if (channel != null && channel.getCart() != null)
            return channel.getCart();
        return null;
    }

    /**
     * A product counts as purchasable only when it is marked buyable and also has a price in the
     * current currency.
     */
    public boolean itemIsPurchasable(JSONObject product) {
        return (isBuyable(product) && currencyCheck(product));
    }

    private boolean isBuyable(JSONObject product) {
        // A null product or a missing "settings" object leaves settings null, which makes the
        // result false.
        JSONObject settings = (product != null) ? product.optJSONObject("settings") : null;
        // is_buyable is read as a string and parsed as a float, so "1" or "0.5" count as buyable
        // and "0" does not. A value that is not numeric counts as not buyable.
        try {
            return (settings != null && settings.has("is_buyable") && Float.parseFloat(settings.optString("is_buyable")) > 0.0f);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean currencyCheck(JSONObject product) {
        // the product must have a price in the current currency code
        String currencyCode = Utils.getCurrencyCode(getService());
        JSONObject prices = (product != null) ? product.optJSONObject("prices") : null;
        if (prices == null)
            return false;

        // Only the keys of "prices" are compared, case-insensitively, so with currency code "EUR"
        // a key "eur" matches whatever its price value is.
        for (Iterator<String> iter = prices.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (key.equalsIgnoreCase(currencyCode))
                return true;
        }
        return false;
    }
}
