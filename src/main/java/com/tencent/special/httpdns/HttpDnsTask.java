/*
 * Runs one HTTP DNS lookup on its own thread, records how long it took and posts the request to
 * the resolver's handler as message 1. The volatile running flag is checked before and after the
 * blocking call, so a task cancelled by Resolver.cancelTasks posts nothing.
 */
package com.tencent.special.httpdns;

import android.os.Message;

final class HttpDnsTask
  implements Runnable
{
  private volatile boolean running;
  private DnsRequest request;
  private Resolver resolver;
  
  public HttpDnsTask(Resolver resolver, DnsRequest request)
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
    request.startTime = System.currentTimeMillis();
    try
    {
      // resolve returns null on failure, which leaves dns untouched below.
      request.hdnsIp = resolver.resolve(request);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // A timeout may cancel the task while it is blocked; the late result is then dropped instead
    // of reaching the handler after it has already reported.
    if (!running) {
      return;
    }
    if (request.hdnsIp != null) {
      request.dns = request.hdnsIp;
    }
    request.hdnsTime = (System.currentTimeMillis() - request.startTime);
    Message localMessage = new Message();
    localMessage.what = 1;
    localMessage.obj = request;
    resolver.handler.sendMessage(localMessage);
  }
}
