/*
 * Keeps small pieces of state in the app's default SharedPreferences so they survive restarts: a
 * first-open flag, a phone-collected flag, the last login channel and per-product JSON. Each
 * getter and its recorder share one key, and a getter returns a fixed default until the recorder
 * has run. Every call needs GameAgent.getContext() to return a usable context. Writes use
 * commit(), which blocks until the value is stored.
 */
package com.qualelio.syc.libsyc.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualelio.syc.libsyc.GameAgent;
import com.qualelio.syc.libsyc.no.NotificationObject;
import com.qualelio.syc.libsyc.pay.Product;

import org.json.JSONException;

public class CustomState {
    // Save the state of first open
    public static boolean IsFirstOpen() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        // Defaults to true, so this reads true until RecordFirstOpen has run once.
        return pref.getBoolean("FIRST_LOGIN", true);
    }

    public static void RecordFirstOpen() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        // commit() is synchronous, so an IsFirstOpen call right after this returns false.
        pref.edit().putBoolean("FIRST_LOGIN", false).commit();
    }

    // Save the state of user has be collected the phone number
    public static boolean HasCollectNumber() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        // Defaults to false until RecordCollectNumber stores true.
        return pref.getBoolean("COLLECT_TELEPHONE", false);
    }

    public static void RecordCollectNumber() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        pref.edit().putBoolean("COLLECT_TELEPHONE", true).commit();
    }

    // Save the last time login channel
    public static String GetLastLoginChannel() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        // Returns an empty string when no channel has been recorded yet.
        return pref.getString("LOGIN_CHANNEL", "");
    }

    public static void RecordLastLoginChannel(String channel) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        pref.edit().putString("LOGIN_CHANNEL", channel).commit();
    }

    public static void RecordProduct(String productID, String json) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        // The key is the prefix plus the id; for example, "gem100" is stored under
        // "PRODUCTgem100". A later call with the same id overwrites it.
        pref.edit().putString("PRODUCT" + productID, json).commit();
    }

    public static Product ParseProduct(String productID) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GameAgent.getContext());
        String json = pref.getString("PRODUCT" + productID, "");
        // A product that was never recorded gives null.
        if (json == null || json.equals(""))
            return null;

        Product product = new Product();
        NotificationObject no = new NotificationObject(json);
        try {
            product.productID = productID;
            // Price is stored as a string and parsed here; for example, "1.99" becomes 1.99.
            product.price = Double.valueOf(no.getString("price"));
            product.productName = no.getString("productName");
            return product;
        } catch (JSONException e) {
            // A failed field lookup ends at the null return below.
            e.printStackTrace();
        }

        return null;
    }
}
