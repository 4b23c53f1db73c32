/*
 * Runs billing, then HTTP DNS lookups, then an install broadcast against a simulated phone and a
 * local DNS server, printing every log line instead of asserting. The phone setup repeats the one
 * in BillingTest and ResolverTest. Because nothing is checked, the run passes unless a call
 * throws; the printed log is its output.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.tencent.special.httpdns.HttpDnsServer;
import com.tencent.special.httpdns.Resolver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example (README): plays the native game's calls under Robolectric and prints what comes back.
 * Run it with mvn -B test -Dtest=NativeGameExample; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeGameExample
{
    @Test
    public void play() throws Exception
    {
        // Sends every Log call, from any tag, to standard output so the callbacks appear among the
        // println headings.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        // A phone with the store, on a 4g network.
        ComponentName billingService = new ComponentName("com.android.vending", "InAppBillingService");
        // Registering the billing service lets setup succeed; the plain helper still refuses to
        // pay, so startPay is expected to answer Error purchasing as in BillingTest.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(billingService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(billingService,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("450051234567890");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));

        // Port 0 takes a free port; only game.example is served, so localhost falls back to the
        // local lookup.
        HttpServer server = HttpDnsServer.start(0, "YOUR_KEY", Collections.singletonMap("game.example", "192.0.2.10"), 600);
        Resolver.httpDnsServer = "127.0.0.1:" + server.getAddress().getPort();

        System.out.println("== billing: init(activity, 3, 42), startPay(index 1003), payend()");
        GoogleIInAppBillingUtils.getInstance().init(activity, 3, 42);
        GoogleIInAppBillingUtils.getInstance().startPay("{\"index\":1003,\"zoneId\":3,\"uid\":42}");
        GoogleIInAppBillingUtils.getInstance().payend();

        System.out.println("== HTTP DNS: init, then game.example (the server holds it) and localhost (it doesn't)");
        Resolver.getInstance().init(activity, 3000, false);
        // game.example twice: the second lookup is expected to come from the cache filled by the
        // first.
        for (String domain : new String[] {"game.example", "game.example", "localhost"}) {
            System.out.println(domain + " -> " + Resolver.getInstance().getAddrByName(domain));
            // Idling after each lookup prints its report before the next line and lets the next
            // lookup see the cache.
            idleAllLoopers();
        }

        System.out.println("== install referrer broadcast");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        idleAllLoopers();
        server.stop(0);
    }

    /* Lets the resolver's handler finish its report, and the main looper deliver the broadcast. */
    private static void idleAllLoopers()
    {
        // Every looper, so both the resolver's handler and the main looper run their pending work.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}
