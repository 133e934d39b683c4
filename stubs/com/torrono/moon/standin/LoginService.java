// Stand-in for the game's login service, a server that cannot be had here: a small HTTP server on
// 127.0.0.1 that answers CallLoginAPI's form POSTs to <endpoint>/<swAppKey>/<api> and keeps the
// users it made in memory. Point the SDK at it with -Dswsdk.loginApiEndpoint=<the URL start() gives>.
package com.torrono.moon.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginService {
    private static final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> usersByCode = new ConcurrentHashMap<>();
    private static String url;

    private LoginService() {
    }

    public static synchronized String start() throws IOException {
        if (url == null) url = LocalHttp.start(LoginService::answer);
        return url;
    }

    private static Object[] answer(String path, String body) throws JSONException {
        Map<String, String> form = LocalHttp.form(body);
        String api = path.substring(path.lastIndexOf('/') + 1);
        JSONObject user;
        JSONObject reply;
        switch (api) {
            case "init":
                // a known user's token keeps that user's session; any other starts a new one
                user = usersByToken.get(String.valueOf(form.get("token")));
                reply = new JSONObject()
                        .put("trackid", user != null ? user.getString("trackid") : newId())
                        .put("token", user != null ? user.getString("token") : newId());
                break;
            case "newuser":
                user = new JSONObject()
                        .put("userid", newId())
                        .put("code", newId().substring(0, 8).toUpperCase())
                        .put("token", newId())
                        .put("trackid", newId());
                usersByToken.put(user.getString("token"), user);
                usersByCode.put(user.getString("code"), user);
                reply = user;
                break;
            case "getuser":
                user = usersByToken.get(String.valueOf(form.get("token")));
                reply = user != null ? user : error(101, "no user has this token");
                break;
            case "restoreuser":
                user = usersByCode.get(String.valueOf(form.get("code")));
                reply = user != null ? user : error(102, "no user has this restore code");
                break;
            default:
                reply = error(100, "unknown api " + api);
        }
        System.out.println("LoginService " + path + " " + form + " -> " + reply);
        return new Object[]{200, reply};
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
