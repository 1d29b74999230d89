/*
 * Checks the first-start welcome dialog. Its message mentions the first time, and its negative
 * button stores LAST-VERSION-CODE. A second start then shows no dialog.
 */
package net.pelletro.app.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void firstStartWelcomesAndNoThanksMakesTheNextStartARecurringOne() throws Exception {
        App.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("first time"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click posts work to the main looper, so the looper is idled before the preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value must be exactly this version code string.
        assertEquals("230020200", App.preferences().getString("LAST-VERSION-CODE", null));

        // Reset clears the remembered dialog, so null afterwards means the second start showed
        // none.
        ShadowDialog.reset();
        App.start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
