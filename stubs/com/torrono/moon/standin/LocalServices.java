// Starts every local server stand-in in this folder and points the code's settings at them.
package com.torrono.moon.standin;

import java.io.IOException;

public final class LocalServices {
    private LocalServices() {
    }

    public static void start() throws IOException {
        System.setProperty("swsdk.loginApiEndpoint", LoginService.start());
        System.setProperty("swsdk.restApiEndpoint", TrackingService.start());
        System.setProperty("kakao.ad.eventUrl", AdEventService.start());
        System.setProperty("kakao.ad.crashReportUrl", CrashReportService.start());
    }
}
