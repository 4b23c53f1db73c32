/*
 * Robolectric tests of the HTTP DNS resolver against a local HttpDnsServer, on a simulated LTE
 * phone with a subscriber id. Each test starts from a fresh Resolver singleton and an empty static
 * cache, points Resolver.httpDnsServer at the server's port, and reads the resolver's reports from
 * the log tag UserAction. Work the resolver posts to its handler runs only when a test idles that
 * handler's looper, so reports and cache expiry are checked after idling. The last tests cover
 * Cache's network name and HttpDnsUtil.
 */
package com.tencent.special.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest
{
    private static final String ADDRESSES = "192.0.2.10;192.0.2.11";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServerOnPhone() throws Exception
    {
        // The private static instance is cleared by reflection so a Resolver initialised by an
        // earlier test is not reused.
        Field instance = Resolver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Resolver.dnsCache = null;
        // Port 0 lets the system pick a free port, read back on the next line; the last argument,
        // 600, is the ttl the reports are expected to carry and the expiry test divides.
        server = HttpDnsServer.start(0, "YOUR_KEY", Map.of("game.test", ADDRESSES, "other.test", "192.0.2.12"), 600);
        Resolver.httpDnsServer = "127.0.0.1:" + server.getAddress().getPort();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Its first five digits reappear as the 45005 in the expected netType, and the LTE subtype
        // set below as its 4g suffix.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("450051234567890");
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void lookupAnswersServerAddressThenFromCacheAndReportsEach()
    {
        Resolver resolver = Resolver.getInstance();
        resolver.init(app, 5000, true);

        assertEquals(ADDRESSES, resolver.getAddrByName("game.test"));
        // Idling runs what the first lookup posted to the handler before the second lookup, which
        // is expected to come from the cache.
        shadowOf(resolver.handler.getLooper()).idle();
        assertEquals(ADDRESSES, resolver.getAddrByName("game.test"));

        assertEquals(2, ShadowLog.getLogsForTag("UserAction").size());
        String network = ShadowLog.getLogsForTag("UserAction").get(0).msg;
        String cache = ShadowLog.getLogsForTag("UserAction").get(1).msg;
        // Both reports must carry the same fields: the server's answer, no local answer, ttl 600,
        // the network name and the loopback address the server saw.
        for (String param : new String[] {"domain=game.test", "hdns_ip=" + ADDRESSES, "ldns_ip=null", "ttl=600",
                "netType=45005_4g", "clientIP=127.0.0.1"}) {
            assertTrue(network, network.contains(param));
            assertTrue(cache, cache.contains(param));
        }
        assertTrue(network.contains("isCache=false"));
        assertTrue(cache.contains("isCache=true"));
    }

    @Test
    public void nameServerLacksAnswersLocalLookup()
    {
        Resolver resolver = Resolver.getInstance();
        resolver.init(app, 5000, false);

        // localhost is not in the server's map, so the expected answer comes from the local
        // lookup.
        assertEquals("127.0.0.1", resolver.getAddrByName("localhost"));

        shadowOf(resolver.handler.getLooper()).idle();
        String report = ShadowLog.getLogsForTag("UserAction").get(0).msg;
        assertTrue(report, report.contains("hdns_ip=null"));
        assertTrue(report, report.contains("ldns_ip=127.0.0.1"));
    }

    @Test
    public void eachEntryLeavesCacheAfterThreeQuartersOfTtl()
    {
        Resolver resolver = Resolver.getInstance();
        resolver.init(app, 5000, false);
        resolver.getAddrByName("game.test");
        resolver.getAddrByName("other.test");

        // Entries leave at three quarters of the 600-second ttl, 450 seconds: still present at
        // 449, gone at 451 for both domains.
        shadowOf(resolver.handler.getLooper()).idleFor(Duration.ofSeconds(449));
        assertNotNull(Resolver.dnsCache.get("game.test"));
        shadowOf(resolver.handler.getLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Resolver.dnsCache.get("game.test"));
        assertNull(Resolver.dnsCache.get("other.test"));
    }

    @Test
    public void answerAfterTimeoutWaitsForBothLookups()
    {
        Resolver resolver = Resolver.getInstance();
        resolver.init(app, 5000, false);
        DnsRequest timedOut = new DnsRequest();
        timedOut.domain = "slow.test";
        // Codes 2 and 3 are posted for one request, then code 1 carrying only an HTTP DNS answer
        // for the next; a single report in total is expected across both.
        resolver.handler.obtainMessage(2, timedOut).sendToTarget();
        resolver.handler.obtainMessage(3, timedOut).sendToTarget();
        shadowOf(resolver.handler.getLooper()).idle();

        // the next lookup's HTTP DNS answer comes before its local one
        resolver.timedOut = false;
        DnsRequest next = new DnsRequest();
        next.domain = "game.test";
        next.hdnsIp = ADDRESSES;
        resolver.handler.obtainMessage(1, next).sendToTarget();
        shadowOf(resolver.handler.getLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("UserAction").size());
    }

    @Test
    public void lookupOnMobileWithoutSubscriberIdUsesHttpDns()
    {
        // With no subscriber id on a mobile network the lookup must still go through HTTP DNS and
        // return the server's addresses.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
        Resolver resolver = Resolver.getInstance();
        resolver.init(app, 5000, false);

        assertEquals(ADDRESSES, resolver.getAddrByName("game.test"));
    }

    @Test
    public void lookupBeforeInitAnswersNull()
    {
        // Without init, getAddrByName is expected to return null rather than throw.
        assertNull(Resolver.getInstance().getAddrByName("game.test"));
    }

    @Test
    public void networkTypeForWifiMobileAndNone()
    {
        assertEquals("45005_4g", Cache.getNetworkType(app));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Built from wifi.getSSID() rather than the literal, so the expectation follows whatever
        // quoting the shadow applies to the SSID.
        assertEquals(wifi.getSSID() + "_wifi", Cache.getNetworkType(app));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // No active network gives an empty name, not null.
        assertEquals("", Cache.getNetworkType(app));
    }

    @Test
    public void cipherRoundTripAndIpAddressCheck()
    {
        String hex = HttpDnsUtil.encrypt("game.test", "YOUR_KEY");
        // The 9 bytes of game.test pad to two 8-byte DES blocks, 16 bytes in all, hence 32 hex
        // digits.
        assertTrue(hex.matches("[0-9a-f]{32}"));
        assertEquals("game.test", HttpDnsUtil.decrypt(hex, "YOUR_KEY"));

        assertTrue(HttpDnsUtil.isIpAddress("192.0.2.255"));
        // 256 passes the three-digit pattern but exceeds 255; the next two fail the digit pattern
        // and the four-part count.
        assertFalse(HttpDnsUtil.isIpAddress("192.0.2.256"));
        assertFalse(HttpDnsUtil.isIpAddress("192.0.two.1"));
        assertFalse(HttpDnsUtil.isIpAddress("192.0.2"));
    }

    private void setNetwork(int type, int subtype)
    {
        // Replaces the active network; its type and subtype decide the name Cache.getNetworkType
        // builds.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                        NetworkInfo.State.CONNECTED));
    }
}
