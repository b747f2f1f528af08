/*
 * Runs the SDK's server-backed calls against a local test server, which SdkTestBase seeds with
 * user u1, two bands and timed fitness, sleep, pulse and hi5 records. Most tests store a sign-in,
 * call one SDK method with a recording listener from cb, and use await to idle until that listener
 * fires. Each test then checks the callback name and its first argument. Expected counts follow
 * from which seeded records fall inside each queried range.
 */
package com.daltanor.android.nabuopensdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.daltanor.android.nabuopensdk.interfaces.*;
import com.daltanor.android.nabuopensdk.models.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

public class NabuOpenSDKTest extends SdkTestBase {

    @Test
    public void webLoginStoresTokensAndSignsIn() throws Exception {
        // Without stored tokens, initiate starts ActivityWebView; the test builds that started
        // activity to reach its WebView.
        sdk.initiate(app, "app1", new String[]{"fitness"}, cb(NabuAuthListener.class));
        ActivityWebView activity = Robolectric.buildActivity(ActivityWebView.class, shadowOf(app).getNextStartedActivity()).setup().get();
        WebView webView = ((FragmentWebView) activity.getFragmentManager().findFragmentById(android.R.id.content)).webView;
        // Opens the page the WebView was sent to, without following redirects, so the 302 Location
        // carrying the tokens can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String location = page.getHeaderField("Location");
        // Hands the redirect to the WebViewClient, which must claim it and finish the sign-in.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        assertEquals("Authentication Success", await("onAuthSuccess"));
        // The stored refresh token is the one in the redirect's query.
        assertEquals(Uri.parse(location).getQueryParameter("refresh_token"), RefTokenStore.loadRefreshToken(app).refreshToken);
        assertEquals("u1", TokenManager.loadToken(app).openId);
        // The login activity closes itself after success.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkAppAuthorizedRefreshesUntilRevoked() throws Exception {
        signIn("fitness");
        sdk.checkAppAuthorized(app, cb(AuthCheckCallback.class));
        // The first check succeeds with the stored tokens.
        assertEquals(true, await("onSuccess"));
        assertEquals("u1", TokenManager.loadToken(app).openId);
        server.revokeTokens("u1");
        sdk.checkAppAuthorized(app, cb(AuthCheckCallback.class));
        // After revocation the check fails, with the listener given the string "400:".
        assertEquals("400:", await("onFailed"));
    }

    @Test
    public void getCurrentScopes() throws Exception {
        signIn("fitness profile");
        sdk.getCurrentScopes(app, cb(ScopeCheckListener.class));
        // The space-separated scope string given at sign-in comes back split into an array.
        assertArrayEquals(new String[]{"fitness", "profile"}, (String[]) await("onSuccess"));
    }

    @Test
    public void getBandList() throws Exception {
        signIn("fitness");
        sdk.getBandList(app, cb(BandListListener.class));
        NabuBand[] bands = (NabuBand[]) await("onReceiveData");
        assertEquals(2, bands.length);
        // Bands come back in seeded order, so index 1 is b2/m2.
        assertEquals("b2", bands[1].bandId);
        assertEquals("m2", bands[1].model);
    }

    @Test
    public void getCurrentUserID() throws Exception {
        signIn("fitness");
        sdk.getCurrentUserID(app, cb(UserIDListener.class));
        assertEquals("u1", await("onReceiveData"));
    }

    @Test
    public void getUserProfile() throws Exception {
        signIn("fitness");
        sdk.getUserProfile(app, cb(UserProfileListener.class));
        UserProfile profile = (UserProfile) await("onReceiveData");
        assertEquals("ann", profile.nickName);
        assertEquals("170", profile.height);
    }

