package net.pelletro.app.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
