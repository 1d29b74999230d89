/*
 * Checks NFC tag handling end to end under Robolectric. A server reply with Rfid true turns tag
 * reading on. The activity is then paused and resumed, and a mock tag is sent through the
 * adapter's foreground-dispatch intent into onNewIntent. The tag id must then show in textView1
 * and come back from the page bridge's getRFID.
 */
package net.pelletro.app.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    @Test
    public void tagIdIsShownAndHandedToThePage() throws Exception {
        // Both the shadow hardware flag and the FEATURE_NFC system feature are set, so the default
        // adapter fetched below exists.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        App.reply("{\"Rfid\": true, \"Screen\": {\"ID\": \"S-1\", \"Name\": \"Door\"}}");
        MainActivity activity = App.exchange(0, "SCREEN-ID", "S-1");
        App.runLoop(2);
        // The resume after the reply is what must register the foreground-dispatch intent that
        // shadowOf(adapter).getIntent() returns below.
        App.current.pause().resume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

        // The NFC service fills the tag into the foreground-dispatch intent; the activity gets it as a new intent.
        Tag tag = Tag.createMockTag(new byte[]{(byte) 0xC2, 0x0F, (byte) 0xB9, 0x17}, new int[0], new Bundle[0], 0);
        shadowOf(adapter).getIntent().send(activity, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Sending that PendingIntent records a started activity, so the dispatched intent is taken
        // from that queue and handed to onNewIntent by hand.
        Intent dispatched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity.onNewIntent(dispatched);

        // The expected text is the tag's four id bytes, in order, as upper-case hex after 0x.
        String rfid = "0xC20FB917";
        assertEquals("NFC-tagId: " + rfid, ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals(rfid, activity.webView.getJSBridge().getRFID());
    }
}
