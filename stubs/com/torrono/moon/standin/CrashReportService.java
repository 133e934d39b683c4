// Stand-in for the ad tracker's crash report service, a server that cannot be had here: a small
// HTTP server on 127.0.0.1 that prints each report CrashReporter posts (its form fields, as JSON) and
// answers 200. Point the reporter at it with -Dkakao.ad.crashReportUrl=<the URL start() gives>.
package com.torrono.moon.standin;

import java.io.IOException;

import org.json.JSONObject;

public final class CrashReportService {
    private static String url;

    private CrashReportService() {
    }

    public static synchronized String start() throws IOException {
        if (url == null) url = LocalHttp.start((path, body) -> {
            System.out.println("CrashReportService " + new JSONObject(LocalHttp.form(body)));
            return new Object[]{200, ""};
        });
        return url;
    }
}
