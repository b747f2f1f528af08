package com.daltanor.android.nabuopensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;

import stubs.AppHost;
import stubs.FitnessServer;

/** Shared setup: the server stand-in with a little data (no utility app), a stored sign-in, and a listener that records its call. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** 2024-05-14 00:00 local time (seconds) and the same day in "Nabu time" (UTC midnight). */
    static final long D = LocalDate.of(2024, 5, 14).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    static final long ND = 1715644800L;

    AppHost host;
    Application app;
    NabuOpenSDK sdk;
    FitnessServer server;
    private volatile String called;
    private volatile Object[] args;

    @Before
    public void setUpServer() throws Exception {
        FitnessServer.User u = new FitnessServer.User();
        u.openId = "u1";
        u.profile.put("nickName", "ann");
        u.profile.put("height", "170");
        u.bands.add(band("b1", "m1"));
        u.bands.add(band("b2", "m2"));
        u.fitness.add(sample("b1", D + 3600, 100));
        u.fitness.add(sample("b1", D + 3900, 50));
        u.fitness.add(sample("b2", D + 4200, 7));
        u.fitness.add(sample("b1", D + 86400 + 3600, 30));
        u.sleep.add(sleep(D + 1800));
        u.sleep.add(sleep(D + 86400 + 1800));
        u.pulse.add(Map.of("time", D + 60, "bpm", 70));
        u.pulse.add(Map.of("time", D + 120, "bpm", 72));
        u.pulse.add(Map.of("time", D + 86400, "bpm", 60));
        u.hi5.add(Map.of("time", D + 300, "from", "u2"));
        u.hi5.add(Map.of("time", D + 86400, "from", "u2"));
        FitnessServer.Data data = new FitnessServer.Data();
        data.users.add(u);
        host = new AppHost(data, "u1", null);
        app = host.app;
        server = host.server;
        sdk = NabuOpenSDK.getInstance(app);
    }

    @After
    public void stopServer() {
        host.stop();
    }

    private static FitnessServer.Band band(String id, String model) {
        FitnessServer.Band b = new FitnessServer.Band();
        b.bandId = id;
        b.model = model;
        b.name = "Band " + id;
        return b;
    }

    private static FitnessServer.Sample sample(String band, long t, int steps) {
        FitnessServer.Sample s = new FitnessServer.Sample();
        s.bandId = band;
        s.startTime = t;
        s.steps = steps;
        s.distance = steps * 7 / 10;
        return s;
    }

    /** Ten minutes asleep from t: six light, four deep. */
    private static FitnessServer.Sleep sleep(long t) {
        FitnessServer.Sleep s = new FitnessServer.Sleep();
        s.bandId = "b1";
        s.startTime = t;
        s.endTime = t + 600;
        s.data.addAll(Arrays.asList(true, true, false, false, true, true, false, true, false, true));
        return s;
    }

    /** Stores what a sign-in of u1 leaves behind: the client id, the refresh and the access token. */
    void signIn(String scope) {
        FitnessServer.Tokens t = server.issueTokens("u1", scope);
        SharedPrefs.putString(app, "CLIENT_ID", "app1");
        sdk.saveTokenCache(app, new AccessToken(t.accessToken(), t.expiresIn(), t.scope(), System.currentTimeMillis(), t.openId()),
                new RefreshToken(t.refreshToken()));
    }

    /** A listener of the given type that records the method called and its arguments. */
    <T> T cb(Class<T> type) {
        called = null;
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "cb";
            args = a;
            called = m.getName();
            return null;
        }));
    }

    /** Idles the main looper until the listener is called; asserts the method and returns its first argument. */
    Object await(String method) {
        if (!host.runUntil(() -> called != null, 10000)) fail("no answer for " + method);
        assertEquals(called + " " + Arrays.toString(args), method, called);
        return args == null ? null : args[0];
    }
}
