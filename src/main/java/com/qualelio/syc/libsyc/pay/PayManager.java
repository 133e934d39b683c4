/*
 * Base class for store-specific payment managers. buy parses a JSON request, stores it with
 * CustomState and hands the product id to the subclass's buyProduct. Every outcome goes to Unity
 * as a PAY message through CallUnity; successes are also saved in shared preferences under
 * LASTPRODUCTS keyed by order id and sent to AdBrix and Kakao ad tracking. refresh replays the
 * saved results and deleteKey removes one, while mBuying is set by subclasses and cleared after
 * every report.
 */
package com.qualelio.syc.libsyc.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.igaworks.v2.abxExtensionApi.AbxCommon;
import com.igaworks.v2.core.AdBrixRm;
import com.kakao.ad.common.json.Purchase;
import com.kakao.ad.tracker.KakaoAdTracker;
import com.qualelio.syc.libsyc.GameAgent;
import com.qualelio.syc.libsyc.no.NotificationObject;
import com.qualelio.syc.libsyc.sdk.SDKFunc;
import com.qualelio.syc.libsyc.utils.CustomState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayManager {
    /**
     * True while a purchase is in progress; tryReset clears it at the end of every CallUnity.
     */
    public boolean mBuying = false;
    protected String TAG = "KoreaActivity";
    protected Activity mActivity;

    public PayManager(Activity activity)
    {
        mActivity = activity;

    }
    public void refresh()
    {
        payCheck();
    }
    /**
     * Expects JSON with a productID field; the raw request is stored under that id so payEvent can
     * later read the product's name and price. A parse failure reports an empty-message failure.
     */
    public void buy(String data)
    {

        Log.i(TAG,"buy json:" +data);
        final NotificationObject noj = new NotificationObject(data);
        try {
            String productId = noj.getString("productID");
            CustomState.RecordProduct(productId, data);
            buyProduct(productId);
        } catch (JSONException e) {
            e.printStackTrace();
            CallUnity(false,"");
        }
    }

    public abstract void buyProduct(String productId);
    public abstract void destroy();

    public void handleLoginData(Intent data)
    {

    }
    public void handlePurchaseData(Intent data)
    {

    }

    /**
     * code is SDKFunc.Success or 0. A failure with a non-empty message also shows a toast. On
     * success, data must be JSON with orderID and productID, because record and payEvent parse it.
     * tryReset runs even after a JSONException.
     */
    protected void CallUnity(boolean state,String data)
    {
        NotificationObject noj = new NotificationObject();
        try {
			noj.setString("function", "PAY");
			noj.setInt("code", state?SDKFunc.Success:0);
			noj.setString("data", data);
            GameAgent.invokeUnity(noj);
			if(!state)
			{
				if(!data.equals(""))
                    GameAgent.showToast(data);
			}
            else
            {
                Log.i(TAG,"purchase ad:" + data);
                record(noj);
                payEvent(new NotificationObject(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        tryReset();

    }
    // Stores successful purchase results in shared preferences, keyed by order id
    private void record(NotificationObject json)
    {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        String last = preferences.getString("LASTPRODUCTS","");
        try {
            String buydata = json.getString("data");

            String orderid = new NotificationObject(buydata).getString("orderID");
            if(orderid == null || orderid.equals(""))
                return;
            Log.i(TAG,"record orderid:" + orderid);
            HashMap<String,String> maps = new HashMap<String,String>();
            if(last == null || last.equals(""))
            {
                maps.put(orderid,json.encode());
            }
            else
            {
                JSONObject nla = new JSONObject(last);
                JsonToMap(nla,maps);
                maps.put(orderid,json.encode());
            }
            JSONObject ma = new JSONObject(maps);
            preferences.edit().putString("LASTPRODUCTS",ma.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // Resends every stored purchase result to Unity
    private void payCheck()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        String last = preferences.getString("LASTPRODUCTS","");

        if(last == null || last.equals(""))
            return;
        try {
            JSONObject ma = new JSONObject(last);
            HashMap<String,String> maps = new HashMap<String,String>();
            JsonToMap(ma,maps);
            Log.i(TAG,ma.toString());
            for(String ids:maps.keySet())
            {
                Log.i(TAG,"check:" +maps.get(ids));
                GameAgent.invokeUnity(new NotificationObject(maps.get(ids)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up the product stored by buy. AdBrix gets one item of quantity 1 and two zero amounts.
     * Kakao gets a one-item list, so the totals equal that item: a price of 1100 gives total_price
     * 1100.0 and total_quantity 1.
     */
    private void payEvent(NotificationObject noj)
    {
        Product product = null;
        try {
            product =CustomState.ParseProduct(noj.getString("productID"));
            if(product == null)
                return;
            double price = product.price;
            Log.i(TAG,"payevent:" + price);
            AdBrixRm.CommerceProductModel p = new AdBrixRm.CommerceProductModel()
                    .setProductID(product.productID)
                    .setProductName(product.productName)
                    .setPrice(price)
                    .setQuantity(1);
            ArrayList<AdBrixRm.CommerceProductModel> list = new ArrayList<>();
            list.add(p);
            AbxCommon.purchase(noj.getString("orderID"), list, 0.0, 0.0, AdBrixRm.CommercePaymentMethod.MobilePayment);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
        }

        com.kakao.ad.common.json.Product p = new com.kakao.ad.common.json.Product();
        p.name = product.productName;
        p.quantity = 1;
        p.price=product.price;
        List<com.kakao.ad.common.json.Product> products = Arrays.asList(
                p
        );
        int total_quantity = 0;
        double total_price = 0.0;
        for (com.kakao.ad.common.json.Product prd : products) {
            total_quantity += prd.quantity;
            total_price += prd.price;
        }

        Purchase purchase = new Purchase();
        purchase.tag = "inapp_purchase";
        purchase.products = products;
        // Currency for the Korea locale, KRW.
        purchase.currency = Currency.getInstance(Locale.KOREA);
        purchase.total_quantity = total_quantity;
        purchase.total_price = total_price;
		KakaoAdTracker.getInstance().sendEvent(purchase);

    }
    /**
     * Sends a RECOVER_PAY success message with data; unlike CallUnity it does not store, track or
     * reset anything.
     */
    protected void Recover(String data)
    {
        NotificationObject noj = new NotificationObject();
        try {
            noj.setString("function", "RECOVER_PAY");
            noj.setInt("code", SDKFunc.Success);
            noj.setString("data", data);
            GameAgent.invokeUnity(noj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies each key's value as a string; getString turns non-string values into text, and any
     * key that fails is skipped.
     */
    private static void JsonToMap(JSONObject obj,HashMap<String,String> ma)
    {
        Iterator<String> it = obj.keys();
        while(it.hasNext())
        {
            String key = it.next();
            try {
                ma.put(key,obj.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void tryReset()
    {
        if(mBuying)
            mBuying = false;
    }
    /**
     * Removes one order id and rewrites the map; an unknown id rewrites it unchanged, and an empty
     * store returns early.
     */
    public void deleteKey(String orderid)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        String last = preferences.getString("LASTPRODUCTS","");
        if(last == null || last.equals(""))
            return;

        try {
            JSONObject ma = new JSONObject(last);
            HashMap<String,String> maps = new HashMap<String,String>();
            JsonToMap(ma,maps);
            if(maps.containsKey(orderid))
                maps.remove(orderid);

            JSONObject na = new JSONObject(maps);
            preferences.edit().putString("LASTPRODUCTS",na.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
