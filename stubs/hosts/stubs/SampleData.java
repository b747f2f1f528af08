/*
 * Sample data for the start and the tests: reads a template (stubs/data/sample.json) and lays it
 * over the days that end today, as the server stand-in's data and the utility stand-in's band data.
 * Not part of the app.
 *
 * Template: openId, days, profile (UserProfile keys), bands (NabuBand), activity (each day, from
 * "hour", one 5-minute sample every 5 minutes for "minutes", with steps, calories, distance in
 * metres, scaled by 1 + (day % 4) / 4), sleep (each night from "hour" (0 = after midnight) for
 * "minutes"; every fourth half hour deep), lastReset (the band reset today at "hour"), live (the
 * band's live reading). Only today's records before now are laid, so the band holds today's.
 */
package stubs;

import com.daltanor.android.nabuopensdk.models.NabuBand;
import com.daltanor.android.nabuopensdk.models.NabuFitness;
import com.daltanor.android.nabuopensdk.models.NabuFitnessData;
import com.daltanor.android.nabuopensdk.models.NabuSleepTracker;
import com.daltanor.android.nabuopensdk.models.SyncTimeModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class SampleData {
    public static final File TEMPLATE = new File("stubs/data/sample.json");

    public final String openId;
    public final FitnessServer.Data server = new FitnessServer.Data();
    public final UtilityApp.Data band = new UtilityApp.Data();
    public final FitnessServer.User user = new FitnessServer.User();

    public SampleData(File template, long nowSec) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode t = mapper.readTree(template);
        openId = t.get("openId").asText();
        user.openId = openId;
        t.get("profile").fields().forEachRemaining(e -> user.profile.put(e.getKey(), e.getValue().asText()));
        for (JsonNode b : t.get("bands")) {
            user.bands.add(mapper.treeToValue(b, FitnessServer.Band.class));
            band.bands.add(mapper.treeToValue(b, NabuBand.class));
        }
        server.users.add(user);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        long todaySec = today.atStartOfDay(zone).toEpochSecond();
        int days = t.get("days").asInt();
        for (int d = 0; d < days; d++) {
            long dayStart = today.minusDays(days - 1 - d).atStartOfDay(zone).toEpochSecond();
            double scale = 1 + (d % 4) / 4.0;
            for (JsonNode a : t.get("activity")) {
                for (int m = 0; m < a.get("minutes").asInt(); m += 5) {
                    FitnessServer.Sample s = new FitnessServer.Sample();
                    s.bandId = a.get("bandId").asText();
                    s.startTime = dayStart + a.get("hour").asInt() * 3600L + m * 60L;
                    s.steps = (int) (a.get("steps").asInt() * scale);
                    s.calories = (int) (a.get("calories").asInt() * scale);
                    s.distance = (int) (a.get("distance").asInt() * scale);
                    s.activeMinutes = 5;
                    if (s.startTime + 300 > nowSec) continue;
                    user.fitness.add(s);
                    if (dayStart == todaySec) band.fitness.add(fitness(s.bandId, FitnessServer.modelOf(user, s.bandId), s.startTime, s.steps, s.distance, s.calories, "00:05"));
                }
            }
            for (JsonNode n : t.get("sleep")) {
                FitnessServer.Sleep s = new FitnessServer.Sleep();
                s.bandId = n.get("bandId").asText();
                int hour = n.get("hour").asInt();
                s.startTime = dayStart + (hour == 0 ? 0 : hour * 3600L - 86400);
                s.endTime = s.startTime + n.get("minutes").asInt() * 60L;
                for (int m = 0; m < n.get("minutes").asInt(); m++) s.data.add((m / 30) % 4 != 0);
                if (s.endTime > nowSec) continue;
                user.sleep.add(s);
                if (dayStart == todaySec) {
                    NabuSleepTracker st = new NabuSleepTracker();
                    st.bandId = s.bandId;
                    st.startTime = s.startTime;
                    st.endTime = s.endTime;
                    st.data = new ArrayList<>(s.data);
                    band.sleep.add(st);
                }
            }
        }
        JsonNode r = t.get("lastReset");
        SyncTimeModel reset = new SyncTimeModel();
        reset.bandId = r.get("bandId").asText();
        reset.lastResetTime = todaySec + r.get("hour").asInt() * 3600L;
        band.lastResets.add(reset);
        JsonNode l = t.get("live");
        for (NabuBand b : band.bands) {
            band.live.add(fitness(b.bandId, b.model, nowSec, l.get("steps").asInt(), l.get("distance").asInt(),
                    l.get("calories").asInt(), String.format("%02d:%02d", l.get("activeMinutes").asInt() / 60, l.get("activeMinutes").asInt() % 60)));
        }
    }

    public static SampleData load() throws IOException {
        return new SampleData(TEMPLATE, System.currentTimeMillis() / 1000);
    }

    public static NabuFitness fitness(String bandId, String model, long start, int steps, int distance, int calories, String active) {
        NabuFitness f = new NabuFitness();
        f.bandId = bandId;
        f.model = model;
        f.startTime = start;
        f.fitness = new NabuFitnessData();
        f.fitness.steps = steps;
        f.fitness.distanceWalked = distance;
        f.fitness.calories = calories;
        f.fitness.activeMinutes = active;
        return f;
    }

    /** The server's samples of a band (null = all) in [fromSec, toSec). */
    public List<FitnessServer.Sample> samples(String bandId, long fromSec, long toSec) {
        List<FitnessServer.Sample> out = new ArrayList<>();
        for (FitnessServer.Sample s : user.fitness) {
            if ((bandId == null || bandId.equals(s.bandId)) && s.startTime >= fromSec && s.startTime < toSec) out.add(s);
        }
        return out;
    }
}
