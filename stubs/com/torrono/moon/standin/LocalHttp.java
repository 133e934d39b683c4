// Shared by the local server stand-ins in this folder: an HTTP server on 127.0.0.1 that hands each
// request's path and body to a stand-in and sends back its answer.
package com.torrono.moon.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class LocalHttp {
    interface Handler {
        /** Returns the status and the body to answer, as {status, body}. */
        Object[] answer(String path, String body) throws Exception;
    }

    private LocalHttp() {
    }

    /** Starts a server on a free port of 127.0.0.1 and returns its base URL. */
    static String start(Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Object[] answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = handler.answer(exchange.getRequestURI().getPath(), body);
            } catch (Exception e) {
                answer = new Object[]{500, String.valueOf(e)};
            }
            byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Reads a form body (a=1&b=2) into its fields, in their order. */
    static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
