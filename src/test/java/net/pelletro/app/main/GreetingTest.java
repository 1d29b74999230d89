/*
 * Checks the app's first call to the server. After the GET /device/ greeting the app stores the
 * screen path in SCREEN-PATH and loads that page. A greeting that gets no answer is made again,
 * until a host that answers has been set.
 */
package net.pelletro.app.main;

import net.pelletro.app.main.helper.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GreetingTest {

    @Test
    public void greetingStoresTheScreenPathAndLoadsTheScreen() throws Exception {
        MainActivity activity = App.start().get();
        String screen = "https://" + App.host() + "/screen/" + App.DEVICE_ID + "/";

        App.runUntil("the screen page", () -> screen.equals(App.loadedUrl(activity)));
        App.request("GET /device/" + App.DEVICE_ID + "/?appversion=2.2.0");
        assertEquals("/screen/" + App.DEVICE_ID + "/", App.preferences().getString("SCREEN-PATH", null));
    }

    @Test
    public void failedGreetingIsTriedAgain() throws Exception {
        // A listening socket the app's greeting can reach but that never sends a reply.
        try (ServerSocket notReady = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MainActivity activity = App.start().get();
            JSBridge page = activity.webView.getJSBridge();
            page.setHosts("localhost:" + notReady.getLocalPort());
            // Each accept waits at most 50 ms, so runUntil keeps running the main loop between
            // tries.
            notReady.setSoTimeout(50);
            Socket[] greeting = new Socket[1];
            App.runUntil("the first greeting", () -> {
                try {
                    greeting[0] = notReady.accept();
                    return true;
                } catch (IOException notYet) {
                    return false;
                }
            });
            // Closing the accepted connection ends the greeting with no answer, which the app
            // treats as a failure.
            greeting[0].close();

            // Only a repeated greeting can reach this host now, so loading its screen proves the
            // retry.
            page.setHosts(App.host());
            String screen = "https://" + App.host() + "/screen/" + App.DEVICE_ID + "/";
            App.runUntil("the screen page", () -> screen.equals(App.loadedUrl(activity)));
        }
    }
}
