/*
 * Builds a short text label for the active network and evicts domain entries from the resolver's
 * shared cache. getNetworkType asks ConnectivityManager for the active network, then reads the
 * Wi-Fi SSID or the mobile subtype and subscriber prefix; Resolver stores the label in each
 * request for reporting. refreshCache is run by MainHandler when a scheduled TTL message fires, so
 * the next lookup of that domain misses the cache.
 */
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
    NetworkInfo localNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (localNetworkInfo == null) {
      return "";
    }
    // A Wi-Fi network is labelled by the SSID as WifiManager reports it, followed by "_wifi"; no
    // subtype or subscriber prefix is used.
    if (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID() + "_" + "wifi";
    }
    if (localNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
      return "";
    }
    int i = localNetworkInfo.getSubtype();
    String str = "";
    try
    {
      // Takes the first five characters of the subscriber ID. A null ID, a shorter ID or a refused
      // permission throws here; the exception is caught and str stays empty, so an LTE network
      // then yields "_4g".
      str = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId().substring(0, 5);
    }
    catch (Exception localException)
    {
      LogOut.e("get subscriber id fail, msg:" + localException.getMessage());
    }
    // An unknown subtype gives "" even when the prefix was read.
    if (i == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
      return "";
    }
    switch (i)
    {
    case TelephonyManager.NETWORK_TYPE_GPRS: 
    case TelephonyManager.NETWORK_TYPE_EDGE: 
    case TelephonyManager.NETWORK_TYPE_CDMA: 
    case TelephonyManager.NETWORK_TYPE_1xRTT: 
    case TelephonyManager.NETWORK_TYPE_IDEN: 
      return str + "_" + "2g";
    case TelephonyManager.NETWORK_TYPE_UMTS: 
    case TelephonyManager.NETWORK_TYPE_EVDO_0: 
    case TelephonyManager.NETWORK_TYPE_EVDO_A: 
    case TelephonyManager.NETWORK_TYPE_HSDPA: 
    case TelephonyManager.NETWORK_TYPE_HSUPA: 
    case TelephonyManager.NETWORK_TYPE_HSPA: 
    case TelephonyManager.NETWORK_TYPE_EVDO_B: 
    case TelephonyManager.NETWORK_TYPE_EHRPD: 
    case TelephonyManager.NETWORK_TYPE_HSPAP: 
      return str + "_" + "3g";
    case TelephonyManager.NETWORK_TYPE_LTE: 
      return str + "_" + "4g";
    // Any subtype not listed above, including newer radio types, also gives "".
    default: 
      return "";
    }
  }
  
  public static void refreshCache(String domain)
  {
    LogOut.d("TTL time out refresh cache");
    // Removing the entry forces the next getAddrByName for this domain to resolve again over the
    // network.
    if ((Resolver.dnsCache != null) && (Resolver.dnsCache.get(domain) != null)) {
      Resolver.dnsCache.remove(domain);
    }
  }
}
