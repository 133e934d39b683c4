// Stand-in for the Adjust SDK, an ad attribution service reached only by reflection
// (AdjustHelper): it prints the app it starts for, each session resume and pause, and each event.
package com.adjust.sdk;

public class Adjust {
    public static void onCreate(AdjustConfig config) {
        System.out.println("Adjust start " + config);
    }

    public static void onResume() {
        System.out.println("Adjust session resumed");
    }

    public static void onPause() {
        System.out.println("Adjust session paused");
    }

    public static void trackEvent(AdjustEvent event) {
        System.out.println("Adjust event " + event);
    }
}
