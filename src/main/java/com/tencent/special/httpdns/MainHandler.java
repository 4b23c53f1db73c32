/*
 * Runs on the resolver's handler thread and merges the two lookups: it records which one finished
 * in Resolver's httpDone and localDone flags, handles the timeout and schedules cache eviction.
 * When both lookups are done before the timeout, or when the timeout fires, it picks the final dns
 * value, calls report and notifies Resolver.lock. That notification wakes getAddrByName, which is
 * blocked in lock.wait. The flags are reset after each completed round so the next lookup starts
 * clean.
 */
package com.tencent.special.httpdns;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainHandler extends Handler
{
  private Resolver resolver;
  
  public MainHandler(Resolver resolver, Looper looper)
  {
    super(looper);
    this.resolver = resolver;
  }
  
  /* what: 1 = HTTP DNS result, 2 = local DNS result, 3 = timeout, 4 = TTL expired */
  @Override
  public final void handleMessage(Message paramMessage)
  {
    LogOut.i("MainHandler receive message " + paramMessage.what);
    DnsRequest localDnsRequest = (DnsRequest)paramMessage.obj;
    // A message without a request or domain cannot be processed, so it only wakes the waiting
    // caller.
    if ((localDnsRequest == null) || (localDnsRequest.domain == null)) {
      synchronized (resolver.lock)
      {
        resolver.lock.notifyAll();
        LogOut.i("handler mLock notify");
        return;
      }
    }
    switch (paramMessage.what)
    {
    default: 
      break;
    case 1: 
      LogOut.i("processHttpDnsResult");
      resolver.httpDone = true;
      if (localDnsRequest.hdnsIp != null)
      {
        LogOut.i("processHttpDnsResult lock notify");
        long l = localDnsRequest.ttl;
        LogOut.i("httpDNSRefreshDelay clean cache, ttl is " + l);
        // Clears any pending eviction for this same request so only one is ever queued.
        resolver.handler.removeMessages(4, localDnsRequest);
        if (l != 0L)
        {
          // drop the cached entry after 75% of its TTL
          Message localMessage2 = Message.obtain();
          localMessage2.what = 4;
          localMessage2.obj = localDnsRequest;
          // The delay is in milliseconds: a ttl of 600 seconds gives 600 × 0.75 × 1000 = 450000
          // ms.
          resolver.handler.sendMessageDelayed(localMessage2, (long)(l * 0.75D * 1000.0D));
        }
      }
      resolver.httpThread = null;
      break;
    case 2: 
      LogOut.i("processLocalDnsResult");
      resolver.localDone = true;
      resolver.localThread = null;
      break;
    case 3: 
      LogOut.i("processTimeout mTimeOut is " + resolver.timeout + " lock notify");
      // Drops results still queued so they cannot complete a round that has already timed out.
      resolver.handler.removeMessages(1);
      resolver.handler.removeMessages(2);
      resolver.timedOut = true;
      resolver.httpDone = false;
      resolver.localDone = false;
      if (localDnsRequest.hdnsIp == null) {
        // A lookup that did not answer is recorded as taking the full timeout.
        localDnsRequest.hdnsTime = resolver.timeout;
      }
      if (localDnsRequest.ldnsIp == null) {
        localDnsRequest.ldnsTime = resolver.timeout;
      }
      // The HTTP answer wins; the local answer is the fallback, and dns may end up null if neither
      // arrived.
      localDnsRequest.dns = localDnsRequest.hdnsIp != null ? localDnsRequest.hdnsIp : localDnsRequest.ldnsIp;
      resolver.cancelTasks();
      synchronized (resolver.lock)
      {
        LogOut.i("process timeout mLock notify");
        resolver.lock.notifyAll();
      }
      resolver.report(localDnsRequest, false);
      break;
    case 4: 
      Cache.refreshCache(localDnsRequest.domain);
    }
    // Continues only once both lookups are done and no timeout fired. For example, if the HTTP
    // result arrives first, httpDone is true but localDone is false, so the method returns here
    // until message 2 arrives.
    if ((!resolver.httpDone) || (!resolver.localDone) || (resolver.timedOut)) {
      return;
    }
    // Without an HTTP answer, the local result becomes the reply.
    if (localDnsRequest.hdnsIp == null)
    {
      LogOut.d("report at hdns is null and ldns back lock notify");
      localDnsRequest.dns = localDnsRequest.ldnsIp;
      resolver.cancelTasks();
    }
    // Both answers arrived, so the pending timeout must not fire and report a second time.
    resolver.handler.removeMessages(3);
    synchronized (resolver.lock)
    {
      resolver.lock.notifyAll();
      LogOut.i("handler mLock notify");
    }
    resolver.report(localDnsRequest, false);
    resolver.httpDone = false;
    resolver.localDone = false;
  }
}
