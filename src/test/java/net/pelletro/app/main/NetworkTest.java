/*
 * Checks the network part of the state the app posts to /screen/. Its NetworkState names the
 * connection type and lists the interfaces, and the type is shown in a toast. Clearing all
 * networks leads to a warning toast.
 */
package net.pelletro.app.main;

import android.net.ConnectivityManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void stateCarriesConnectionAndInterfacesAndLossIsToasted() throws Exception {
        MainActivity activity = App.start().get();
        String body = App.request("POST /screen/" + App.DEVICE_ID + "/?appversion=2.2.0").body;

        JsonObject network = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("NetworkState");
        // Robolectric's default active network is mobile, hence Mobile.
        assertEquals("Mobile", network.get("ConnectionType").getAsString());
        boolean loopback = false;
        // The interfaces come from the host machine, so only the loopback interface lo is counted
        // on.
        for (JsonElement item : network.getAsJsonArray("Networks")) {
            loopback |= item.getAsJsonObject().get("Name").getAsString().equals("lo");
        }
        assertTrue("interfaces listed", loopback);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Network: Mobile"));

        shadowOf(activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        // runUntil is needed because the warning comes only when the main loop next checks the
        // connection.
        App.runUntil("the warning", () -> ShadowToast.getTextOfLatestToast().contains("No connection? Check network or WiFi"));
    }
}
