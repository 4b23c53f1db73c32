/*
 * Replacement for the HTTP DNS server at the fixed address, which can't be reached here: a small
 * server on 127.0.0.1 that answers Resolver's query. GET /d?dn=<encrypted name> answers one
 * encrypted line "ips|clientip,ttl" for a name in its table, and an empty body for any other.
 */
package com.tencent.special.httpdns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpDnsServer
{
  /* table maps a name to its addresses, joined with ";"; port 0 takes a free port. */
  public static HttpServer start(int port, final String key, final Map<String, String> table, final long ttl)
      throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/d", exchange -> answer(exchange, key, table, ttl));
    server.start();
    return server;
  }
  
  private static void answer(HttpExchange exchange, String key, Map<String, String> table, long ttl)
      throws IOException
  {
    String domain = null;
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&"))
    {
      if (pair.startsWith("dn=")) {
        domain = HttpDnsUtil.decrypt(pair.substring(3), key);
      }
    }
    String ips = domain == null ? null : table.get(domain);
    String body = "";
    if (ips != null)
    {
      String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
      body = HttpDnsUtil.encrypt(ips + "|" + clientIp + "," + ttl, key) + "\n";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