    @Test
    public void getFitnessDataFiltersTimeAndBand() throws Exception {
        signIn("fitness");
        // Range D..D+3900 on b1 matches the samples at D+3600 (100 steps) and D+3900 (50). b2's
        // sample at D+4200 and the next day's are left out, and the end bound counts as inside.
        sdk.getFitnessData(app, D, D + 3900, "b1", "m1", cb(FitnessListener.class));
        NabuFitness[] samples = (NabuFitness[]) await("onReceiveData");
        assertEquals(2, samples.length);
        assertEquals(D + 3900, samples[1].startTime);
        assertEquals(50, samples[1].fitness.steps);
        // Distance is seeded as steps * 7 / 10, so 50 * 7 / 10 = 35.
        assertEquals(35, samples[1].fitness.distanceWalked);
    }

    @Test
    public void getFitnessHistorySumsEachDayAndBand() throws Exception {
        signIn("fitness");
        // Two local days from D. Day one has b1 (100 + 50 = 150) and b2 (7), and day two has b1
        // (30), so there are three entries.
        sdk.getFitnessHistoryData(app, D, D + 2 * 86400 - 1, false, cb(FitnessHistoryListener.class));
        NabuFitnessHistory[] days = (NabuFitnessHistory[]) await("onReceiveData");
        assertEquals(3, days.length);
        // Dates come back as ND, the UTC-midnight form, not the local-midnight D.
        assertEquals(ND, days[0].startDate);
        assertEquals("b1", days[0].bandId);
        assertEquals(150, days[0].fitness.steps);
        assertEquals(ND + 86400, days[2].startDate);
        assertEquals(30, days[2].fitness.steps);
    }

    @Test
    public void getSleepHistory() throws Exception {
        signIn("fitness");
        // Only the night starting at D+1800 lies in this one-day range.
        sdk.getSleepHistoryData(app, D, D + 86399, false, cb(SleepHistoryListener.class));
        NabuSleepHistory[] days = (NabuSleepHistory[]) await("onReceiveData");
        assertEquals(1, days.length);
        assertEquals(ND, days[0].startDate);
        // Of the ten seeded flags, six are true and four false, so false is counted as deep and
        // true as light.
        assertEquals(4, days[0].deepSleep);
        assertEquals(6, days[0].lightSleep);
        // All ten minutes of the 600-second span count as asleep, giving 100.
        assertEquals(100f, days[0].efficiency, 0.01f);
    }

    @Test
    public void unreadableAnswersReachTheListenerAsFailures() throws Exception {
        signIn("fitness");
        // Held in an array so the handler lambda reads whatever body the test sets later.
        String[] body = {"oops"};
        // Port 0 lets the system pick a free port, read back through getAddress below.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            byte[] b = body[0].getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        broken.start();
        // Sets this property so that the calls below are answered by the broken server.
        System.setProperty("nabu.server.url", "http://127.0.0.1:" + broken.getAddress().getPort());
        try {
            sdk.getSleepHistoryData(app, D, D + 86399, false, cb(SleepHistoryListener.class));
            await("onReceiveFailed");
            // The other sleep-history overload must fail on the same unreadable answer.
            sdk.getSleepHistoryData(app, 7, cb(SleepHistoryListener.class));
            await("onReceiveFailed");
            sdk.getCurrentUserID(app, cb(UserIDListener.class));
            await("onReceiveFailed");
            body[0] = "null";
            sdk.getCurrentUserID(app, cb(UserIDListener.class));
            // A body of JSON null is reported as an invalid token, not as a generic failure.
            assertEquals("InvalidTokenException", await("onReceiveFailed"));
        } finally {
            // Stops the extra server even when an await fails.
            broken.stop(0);
        }
    }

    @Test
    public void getSleepTrackerData() throws Exception {
        signIn("fitness");
        sdk.getSleepTrackerData(app, D, D + 86399, cb(SleepTrackerListener.class));
        NabuSleepTracker[] nights = (NabuSleepTracker[]) await("onReceiveData");
        assertEquals(1, nights.length);
        // D+1800 plus 600 seconds gives D+2400.
        assertEquals(D + 2400, nights[0].endTime);
        assertEquals(10, nights[0].data.size());
        // Index 2 of the seeded flags is false.
        assertEquals(false, nights[0].data.get(2));
    }

