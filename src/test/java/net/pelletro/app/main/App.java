package net.pelletro.app.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.ScreenService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: the screen-service stand-in (once a JVM, as each test class has a JVM of its
 * own), a device id, the app's settings pointing at the stand-in, and a main looper that keeps moving.
 */
final class App {
    static final String DEVICE_ID = "a1b2c3d4e5f60718";
    static File folder;
    static ScreenService service;
    static ActivityController<MainActivity> current;

    private App() {
    }

    static ScreenService service() throws Exception {
        if (service == null) {
            folder = Files.createTempDirectory("screen-service").toFile();
            service = new ScreenService(0, folder);
        }
        return service;
    }

    static File folder() throws Exception {
        service();
        return folder;
    }

    static String host() throws Exception {
        return "localhost:" + service().getPort();
    }

    /** Starts MainActivity with DEV-HOSTS pointing at the stand-in, ending one that this test started before. */
    static ActivityController<MainActivity> start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        preferences().edit().putString("DEV-HOSTS", host()).commit();
        if (current != null && current.get().getApplication() == application) current.pause().stop().destroy();
        current = Robolectric.buildActivity(MainActivity.class).setup();
        return current;
    }

    /**
     * Starts the app, lets the given real time pass (commands run only 10 s after the start), and runs it until a
     * state exchange has set the preference to the value.
     */
    static MainActivity exchange(long waitMillis, String preference, String expected) throws Exception {
        service().requests.clear();
        MainActivity activity = start().get();
        waitReal(waitMillis);
        request("POST /screen/" + DEVICE_ID + "/?appversion=2.2.0");
        runUntil(preference + " = " + expected, () -> expected.equals(preferences().getString(preference, null)));
        return activity;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    static void reply(String serverState) throws Exception {
        Files.write(new File(folder(), "reply").toPath(), serverState.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main loop, a second of the looper's clock a step, until the condition holds. */
    static void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, Duration.ofSeconds(1));
    }

    /** Waits with the main looper idle but its clock still, so the main loop does not run, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, Duration.ZERO);
    }

    private static void await(String what, BooleanSupplier condition, Duration step) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    /** Runs the main loop for the given seconds of the looper's clock. */
    static void runLoop(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    /** Lets real time pass with the main looper idle but its clock still, so the main loop does not run. */
    static void waitReal(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main loop until the stand-in has a request whose method and path start as given; the first such. */
    static ScreenService.Request request(String start) throws Exception {
        ScreenService.Request[] found = new ScreenService.Request[1];
        runUntil(start, () -> {
            synchronized (service.requests) {
                for (ScreenService.Request request : service.requests) {
                    if (found[0] == null && (request.method + " " + request.uri).startsWith(start)) found[0] = request;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses volume down and then volume up as often as given; 2 and 5 open the maintenance menu. */
    static void pressVolumeKeys(MainActivity activity, int down, int up) {
        for (int i = 0; i < down + up; i++) {
            int key = i < down ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_VOLUME_UP;
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    static String loadedUrl(MainActivity activity) {
        return activity.webView == null ? null : shadowOf((WebView) activity.webView.getWebView()).getLastLoadedUrl();
    }

    /** A QBic API on 127.0.0.1:8080 that answers every call with 200 and no body, counting the LED list requests. */
    static HttpServer emptyQbicApi(AtomicInteger ledListRequests) throws IOException {
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080), 0);
        api.createContext("/v1/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/v1/led")) ledListRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        api.start();
        return api;
    }

    /** Stops System.exit, as relaunchApp ends in it, and keeps the status. */
    static class ExitBlocker extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("System.exit(" + status + ") stopped by the test");
        }
    }
}
