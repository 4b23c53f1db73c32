package com.tencent.special.httpdns;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.beacon.event.UserAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Resolver
{
  private static volatile Resolver instance;
  public static ConcurrentHashMap<String, DnsRequest> dnsCache;
  /* The HTTP DNS server, host[:port]. */
  public static String httpDnsServer = "203.0.113.1";
  private boolean initialized = false;
  boolean httpDone;
  boolean localDone;
  Handler handler;
  private Context context = null;
  Thread httpThread;
  Thread localThread;
  private HandlerThread handlerThread = new HandlerThread("HandlerThread");
  private Runnable httpTask;
  private Runnable localTask;
  boolean timedOut;
  Object lock;
  int timeout;
  
  private Resolver()
  {
    httpDone = false;
    localDone = false;
    timedOut = false;
    handlerThread.start();
    lock = new Object();
    handler = new MainHandler(this, handlerThread.getLooper());
  }
  
  public static String resolveHostAddress(String domain)
  {
    String ip = null;
    try
    {
      ip = InetAddress.getByName(domain).getHostAddress();
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
    }
    return ip;
  }
  
  final void cancelTasks()
  {
    if (httpThread != null) {
      httpThread = null;
    }
    if (localThread != null) {
      localThread = null;
    }
    if (httpTask != null) {
      ((HttpDnsTask)httpTask).cancel(false);
    }
    if (localTask != null) {
      ((LocalDnsTask)localTask).cancel(false);
    }
  }
  
  private String getImei()
  {
    String str = "";
    try
    {
      str = ((TelephonyManager)context.getSystemService("phone")).getDeviceId();
    }
    catch (Exception localException)
    {
      LogOut.e("get imei fail, msg:" + localException.getMessage());
    }
    return str;
  }
  
  /* Queries the HTTP DNS server; each response line is "ips|clientip,ttl" or "ips,ttl". */
  private String fetchHttpDns(DnsRequest packet)
  {
    String str3 = HttpDnsUtil.encrypt(packet.domain, "YOUR_KEY");
    packet.netType = Cache.getNetworkType(context);
    long l = 0L;
    String str2 = null;
    String str4 = null;
    try
    {
      URL localURL = new URL("http://" + httpDnsServer + "/d" + "?dn=" + str3 + "&clientip=" + "1" + "&ttl=" + "1" + "&id=" + "1");
      LogOut.i("Dns URL: " + localURL);
      URLConnection localURLConnection = localURL.openConnection();
      localURLConnection.setConnectTimeout(timeout);
      localURLConnection.setReadTimeout(timeout);
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localURLConnection.getInputStream()));
      String localObject1;
      while ((localObject1 = localBufferedReader.readLine()) != null)
      {
        String localObject2 = HttpDnsUtil.decrypt(localObject1, "YOUR_KEY");
        LogOut.i("HttpDnsServer response ips are " + localObject2);
        if (localObject2.contains("|"))
        {
          String str6 = localObject2.substring(0, localObject2.indexOf("|"));
          String str5 = localObject2.substring(localObject2.indexOf("|") + 1, localObject2.length());
          if ((str6 != null) && (str6.length() != 0))
          {
            boolean bool;
            if (str6.contains(";"))
            {
              String[] arrayOfString = str6.split(";");
              bool = false;
              for (int i = 0; i < arrayOfString.length; i++)
              {
                bool = HttpDnsUtil.isIpAddress(arrayOfString[i]);
                if (!bool) {
                  break;
                }
              }
            }
            else
            {
              bool = HttpDnsUtil.isIpAddress(str6);
            }
            if (bool)
            {
              if ((str5 != null) && (str5.contains(",")))
              {
                str4 = str5.substring(0, str5.indexOf(","));
                str5 = str5.substring(str5.indexOf(",") + 1, str5.length());
                if (str5 != null) {
                  try
                  {
                    l = Long.valueOf(str5).longValue();
                  }
                  catch (Exception localException2)
                  {
                    LogOut.e("ttl error:" + localException2.getMessage());
                  }
                }
              }
              str2 = str6;
            }
          }
        }
        else if (localObject2.contains(","))
        {
          String str6 = localObject2.substring(0, localObject2.indexOf(","));
          String str5 = localObject2.substring(localObject2.indexOf(",") + 1, localObject2.length());
          if ((str6 != null) && (str6.length() != 0))
          {
            boolean bool;
            if (str6.contains(";"))
            {
              String[] arrayOfString = str6.split(";");
              bool = false;
              for (int i = 0; i < arrayOfString.length; i++)
              {
                bool = HttpDnsUtil.isIpAddress(arrayOfString[i]);
                if (!bool) {
                  break;
                }
              }
            }
            else
            {
              bool = HttpDnsUtil.isIpAddress(str6);
            }
            if (bool)
            {
              l = Long.valueOf(str5).longValue();
              str2 = str6;
            }
          }
        }
      }
      localBufferedReader.close();
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
    }
    packet.clientIp = str4;
    packet.ttl = l;
    LogOut.i("GetHttpDns network type is " + packet.netType + ",ttl is " + l + ",clientip is " + str4 + ",dns is " + str2);
    return str2;
  }
  
  public final String resolve(DnsRequest packet)
  {
    String str = null;
    try
    {
      str = fetchHttpDns(packet);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return str;
  }
  
  public final void report(DnsRequest packet, Boolean isCache)
  {
    if ((packet == null) || (context == null)) {
      return ;
    }
    packet.userId = getImei();
    packet.sdkVersion = "0.0.1a";
    packet.appId = "NULL";
    packet.openId = "NULL";
    Map<String, String> params = new HashMap<String, String>();
    params.put("appID", packet.appId);
    params.put("openID", packet.openId);
    params.put("isCache", String.valueOf(isCache));
    params.put("dns", packet.dns);
    params.put("userID", packet.userId);
    params.put("sdk_Version", packet.sdkVersion);
    params.put("netType", packet.netType);
    params.put("ttl", packet.ttl + "");
    params.put("domain", packet.domain);
    params.put("hdns_ip", packet.hdnsIp);
    params.put("ldns_ip", packet.ldnsIp);
    params.put("clientIP", packet.clientIp);
    params.put("hdns_time", packet.hdnsTime + "");
    params.put("ldns_time", packet.ldnsTime + "");
    for (String key : params.keySet())
    {
      LogOut.i(key + " : " + params.get(key));
    }
    LogOut.i("MSDKGetHostByName reportDNSEvent to beacon begin");
    UserAction.onUserAction("MSDKGetHostByName", true, System.currentTimeMillis() - packet.startTime, -1L, params, false);
  }
  
  /* Runs HTTP DNS and local DNS in parallel and waits until the handler signals a result or timeout. */
  public synchronized String getAddrByName(String domain)
  {
    LogOut.i("getAddrByName start domain is " + domain);
    cancelTasks();
    DnsRequest localDnsRequest = new DnsRequest();
    if ((domain == null) || (dnsCache == null)) {
      return null;
    }
    DnsRequest cachedRequest = dnsCache.get(domain);
    if ((cachedRequest != null) && (cachedRequest.hdnsIp != null))
    {
      String str = cachedRequest.hdnsIp;
      LogOut.d("Get dns from cache are " + str);
      report(cachedRequest, true);
      return str;
    }
    localDnsRequest.domain = domain;
    dnsCache.put(domain, localDnsRequest);
    synchronized (lock)
    {
      LogOut.i("getAddrByName mLock");
      timedOut = false;
      httpTask = new HttpDnsTask(this, localDnsRequest);
      httpThread = new Thread(httpTask);
      httpThread.start();
      localTask = new LocalDnsTask(this, localDnsRequest);
      localThread = new Thread(localTask);
      localThread.start();
      handler.removeMessages(3);
      Message localMessage = new Message();
      localMessage.what = 3;
      localMessage.obj = localDnsRequest;
      handler.sendMessageDelayed(localMessage, timeout);
      try
      {
        lock.wait();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    if ((dnsCache != null) && (domain != null) && (dnsCache.get(domain) != null))
    {
      LogOut.d("Get dns from network are " + dnsCache.get(domain).dns + ",hdns is " + dnsCache.get(domain).hdnsIp + ",localDns is " + dnsCache.get(domain).ldnsIp + ",domain is " + dnsCache.get(domain).domain);
      return dnsCache.get(domain).dns;
    }
    return null;
  }
  
  public void init(Context paramContext, int timeout, boolean isDebug)
  {
    if (paramContext == null)
    {
      LogOut.e("init error");
      return;
    }
    this.context = paramContext.getApplicationContext();
    if (!initialized)
    {
      new Cache();
      dnsCache = new ConcurrentHashMap<String, DnsRequest>();
      this.timeout = timeout;
      if (isDebug) {
        LogOut.isDebug = true;
      } else {
        LogOut.isDebug = false;
      }
      initialized = true;
    }
  }
  
  public static Resolver getInstance()
  {
    if (instance == null) {
      synchronized (Resolver.class)
      {
        if (instance == null) {
          instance = new Resolver();
        }
      }
    }
    return instance;
  }
}