    @Test
    public void sendNotificationReachesServer() throws Exception {
        signIn("fitness");
        NabuNotification n = new NabuNotification();
        n.text1 = "Hello";
        n.text2 = "World";
        sdk.sendNotification(app, n, cb(SendNotificationListener.class));
        assertEquals("Success", await("onSuccess"));
        // The server keeps what it received: the texts arrive as textline1 and textline2, with the
        // sender's openId.
        Map<String, String> sent = server.notifications().get(0);
        assertEquals("Hello", sent.get("textline1"));
        assertEquals("World", sent.get("textline2"));
        assertEquals("u1", sent.get("openId"));
    }

    @Test
    public void getPulseDataInRange() throws Exception {
        signIn("fitness");
        // Pulse and hi5 ranges are in milliseconds. D+60 and D+120 fall inside the hour and
        // D+86400 does not, giving 2.
        sdk.getPulseData(app, D * 1000, (D + 3600) * 1000, cb(PulseListener.class));
        assertEquals(2, ((PulseData[]) await("onReceiveData")).length);
    }

    @Test
    public void getHi5DataInRange() throws Exception {
        signIn("fitness");
        sdk.getHi5Data(app, D * 1000, (D + 3600) * 1000, cb(Hi5Listener.class));
        // Only the hi5 at D+300 lies inside the hour.
        assertEquals(1, ((Hi5Data[]) await("onReceiveData")).length);
    }

    @Test
    public void clipboardCreateReadDelete() throws Exception {
        signIn("fitness");
        // Includes a byte above 127 to show bytes survive the Base64 round trip unchanged.
        byte[] secret = {1, 2, 3, (byte) 250};
        sdk.createUpdateClipboard(app, "note", secret, "hi".getBytes(), cb(CreateUpdateClipboardListener.class));
        await("onReceiveData");
        assertEquals("note", server.clipboard("u1").get("message"));
        sdk.readMyClipboard(app, cb(ReadClipboardListener.class));
        ClipboardData mine = ((ClipboardData[]) await("onReceiveData"))[0];
        assertEquals("note", mine.message);
        assertArrayEquals(secret, Base64.decode(mine.privateData, Base64.URL_SAFE));
        // u9 has no clipboard, so only u1's entry comes back.
        sdk.readClipboard(app, new String[]{"u1", "u9"}, cb(ReadClipboardListener.class));
        ClipboardData[] read = (ClipboardData[]) await("onReceiveData");
        assertEquals(1, read.length);
        assertEquals("hi", new String(Base64.decode(read[0].publicData, Base64.URL_SAFE)));
        sdk.deleteMyClipboard(app, cb(DeleteClipboardListener.class));
        await("onReceiveData");
        // After the delete the server holds no clipboard for u1.
        assertNull(server.clipboard("u1"));
    }

    @Test
    public void mistakesGiveTheirMessages() throws Exception {
        // No sign-in has been stored yet, so the call fails for lack of a token.
        sdk.getBandList(app, cb(BandListListener.class));
        assertEquals("InvalidTokenException", await("onReceiveFailed"));
        // A start after the end is refused as a validation error.
        sdk.getPulseData(app, 2000, 1000, cb(PulseListener.class));
        assertEquals("ValidationException", await("onReceiveFailed"));
        // An empty client id and an empty scope list are each refused through onAuthFailed.
        sdk.initiate(app, "", new String[]{"fitness"}, cb(NabuAuthListener.class));
        assertEquals("INVALID CLIENT_ID", await("onAuthFailed"));
        sdk.initiate(app, "app1", new String[0], cb(NabuAuthListener.class));
        assertEquals("INVALID SCOPE", await("onAuthFailed"));
        signIn("fitness");
        // Reading with an empty id list fails with this message.
        sdk.readClipboard(app, new String[0], cb(ReadClipboardListener.class));
        assertEquals("userID list is empty.", await("onReceiveFailed"));
    }
}
