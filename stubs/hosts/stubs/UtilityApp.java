/*
 * Stand-in for the companion utility app (package com.tallavik.android.nabuutility) and the band it
 * talks to: a host program and a device these machines lack. It is not the real app: it
 * answers the SDK's bound-service message and broadcasts, worked out from the SDK's own code.
 * Used by the start and by tests, never by the app's own code.
 *
 * UtilityApp.install(application, server, openId, data) registers the package with Robolectric's
 * package manager, hands the Messenger binder for the bind to NabuAuthenticatorService and registers
 * the receivers on the application context. Tokens for openId come from the server stand-in, so REST
 * calls after a utility sign-in are accepted. The band's records come from data (also readable from
 * JSON: {"bands": [NabuBand], "fitness": [NabuFitness], "sleep": [NabuSleepTracker],
 * "lastResets": [SyncTimeModel], "live": [NabuFitness]}); times in seconds.
 */
package stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuGoal;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;
import com.daltanor.android.nabuopensdk.models.SyncTimeModel;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

public class UtilityApp {

    public static final String PACKAGE = "com.tallavik.android.nabuutility";
    public static final String SERVICE = "com.tallavik.android.nabuutility.services.NabuAuthenticatorService";
    private static final String SDK = "com.daltanor.android.nabuopensdk.";

    /** What the band holds. */
    public static class Data {
        public List<NabuBand> bands = new ArrayList<>();
        public List<NabuFitness> fitness = new ArrayList<>();
        public List<NabuSleepTracker> sleep = new ArrayList<>();
        public List<SyncTimeModel> lastResets = new ArrayList<>();
        public List<NabuFitness> live = new ArrayList<>();
    }

    private final ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final Application app;
    private final FitnessServer server;
    private final String openId;
    public final Data data;
    /** When set, sign-in requests are refused (message 300). */
    public boolean refuse;
    /** The last goal the SDK wrote to the band, null until one is written. */
    public NabuGoal lastGoal;
    private final Set<String> liveEnabled = new HashSet<>();

    private UtilityApp(Application app, FitnessServer server, String openId, Data data) {
        this.app = app;
        this.server = server;
        this.openId = openId;
        this.data = data;
    }

    /** Installs the utility app into the Robolectric host and returns it. */
    public static UtilityApp install(Application app, FitnessServer server, String openId, Data data) {
        UtilityApp u = new UtilityApp(app, server, openId, data);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), u::onMessage));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(new ComponentName(PACKAGE, SERVICE)),
                new ComponentName(PACKAGE, SERVICE), service.getBinder());
        u.receive("com.tallavik.android.nabu.devicelist.broadcast", i ->
                u.reply(SDK + "band.list", "ADDRESSES", u.data.bands));
        u.receive("com.tallavik.android.nabu.fitness.data.broadcast", i -> u.reply(
                "com.tallavik.android.nabuopensdk.fitness.data.broadcast", "EXTRA_NABU_FITNESS_DATA",
                select(u.data.fitness, f -> of(i, f.bandId) && f.startTime >= start(i))));
        u.receive("com.tallavik.android.nabu.sleep.data.broadcast", i -> u.reply(
                "com.tallavik.android.nabuopensdk.sleep.data.broadcast", "EXTRA_NABU_SLEEP_DATA",
                select(u.data.sleep, s -> of(i, s.bandId) && s.endTime >= start(i))));
        u.receive("com.tallavik.android.nabu.last.reset.time.broadcast", i -> u.reply(
                "com.tallavik.android.nabuopensdk.last.reset.time.data.broadcast", "EXTRA_NABU_LAST_RESET_TIME",
                select(u.data.lastResets, r -> of(i, r.bandId) && r.lastResetTime >= start(i))));
        u.receive("com.tallavik.android.nabu.fitness.broadcast", u::onFitnessSwitch);
        u.receive("com.tallavik.android.nabu.goal.broadcast", i -> {
            try {
                u.lastGoal = u.mapper.readValue(i.getStringExtra("EXTRA_NABU_GOAL"), NabuGoal.class);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
        return u;
    }

    /** The band takes a new live reading; sent to the SDK while live data is enabled for the band. */
    public void pushLive(NabuFitness reading) {
        data.live.removeIf(f -> f.bandId.equals(reading.bandId));
        data.live.add(reading);
        if (liveEnabled.contains(reading.bandId)) sendLive(reading);
    }

    // ---- sign-in: message 199 -> 299 with the server's tokens, or 300

    private boolean onMessage(Message m) {
        if (m.what != 199 || m.replyTo == null) return false;
        Bundle in = m.getData();
        Message r = Message.obtain(null, refuse ? 300 : 299);
        Bundle out = new Bundle();
        out.putString("RAND_STRING", in.getString("RAND_STRING"));
        if (!refuse) {
            FitnessServer.Tokens t = server.issueTokens(openId, in.getString("scope"));
            out.putString("RESP1", t.accessToken());
            out.putString("RESP2", t.refreshToken());
            out.putInt("RESP3", t.expiresIn());
            out.putString("RESP4", t.tokenType());
        }
        r.setData(out);
        try {
            m.replyTo.send(r);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    // ---- live data

    private void onFitnessSwitch(Intent i) {
        String bandId = i.getStringExtra("NABU_BAND_ID");
        if (!i.getBooleanExtra("ENABLE_FITNESS", false)) {
            liveEnabled.remove(bandId);
            return;
        }
        liveEnabled.add(bandId);
        Intent state = new Intent(SDK + "band.status").putExtra("BAND_ID", bandId)
                .putExtra("MODEL", i.getStringExtra("NABU_MODEL")).putExtra("NEW_STATE", 2);
        app.sendBroadcast(state);
        for (NabuFitness f : data.live) if (bandId.equals(f.bandId)) sendLive(f);
    }

    private void sendLive(NabuFitness f) {
        byte[] p = new byte[20];
        put(p, 4, f.fitness.steps);
        put(p, 6, f.fitness.distanceWalked);
        put(p, 8, f.fitness.calories);
        String[] hm = (f.fitness.activeMinutes == null ? "0:0" : f.fitness.activeMinutes).split(":");
        p[10] = (byte) Integer.parseInt(hm[0].trim());
        p[11] = (byte) Integer.parseInt(hm[1].trim());
        app.sendBroadcast(new Intent(SDK + "fitness.enable").putExtra("BAND_ID", f.bandId)
                .putExtra("MODEL", f.model).putExtra("DATA", p));
    }

    private static void put(byte[] p, int at, int value) {
        p[at] = (byte) (value >> 8);
        p[at + 1] = (byte) value;
    }

    // ---- broadcasts

    private void receive(String action, Consumer<Intent> h) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { h.accept(intent); }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }

    private void reply(String action, String extra, List<?> records) {
        try {
            app.sendBroadcast(new Intent(action).putExtra(extra, mapper.writeValueAsString(records)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> List<T> select(List<T> all, Predicate<T> keep) {
        return all.stream().filter(keep).collect(Collectors.toList());
    }

    /** An empty or absent EXTRA_BAND_ID asks for every band. */
    private static boolean of(Intent i, String bandId) {
        String wanted = i.getStringExtra("EXTRA_BAND_ID");
        return wanted == null || wanted.isEmpty() || wanted.equals(bandId);
    }

    private static long start(Intent i) { return i.getLongExtra("EXTRA_START_TIME", 0); }
}
