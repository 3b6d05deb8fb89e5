/*
 * Sends the login, registration and token-check requests as URL-encoded form posts and turns each
 * JSON answer into a GenericResponse. The three public calls only name the endpoint and list field
 * pairs. post builds the body with Uri.Builder, opens a connection to SERVER_URL plus the endpoint
 * name, writes the body, checks the status and reads the reply through read. Every call blocks
 * until the answer arrives or a ten-second timeout expires.
 */
package com.belvito.loadweb.webConnect;

import android.content.Context;
import android.net.Uri;

import com.belvito.loadweb.entity.GenericResponse;
import com.belvito.loadweb.utils.ConfigConstants;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The server calls. Each one POSTs form fields to ConfigConstants.SERVER_URL plus the call's name
 * and reads the JSON answer. Throws when the server cannot be reached or its answer read.
 */
public class WebManager {

    public static GenericResponse checkUsers(Context ctx, String accessToken, String user, String password) throws Exception {
        return post("checkUsers", "accessToken", accessToken, "user", user, "password", password);
    }

    public static GenericResponse registerUsers(Context ctx, String user, String password, String confirmPassword) throws Exception {
        return post("registerUsers", "user", user, "password", password, "confirmPassword", confirmPassword);
    }

    public static GenericResponse checkTokens(Context ctx, String accessToken, String token) throws Exception {
        return post("checkTokens", "accessToken", accessToken, "token", token);
    }

    /** fields: name, value, name, value... */
    private static GenericResponse post(String call, String... fields) throws Exception {
        Uri.Builder form = new Uri.Builder();
        // Fields must come in pairs: a name at each even index and its value right after it.
        for (int i = 0; i < fields.length; i += 2) {
            form.appendQueryParameter(fields[i], fields[i + 1]);
        }
        // SERVER_URL is read on every call, so a change made by a test applies to the next
        // request. The base must end with a slash because the call name is appended directly.
        HttpURLConnection connection = (HttpURLConnection) new URL(ConfigConstants.SERVER_URL + call).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is the percent-encoded pairs, for example
                // user=ana%40example.com&password=abc123.
                out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            }
            // Any status other than 200 becomes an IOException, so a refused login is reported
            // only through the status field.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + call);
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            return new GenericResponse(json.optString("status", null), json.optString("token", null));
        } finally {
            // This runs even when the write, the status check or the JSON parsing throws.
            connection.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks and decodes it as UTF-8. The
     * try-with-resources closes the stream that was passed in.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
