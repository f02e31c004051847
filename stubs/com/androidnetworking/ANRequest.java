/*
 * Stand-in for the HTTP client library's request (see AndroidNetworking): real HTTP through
 * HttpURLConnection on a background thread, the result handed to the listener on the main thread.
 */
package com.androidnetworking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;

    ANRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ANRequest addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    /** Sets the POST body to the object as is. */
    public ANRequest addJSONObjectBody(JSONObject body) {
        this.body = body.toString();
        return this;
    }

    /** Sets the POST body to the object's Gson JSON. */
    public ANRequest addApplicationJsonBody(Object body) {
        this.body = new Gson().toJson(body);
        return this;
    }

    /** The stand-in keeps no cache: every answer comes from the network. */
    public ANRequest getResponseOnlyFromNetwork() {
        return this;
    }

    /** Finishes building. */
    public ANRequest build() {
        // In the real library, get and post return a separate request builder, and its build gives
        // the ANRequest that runs the call. In this stub, one object is both the builder and the
        // request, and build returns that same object.
        return this;
    }

    public void getAsString(final StringRequestListener listener) {
        send(new Handling() {
            public void success(byte[] data) {
                listener.onResponse(new String(data, StandardCharsets.UTF_8));
            }
            public void failure(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        send(new Handling() {
            public void success(byte[] data) throws Exception {
                listener.onResponse(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            }
            public void failure(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsBitmap(final BitmapRequestListener listener) {
        send(new Handling() {
            public void success(byte[] data) throws Exception {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    throw new ANError("not an image: " + url);
                }
                listener.onResponse(bitmap);
            }
            public void failure(ANError error) {
                listener.onError(error);
            }
        });
    }

    private interface Handling {
        void success(byte[] data) throws Exception;
        void failure(ANError error);
    }

    private void send(final Handling handling) {
        EXECUTOR.execute(() -> {
            byte[] data = null;
            ANError error = null;
            try {
                data = fetch();
            } catch (Exception e) {
                error = e instanceof ANError ? (ANError) e : new ANError(e.getMessage());
            }
            final byte[] result = data;
            final ANError failure = error;
            MAIN.post(() -> {
                if (failure != null) {
                    handling.failure(failure);
                    return;
                }
                try {
                    handling.success(result);
                } catch (RuntimeException e) {
                    // thrown by the app's own listener: as with the real client, the app's crash
                    throw e;
                } catch (Exception e) {
                    handling.failure(e instanceof ANError ? (ANError) e : new ANError(e.getMessage()));
                }
            });
        });
    }

    private byte[] fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                // The real library's ANError also carries the HTTP status and the error body, read
                // through getErrorCode and getErrorBody. This stub's ANError keeps only the
                // message text, so a listener can learn the status only from that text.
                throw new ANError("HTTP " + status + " from " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
