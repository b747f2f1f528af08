/*
 * The host's part of running the app under Robolectric, which does less than a phone: it starts the
 * server stand-in and installs the utility-app stand-in, creates the app's service when the app
 * binds it, opens each activity the app starts and runs the main looper. Used by the start and by
 * tests, never by the app's own code.
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallavik.android.fitness.ActivitySplash;
import com.tallavik.android.fitness.service.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final FitnessServer server;
    public final UtilityApp utility;
    /** Every activity opened, the last one on top. */
    public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public AppHost(SampleData sample) throws Exception {
        this(sample.server, sample.openId, sample.band);
    }

    /** Starts the server with serverData, installs the utility app for openId with bandData (none if null). */
    public AppHost(FitnessServer.Data serverData, String openId, UtilityApp.Data bandData) throws Exception {
        // A new process: singletons of an earlier run hold an earlier application.
        reset("com.daltanor.android.nabuopensdk.NabuOpenSDK", "instance");
        reset("com.daltanor.android.nabuopensdk.RequestQueueHolder", "instance");
        reset("com.tallavik.android.fitness.data.CupboardSQLiteOpenHelper", "sqlite");
        reset("com.tallavik.android.fitness.utils.GraphState", "instance");
        reset("android.support.v4.content.LocalBroadcastManager", "mInstance");
        LocalBroadcastManager.getInstance(app); // made now: late answers to an earlier run must not make it
        server = new FitnessServer(serverData);
        server.start();
        System.setProperty("nabu.server.url", server.baseUrl());
        utility = bandData == null ? null : UtilityApp.install(app, server, openId, bandData);
        AppService service = Robolectric.setupService(AppService.class);
        Intent bind = new Intent(app, AppService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AppService.class), service.onBind(bind));
    }

    private static void reset(String type, String field) throws Exception {
        java.lang.reflect.Field f = Class.forName(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Stops the server and drops the host setting. */
    public void stop() {
        System.clearProperty("nabu.server.url");
        server.stop();
    }

    /** Opens the launcher screen, as a tap on the app's icon does. */
    public ActivitySplash launch() {
        return (ActivitySplash) open(new Intent(app, ActivitySplash.class));
    }

    /** The activity on top. */
    public Activity top() {
        return opened.get(opened.size() - 1).get();
    }

    /** Runs the main looper, opening started activities, until done holds or timeoutMs passes. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the clock keeps pace
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                continue;
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for ms, opening started activities. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        if (!opened.isEmpty()) {
            ActivityController<? extends Activity> prev = opened.get(opened.size() - 1);
            prev.pause().stop();
            if (prev.get().isFinishing()) prev.destroy();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            opened.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of every shown TextView (buttons included) in the window, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the view into target/screens/name.png. */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
