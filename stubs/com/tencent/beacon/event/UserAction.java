/*
 * Stand-in for the beacon analytics SDK (not rebuilt here): each event is written to the log with
 * its name and params.
 */
package com.tencent.beacon.event;

import android.util.Log;

import java.util.Map;

public class UserAction
{
    public static void onUserAction(String eventName, boolean isSuccess, long elapse, long size,
            Map<String, String> params, boolean isRealTime)
    {
        Log.i("UserAction", eventName + " " + params);
    }
}
