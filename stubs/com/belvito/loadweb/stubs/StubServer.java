/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement that keeps
 * registered users and the tokens it issued in memory. It answers the three calls that WebManager
 * makes (POST, form fields) with JSON {"status": "true"|"false", "token": "..."}.
 * Run alone: java com.belvito.loadweb.stubs.StubServer [port] (default: ConfigConstants.SERVER_URL's port).
 */
package com.belvito.loadweb.stubs;

import com.belvito.loadweb.utils.ConfigConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/registerUsers", exchange -> answer(exchange, registerUsers(form(exchange))));
        server.createContext("/checkUsers", exchange -> answer(exchange, checkUsers(form(exchange))));
        server.createContext("/checkTokens", exchange -> answer(exchange, checkTokens(form(exchange))));
        server.start();
    }

    /** The base address that ConfigConstants.SERVER_URL takes to reach this server. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String registerUsers(Map<String, String> form) {
        String user = form.get("user"), password = form.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty()
                || !password.equals(form.get("confirmPassword"))
                || passwords.putIfAbsent(user, password) != null) {
            return json("false", "");
        }
        return json("true", issueToken());
    }

    private String checkUsers(Map<String, String> form) {
        String password = passwords.get(String.valueOf(form.get("user")));
        if (password == null || !password.equals(form.get("password"))) {
            return json("false", "");
        }
        return json("true", issueToken());
    }

    private String checkTokens(Map<String, String> form) {
        return json(String.valueOf(tokens.contains(String.valueOf(form.get("token")))), "");
    }

    private String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String json(String status, String token) {
        return "{\"status\":\"" + status + "\",\"token\":\"" + token + "\"}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(ConfigConstants.SERVER_URL).getPort();
        System.out.println("Stub server listening on " + new StubServer(port).url());
    }
}
