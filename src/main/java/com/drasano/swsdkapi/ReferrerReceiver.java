/*
 * Receives a broadcast carrying a "referrer" extra, keeps that text in a static field and then
 * forwards the same intent to every receiver class named in this receiver's manifest meta-data.
 * Each meta-data value is treated as a class name, created through its no-argument constructor and
 * given the intent. A failure for one entry is logged and the loop goes on to the next.
 */
package com.drasano.swsdkapi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * Overwritten on each broadcast; it becomes null when the extras lack a "referrer" string.
     */
    private static String referrer = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            referrer = extras.getString("referrer");
        }
        Log.d("SWReferrerReceiver", "Received a new referrer: " + referrer);

        ActivityInfo receiverInfo = null;
        try {
            // Looks itself up by this fixed class name to read the meta-data entries declared on
            // it in the manifest.
            ComponentName receiver = new ComponentName(context, "com.drasano.swsdkapi.ReferrerReceiver");
            PackageManager pm = context.getPackageManager();
            receiverInfo = pm.getReceiverInfo(receiver, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (receiverInfo != null) {

            Bundle bundle = receiverInfo.metaData;

            if (bundle != null) {
                String receiver = null;
                Set<String> keys = bundle.keySet();
                if (keys != null) {
                    for (String key : keys) {
                        // A non-string meta-data value yields null, so Class.forName throws and
                        // the catch skips that entry.
                        receiver = bundle.getString(key);
                        try {
                            BroadcastReceiver handler = (BroadcastReceiver) Class.forName(receiver).newInstance();
                            handler.onReceive(context, intent);
                            Log.i("SWReferrerReceiver", "Pass referrer to: " + receiver);
                        } catch (Exception e) {
                            Log.w("SWReferrerReceiver", "Referrer error: " + receiver);
                        }
                    }
                }
            }
        }
    }
}
