package com.tencent.special.httpdns;

import android.util.Log;

/* The resolver's log, written only while isDebug is on. */
final class LogOut
{
  private static final String TAG = "HttpDns";
  static boolean isDebug = false;
  
  static void d(String msg)
  {
    if (isDebug) {
      Log.d(TAG, msg);
    }
  }
  
  static void i(String msg)
  {
    if (isDebug) {
      Log.i(TAG, msg);
    }
  }
  
  static void e(String msg)
  {
    if (isDebug) {
      Log.e(TAG, msg);
    }
  }
}
