/*
 * Checks that exactly one receiver of this package answers MY_PACKAGE_REPLACED. Its onReceive must
 * start MainActivity with FLAG_ACTIVITY_NEW_TASK, which a start from a receiver context needs.
 */
package net.pelletro.app.main;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    @Test
    public void packageReplacedStartsMainActivity() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own receivers.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(application.getPackageName());
        List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, receivers.size());

        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(application, replaced);

        // The receiver was created by reflection from the resolved name, so the test follows the
        // manifest rather than a fixed class.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
