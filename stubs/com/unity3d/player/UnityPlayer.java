// Stand-in for Unity's player (the host engine): the activity Unity runs in, and the message
// channel back to Unity's GameObjects, which here prints each message.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
