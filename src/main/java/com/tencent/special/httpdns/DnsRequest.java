package com.tencent.special.httpdns;

/* One lookup: what HTTP DNS and local DNS answered, how long each took, and what is reported. */
final class DnsRequest
{
  String domain;
  String dns;
  String hdnsIp;
  String ldnsIp;
  String clientIp;
  String netType;
  String userId;
  String sdkVersion;
  String appId;
  String openId;
  long ttl;
  long hdnsTime;
  long ldnsTime;
  long startTime;
  long localStartTime;
}
