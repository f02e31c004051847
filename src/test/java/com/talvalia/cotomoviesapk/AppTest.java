/*
 * Base for the app's Robolectric tests. Before each test it grants storage permissions and starts
 * a StandInServer on a temp copy of stubs/standin/catalog.json, then points the JVM's HTTP proxy
 * properties at it so app requests reach it. Subclasses can restart the server with a changed
 * catalogue through serve, swap in one fixed encrypted answer through answer, or seed a signed-in
 * state past the first launch through launched. Requests run on the networking library's executor
 * threads, so waitFor, settle and waitForDialog pump the main looper until results appear, and the
 * click helpers idle it after acting.
 */
package com.talvalia.cotomoviesapk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.androidnetworking.ANRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer;

/**
 * Runs the app against the stand-in server, reached as the JVM's HTTP proxy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String PACKAGE = "com.talvalia.cotomoviesapk";
    protected Application app;
    protected StandInServer server;
    /**
     * Set only by answer; stopServer stops it too so its port is released.
     */
    private HttpServer answering;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // An empty change serves the catalogue unchanged.
        serve(data -> { });
    }

    @After
    public void stopServer() {
        server.stop();
        if (answering != null) {
            answering.stop(0);
        }
    }

    /** (Re)starts the server on a copy of the catalogue, changed first. */
    protected void serve(Consumer<JsonObject> change) throws Exception {
        // Stopping first keeps one server per test, since stopServer in @After reaches only the
        // latest one.
        if (server != null) {
            server.stop();
        }
        JsonObject data = catalog();
        change.accept(data);
        Path file = Files.createTempFile("catalog", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(file, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy port is read back from server.port(), so whatever port the server bound is
        // used.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** In the stand-in server's place, answers every request with the JSON, encrypted as it does. */
    protected void answer(String json) throws Exception {
        // Stops the StandInServer so that only this server answers once the proxy port is switched
        // below.
        stopServer();
        JsonObject keys = appData(catalog());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are the catalogue's app-data key and iv strings taken as UTF-8 bytes; AES
        // needs a 16, 24 or 32 byte key and a 16 byte IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.get("key").getAsString().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keys.get("iv").getAsString().getBytes(StandardCharsets.UTF_8)));
        // The body is the Base64 text of the ciphertext, built once and sent unchanged to every
        // request.
        byte[] body = Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, because the proxy setting routes all app URLs here.
        answering.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answering.start();
        System.setProperty("http.proxyPort", String.valueOf(answering.getAddress().getPort()));
    }

    protected static JsonObject catalog() throws Exception {
        // Relative path: tests must run with the module directory as the working directory.
        byte[] bytes = Files.readAllBytes(Paths.get("stubs/standin/catalog.json"));
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static JsonObject appData(JsonObject data) {
        return data.getAsJsonObject("apps").getAsJsonObject(PACKAGE);
    }

    protected void signIn() {
        // Adds a com.google type account to the shadow AccountManager; LaunchTest shows that
        // without one MainActivity reports the user as unauthorised.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
    }

    /** A signed-in user past the first launch: terms accepted, app data saved, folders made. */
    protected void launched(Consumer<JsonObject> change) throws Exception {
        signIn();
        JsonObject data = appData(catalog());
        change.accept(data);
        Preferences preferences = new Preferences(app);
        preferences.setTermsState(1);
        // Gson's JsonObject is converted to org.json through its string form, since saveResponse
        // takes a JSONObject.
        preferences.saveResponse(new JSONObject(data.toString()));
        subtitleFolder().mkdirs();
    }

    protected static File subtitleFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "subtitle");
    }

    /** Runs the main looper until the condition holds: requests run on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of at least 20 ms each give roughly ten seconds before failing.
        for (int i = 0; i < 500; i++) {
            // Idling first delivers the callbacks that request threads posted to the main looper,
            // and only then is the condition checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Runs the main looper until no request is on its way and every answer was handed on. */
    protected static void settle() throws Exception {
        // The request pool sits in ANRequest's private static EXECUTOR field and is read by
        // reflection, so this helper depends on that field name.
        Field executor = ANRequest.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(null);
        waitFor(() -> requests.getActiveCount() == 0);
        // A last idle delivers answers posted just as the last task finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog waitForDialog() {
        // Both checks are needed: the latest dialog may be an earlier one that was already
        // dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String button(AlertDialog dialog, int which) {
        // Null stands for a hidden button, so tests can check which buttons a dialog offers.
        return dialog.getButton(which).getVisibility() == android.view.View.VISIBLE
                ? dialog.getButton(which).getText().toString() : null;
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void choose(AlertDialog dialog, int index) {
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that the activity started, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
