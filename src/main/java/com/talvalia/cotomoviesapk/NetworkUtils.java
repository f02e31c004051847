/*
 * Keeps one process-wide JSON object of app data, and every URL, header value, key, IV and salt is
 * read from it on demand. Values therefore change as soon as use() swaps in new data, whether that
 * comes from saved preferences through prepareUrlsAndKeys or from a freshly saved answer.
 * Encrypted answers are decoded with decrypt, getKey and getIv. loadSubtitles instead fetches a
 * plain JSON array and hands its entries to the callback one by one.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Network state, request headers, the server's keys and the decryption of its answers.
 */
public class NetworkUtils {

    public interface ReadyCallback {
        void onReady();
    }

    public interface SubtitleCallback {
        void onSubtitle(Subscene subscene);
    }

    /**
     * Starts as an empty object, so value() returns "" for every name until use() runs. use() must
     * never receive null, or every later read throws NullPointerException.
     */
    private static JSONObject appData = new JSONObject();

    /**
     * Makes the URLs and keys of the given app data current.
     */
    static void use(JSONObject data) {
        appData = data;
    }

    static String value(String name) {
        // optString returns "" for a missing name, so a missing URL or key shows up as an empty
        // string rather than as an exception.
        return appData.optString(name);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("package", context.getPackageName());
        headers.put("appid", value("appid"));
        return headers;
    }

    /**
     * MD5 of the text, as lower-case hex.
     */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, and a negative byte is taken as
            // unsigned. For example, byte -1 formats as "ff", so the 16 MD5 bytes give 32
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 is required on every Java platform, so this only wraps an unexpected platform
            // error and does not report bad input.
            throw new IllegalStateException(e);
        }
    }

    public static String getSalt() {
        return value("salt");
    }

    public static String getKey() {
        return value("key");
    }

    public static String getIv() {
        return value("iv");
    }

    /**
     * Decrypts a server body: Base64 of AES/CBC/PKCS5Padding, UTF-8 inside. Empty when it fails.
     */
    public static String decrypt(String encrypted, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key and IV are used as their UTF-8 bytes. AES accepts only 16, 24 or 32 key
            // bytes and CBC needs a 16-byte IV, so text of any other byte length throws and ends
            // in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including bad Base64, a wrong key or bad padding, becomes "", which
            // callers then parse as no data.
            return "";
        }
    }

    /**
     * Loads URLs and keys from the saved app data; then, when callback isn't null, calls it on the
     * main thread.
     */
    public static void prepareUrlsAndKeys(Context context, final ReadyCallback callback) {
        // Loading runs synchronously on the caller's thread; only the callback is deferred.
        use(new Preferences(context).getAppData());
        if (callback != null) {
            // Posting delays onReady until the current main-thread message finishes, even when
            // called from the main thread, so the caller has returned before it fires.
            new Handler(Looper.getMainLooper()).post(callback::onReady);
        }
    }

    /**
     * Asks the subtitle URL for its list and hands each entry on, or null when that fails.
     */
    public static void loadSubtitles(Context context, final SubtitleCallback callback) {
        AndroidNetworking.get(ApiUrls.getSubtitleUrl())
                .addHeaders(getHeaders(context))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Subscene[] list;
                        try {
                            // This body is parsed as plain JSON and is not decrypted, unlike the
                            // list, detail and film answers.
                            list = new Gson().fromJson(response, Subscene[].class);
                        } catch (JsonParseException e) {
                            list = null;
                        }
                        // Gson also yields null for an empty body, so the callback gets a single
                        // null, the same signal as a network error. An empty array "[]" produces
                        // no callback at all.
                        if (list == null) {
                            callback.onSubtitle(null);
                            return;
                        }
                        // Each entry arrives as a separate call, in array order.
                        for (Subscene subscene : list) {
                            callback.onSubtitle(subscene);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        callback.onSubtitle(null);
                    }
                });
    }
}
