/*
 * Takes JSON requests from Unity, runs them on the UI thread, and keeps one pay manager chosen by
 * INIT: data "1" makes an OnestorePayManager, "3" a BillingManager, and any other value none. PAY,
 * PAY_CHECK and DELETE_RECEIPT go to that manager, as do activity results passed on by
 * GameActivity. INIT, PAY_CHECK, DELETE_RECEIPT and any such call before INIT are answered through
 * invokeUnity with a code and the request's data. Everything here reaches the app through
 * UnityPlayer.currentActivity, which must be set before any call.
 */
package com.qualelio.syc.libsyc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.qualelio.syc.libsyc.no.NotificationObject;
import com.qualelio.syc.libsyc.pay.BillingManager;
import com.qualelio.syc.libsyc.pay.OnestorePayManager;
import com.qualelio.syc.libsyc.pay.PayManager;
import com.qualelio.syc.libsyc.sdk.SDKFunc;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * The class Unity calls: callSDK takes a NotificationObject's JSON, {"function": an SDKFunc name,
 * "data": "..."}, and the answers go back to the Unity GameObject named GameAgent.
 */
public class GameAgent {
    private static final String TAG = "GameAgent";
    private static final String CHANNEL_ONESTORE = "1";
    private static final String CHANNEL_GOOGLE = "3";

    /**
     * This is null before INIT and after an INIT with another channel, and it is read only on the
     * main thread.
     */
    private static PayManager payManager;

    /** Unity's entry; the work runs on the UI thread. */
    public static void callSDK(final String json) {
        // When callSDK is called from another thread the request is posted, so callSDK returns
        // before the request runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handle(new NotificationObject(json));
            }
        });
    }

    private static void handle(NotificationObject request) {
        String function;
        String data;
        // If either key cannot be read, the request is logged and dropped with no answer to Unity.
        try {
            function = request.getString("function");
            data = request.getString("data");
        } catch (JSONException e) {
            Log.e(TAG, "bad request: " + request.encode());
            return;
        }
        Log.i(TAG, "call " + function + ": " + data);
        // A function that matches none of the branches below gets only the log line.
        if (SDKFunc.INIT.equals(function)) {
            // The old manager is destroyed even when the new channel is unknown and the field ends
            // up null.
            if (payManager != null) payManager.destroy();
            if (CHANNEL_ONESTORE.equals(data)) {
                payManager = new OnestorePayManager(getActivity());
            } else if (CHANNEL_GOOGLE.equals(data)) {
                payManager = new BillingManager(getActivity());
            } else {
                payManager = null;
            }
            // For example, data "3" answers with code SDKFunc.Success, and data "2" answers with
            // code 0.
            answer(function, payManager != null, data);
        } else if (SDKFunc.PAY.equals(function) || SDKFunc.PAY_CHECK.equals(function)
                || SDKFunc.DELETE_RECEIPT.equals(function)) {
            if (payManager == null) {
                Log.e(TAG, function + " before INIT");
                answer(function, false, data);
            } else if (SDKFunc.PAY.equals(function)) {
                // PAY sends no answer here.
                payManager.buy(data);
            } else if (SDKFunc.PAY_CHECK.equals(function)) {
                payManager.refresh();
                // PAY_CHECK answers success once refresh returns, whatever refresh found.
                answer(function, true, data);
            } else {
                payManager.deleteKey(data);
                answer(function, true, data);
            }
        }
    }

    /** An activity result from GameActivity, routed by request code to the current pay manager. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before INIT, and other request codes, are ignored.
        if (payManager == null) return;
        if (requestCode == SDKFunc.ONESTORE_PURCHASE_REQUEST_CODE) {
            payManager.handlePurchaseData(data);
        } else if (requestCode == SDKFunc.ONESTORE_LOGIN_REQUEST_CODE) {
            payManager.handleLoginData(data);
        }
    }

    private static void answer(String function, boolean success, String data) {
        NotificationObject noj = new NotificationObject();
        try {
            noj.setString("function", function);
            noj.setInt("code", success ? SDKFunc.Success : 0);
            noj.setString("data", data);
        } catch (JSONException e) {
            // If a setter throws, the partly filled object is still sent.
            e.printStackTrace();
        }
        invokeUnity(noj);
    }

    public static Context getContext() {
        return getActivity().getApplicationContext();
    }

    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void invokeUnity(NotificationObject noj) {
        UnityPlayer.UnitySendMessage("GameAgent", "OnNotification", noj.encode());
    }

    public static void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }
}
