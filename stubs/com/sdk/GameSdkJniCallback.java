/*
 * Stand-in for the game's native library (C++, not in this repository). Instead of handing the
 * purchase result to native code, it writes the JSON to the log, where a run or a test reads it.
 */
package com.sdk;

import android.util.Log;

public class GameSdkJniCallback
{
    public static void nativePurchasedResult(String json)
    {
        Log.i("GameSdkJniCallback", json);
    }
}
