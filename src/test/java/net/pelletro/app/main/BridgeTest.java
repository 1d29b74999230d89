/*
 * Drives the page's JavaScript bridge on a running MainActivity. setHosts stores a host in
 * DEV-HOSTS, and a reload then greets and loads the screen from it; sethash reaches AppState, and
 * the test-RFID button sets what getRFID returns.
 */
package net.pelletro.app.main;

import net.pelletro.app.main.helper.AppState;
import net.pelletro.app.main.helper.JSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void pageSetsHostsHashAndReadsTheRfid() throws Exception {
        MainActivity activity = App.start().get();
        String path = "/screen/" + App.DEVICE_ID + "/";
        String host = App.host();
        App.runUntil("the screen page", () -> ("https://" + host + path).equals(App.loadedUrl(activity)));
        JSBridge page = activity.webView.getJSBridge();

        // Same test server under another host name, so only the Host header tells them apart.
        String newHost = "127.0.0.1:" + App.service().getPort();
        page.setHosts(newHost);
        assertEquals(newHost, App.preferences().getString("DEV-HOSTS", null));
        // Cleared so the greeting checked below comes from the reload.
        App.service().requests.clear();
        activity.reloadApp();
        App.runUntil("the screen page from the new host", () -> ("https://" + newHost + path).equals(App.loadedUrl(activity)));
        assertEquals(newHost, App.request("GET /device/" + App.DEVICE_ID + "/?appversion=").host);

        page.sethash("5f3a9c");
        assertEquals("5f3a9c", AppState.getHash());

        activity.findViewById(R.id.button_test_rfid).performClick();
        assertEquals("0xC20FB9D6", page.getRFID());
    }
}
