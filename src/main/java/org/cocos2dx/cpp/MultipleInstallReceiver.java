/*
 * Hands each broadcast it receives to a new IgawReceiver with the same context and intent, then
 * logs that an install event arrived.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igaworks.IgawReceiver;

public class MultipleInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IgawReceiver igawReceiver = new IgawReceiver();

        igawReceiver.onReceive(context, intent);
        Log.d("MultipleInstallReceiver", "Received install event: ");
    }
}
