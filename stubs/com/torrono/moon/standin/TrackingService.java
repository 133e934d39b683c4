// Stand-in for the game's tracking REST service, a server that cannot be had here: a small HTTP
// server on 127.0.0.1 that prints each event CallRestAPI posts, with its fields. Point the SDK at
// it with -Dswsdk.restApiEndpoint=<the URL start() gives>.
package com.torrono.moon.standin;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackingService {
    private static String url;

    private TrackingService() {
    }

    public static synchronized String start() throws IOException {
        if (url == null) url = LocalHttp.start(TrackingService::answer);
        return url;
    }

    private static Object[] answer(String path, String body) throws JSONException {
        Map<String, String> form = LocalHttp.form(body);
        System.out.println("TrackingService " + form.get("event") + " " + form);
        JSONObject reply = form.containsKey("event") && form.containsKey("appid")
                ? new JSONObject().put("error", 0).put("message", "logged")
                : new JSONObject().put("error", 1).put("message", "event and appid are required");
        return new Object[]{200, reply};
    }
}
