/*
 * Resolves the domain through the system resolver on its own thread, times the call and posts the
 * request to the resolver's handler as message 2. As in HttpDnsTask, a cancel during the blocking
 * lookup stops the result from being posted.
 */
package com.tencent.special.httpdns;

final class LocalDnsTask
  implements Runnable
{
  private volatile boolean running;
  private DnsRequest request;
  private Resolver resolver;
  
  public LocalDnsTask(Resolver resolver, DnsRequest request)
  {
    this.resolver = resolver;
    running = true;
    this.request = request;
  }
  
  public final void cancel(boolean paramBoolean)
  {
    running = false;
  }
  
  @Override
  public final void run()
  {
    if (!running) {
      return;
    }
    request.localStartTime = System.currentTimeMillis();
    try
    {
      // Leaves ldnsIp null when the host cannot be resolved.
      request.ldnsIp = Resolver.resolveHostAddress(request.domain);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // Skips posting when cancelTasks ran during the lookup, for example after a timeout.
    if (!running) {
      return;
    }
    long l = System.currentTimeMillis() - request.localStartTime;
    request.ldnsTime = l;
    LogOut.i("LocalDns is " + request.ldnsIp + ", LocalDns cost time is " + l);
    resolver.handler.obtainMessage(2, request).sendToTarget();
  }
}
