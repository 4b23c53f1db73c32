/*
 * Resolves a domain name by running an HTTP DNS query and a system DNS lookup at the same time,
 * with a per-domain cache. init must run first: it creates the cache, and until then getAddrByName
 * returns null. getAddrByName starts HttpDnsTask and LocalDnsTask threads, queues a timeout
 * message and then waits on lock. MainHandler combines the results or the timeout, reports them
 * and notifies lock, after which the answer is read back from the cached request. The completion
 * flags, the thread fields and lock are shared with MainHandler and the tasks.
 */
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
  /**
   * Maps a domain to its latest request; null until init runs.
   */
  public static ConcurrentHashMap<String, DnsRequest> dnsCache;
  /* The HTTP DNS server, host[:port]. */
  public static String httpDnsServer = "203.0.113.1";
  /**
   * Makes init configure the cache, timeout and debug flag only once.
   */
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
  /**
   * Monitor that getAddrByName waits on and MainHandler notifies.
   */
  Object lock;
  /**
   * Milliseconds; used as the timeout-message delay and as both the connect and read timeout of
   * the HTTP query.
   */
  int timeout;
  
  private Resolver()
  {
    httpDone = false;
    localDone = false;
    timedOut = false;
    // The thread must be started first; getLooper blocks until its looper is ready.
    handlerThread.start();
    lock = new Object();
    handler = new MainHandler(this, handlerThread.getLooper());
  }
  
  /**
   * Returns the first address as text, or null when the host cannot be resolved.
   */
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
  
  /**
   * The threads are not interrupted; only the references are dropped and the running flags are
   * cleared so late results are discarded.
   */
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
      str = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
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
    // The domain is encrypted before being sent, and each response line is decrypted with the same
    // key.
    String encryptedDomain = HttpDnsUtil.encrypt(packet.domain, "YOUR_KEY");
    packet.netType = Cache.getNetworkType(context);
    long ttl = 0L;
    String ips = null;
    String clientIp = null;
    try
    {
      URL localURL = new URL("http://" + httpDnsServer + "/d?dn=" + encryptedDomain + "&clientip=1&ttl=1&id=1");
      LogOut.i("Dns URL: " + localURL);
      URLConnection localURLConnection = localURL.openConnection();
      localURLConnection.setConnectTimeout(timeout);
      localURLConnection.setReadTimeout(timeout);
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localURLConnection.getInputStream()));
      String line;
      // Every line is parsed, and a later valid line overwrites the values from an earlier one.
      while ((line = localBufferedReader.readLine()) != null)
      {
        String response = HttpDnsUtil.decrypt(line, "YOUR_KEY");
        LogOut.i("HttpDnsServer response ips are " + response);
        if (response.contains("|"))
        {
          String ipPart = response.substring(0, response.indexOf("|"));
          String rest = response.substring(response.indexOf("|") + 1, response.length());
          if ((ipPart != null) && (ipPart.length() != 0))
          {
            boolean bool;
            // Every semicolon-separated address must pass isIpAddress; the loop stops at the first
            // one that fails.
            if (ipPart.contains(";"))
            {
              String[] arrayOfString = ipPart.split(";");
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
              bool = HttpDnsUtil.isIpAddress(ipPart);
            }
            if (bool)
            {
              // When no comma follows, the ips are still accepted, but clientIp and ttl keep their
              // previous values.
              if ((rest != null) && (rest.contains(",")))
              {
                clientIp = rest.substring(0, rest.indexOf(","));
                rest = rest.substring(rest.indexOf(",") + 1, rest.length());
                if (rest != null) {
                  try
                  {
                    ttl = Long.parseLong(rest);
                  }
                  catch (Exception localException2)
                  {
                    // An unparsable ttl keeps its previous value, which is 0 unless an earlier
                    // line set it.
                    LogOut.e("ttl error:" + localException2.getMessage());
                  }
                }
              }
              ips = ipPart;
            }
          }
        }
        else if (response.contains(","))
        {
          String ipPart = response.substring(0, response.indexOf(","));
          String rest = response.substring(response.indexOf(",") + 1, response.length());
          if ((ipPart != null) && (ipPart.length() != 0))
          {
            boolean bool;
            if (ipPart.contains(";"))
            {
              String[] arrayOfString = ipPart.split(";");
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
              bool = HttpDnsUtil.isIpAddress(ipPart);
            }
            if (bool)
            {
              // This parse is not guarded; a NumberFormatException leaves this method and is
              // caught in resolve, which then returns null without updating clientIp or ttl.
              ttl = Long.parseLong(rest);
              ips = ipPart;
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
    packet.clientIp = clientIp;
    // A ttl of 0 makes MainHandler skip scheduling cache eviction.
    packet.ttl = ttl;
    LogOut.i("GetHttpDns network type is " + packet.netType + ",ttl is " + ttl + ",clientip is " + clientIp + ",dns is " + ips);
    return ips;
  }
  
  /**
   * Turns any exception from the query into a null result.
   */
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
  
  /**
   * Fills in fixed identifiers, logs every parameter and sends a "MSDKGetHostByName" event through
   * UserAction, with the time elapsed since the request's startTime. A cache hit reports the
   * cached request.
   */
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
    // Only an entry with an HTTP answer counts as a hit; an entry holding only a local result is
    // replaced by a new lookup.
    if ((cachedRequest != null) && (cachedRequest.hdnsIp != null))
    {
      String str = cachedRequest.hdnsIp;
      LogOut.d("Get dns from cache are " + str);
      report(cachedRequest, true);
      return str;
    }
    localDnsRequest.domain = domain;
    // Stored before the threads start, so the tasks, the handler and the final read below all work
    // on the same object.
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
      // Removes a timeout left over from an earlier round before queueing this one.
      handler.removeMessages(3);
      Message localMessage = new Message();
      localMessage.what = 3;
      localMessage.obj = localDnsRequest;
      handler.sendMessageDelayed(localMessage, timeout);
      try
      {
        // The threads are started while lock is held, and MainHandler notifies only inside
        // synchronized(lock), so its notifyAll cannot happen before this wait releases the lock.
        lock.wait();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    // The answer is read from the cached request; if the entry was evicted meanwhile, the result
    // is null.
    if ((dnsCache != null) && (domain != null) && (dnsCache.get(domain) != null))
    {
      LogOut.d("Get dns from network are " + dnsCache.get(domain).dns + ",hdns is " + dnsCache.get(domain).hdnsIp + ",localDns is " + dnsCache.get(domain).ldnsIp + ",domain is " + dnsCache.get(domain).domain);
      return dnsCache.get(domain).dns;
    }
    return null;
  }
  
  /**
   * A null context only logs an error. Later calls update the context but leave the cache, timeout
   * and debug flag as first set.
   */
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
  
  /**
   * Double-checked locking on the volatile field creates a single instance, and with it a single
   * handler thread.
   */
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
