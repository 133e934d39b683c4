// Stand-in for the ad tracker's event service, a server that cannot be had here: a small HTTP
// server on 127.0.0.1 that prints each event EventSender posts (its JSON) and answers 200.
// Point the tracker at it with -Dkakao.ad.eventUrl=<the URL start() gives>.
package com.torrono.moon.standin;

import java.io.IOException;

public final class AdEventService {
    private static String url;

    private AdEventService() {
    }

    public static synchronized String start() throws IOException {
        if (url == null) url = LocalHttp.start((path, body) -> {
            System.out.println("AdEventService " + body);
            return new Object[]{200, "{}"};
        });
        return url;
    }
}
