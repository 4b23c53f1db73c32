package com.tencent.special.httpdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class Cache
{
  /* Describes the active network: "<ssid>_wifi" or "<operator prefix>_2g/_3g/_4g", else "". */
  public static String getNetworkType(Context context)
  {
    NetworkInfo localNetworkInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
    if (localNetworkInfo == null) {
      return "";
    }
    if (localNetworkInfo.getType() == 1) {
      return ((WifiManager)context.getSystemService("wifi")).getConnectionInfo().getSSID() + "_" + "wifi";
    }
    if (localNetworkInfo.getType() != 0) {
      return "";
    }
    int i = localNetworkInfo.getSubtype();
    String str = "";
    try
    {
      str = ((TelephonyManager)context.getSystemService("phone")).getSubscriberId().substring(0, 5);
    }
    catch (Exception localException)
    {
      LogOut.e("get subscriber id fail, msg:" + localException.getMessage());
    }
    if (i == 0) {
      return "";
    }
    switch (i)
    {
    case 1: 
    case 2: 
    case 4: 
    case 7: 
    case 11: 
      return str + "_" + "2g";
    case 3: 
    case 5: 
    case 6: 
    case 8: 
    case 9: 
    case 10: 
    case 12: 
    case 14: 
    case 15: 
      return str + "_" + "3g";
    case 13: 
      return str + "_" + "4g";
    default: 
      return "";
    }
  }
  
  public static void refreshCache(String domain)
  {
    LogOut.d("TTL time out refresh cache");
    if ((Resolver.dnsCache != null) && (Resolver.dnsCache.get(domain) != null)) {
      Resolver.dnsCache.remove(domain);
    }
  }
}
