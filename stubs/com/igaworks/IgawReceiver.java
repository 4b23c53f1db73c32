/*
 * Stand-in for the attribution SDK's install receiver (the SDK is not rebuilt here). It writes the
 * referrer it was handed to the log.
 */
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IgawReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("IgawReceiver", "referrer " + intent.getStringExtra("referrer"));
    }
}
