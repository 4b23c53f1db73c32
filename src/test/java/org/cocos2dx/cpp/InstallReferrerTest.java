/*
 * Sends the install-referrer broadcast to the application and idles the main looper to deliver it.
 * Both receivers must be found through the manifest, one logging the referrer it got, the other a
 * fixed message with nothing after the colon.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest
{
    @Test
    public void installBroadcastReachesBothReceiversThroughManifest()
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=launch"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("referrer utm_source=store&utm_campaign=launch",
                ShadowLog.getLogsForTag("IgawReceiver").get(0).msg);
        assertEquals("Received install event: ", ShadowLog.getLogsForTag("MultipleInstallReceiver").get(0).msg);
    }
}
