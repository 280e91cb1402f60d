/*
 * Tests of the preconditions and edge cases that the jobs rely on: use before configure, refused
 * plays and how they count, server versus client-side V4VC verdicts, daily cap reset and
 * persistence, JSON round-tripping, and checked or conditional downloads with offline reporting.
 * Each test builds its state either directly, through library statics, zone properties or
 * reflection, or through a Host launch, and then checks counters, flags and files.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.example.app.ExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** The rules and error paths that the jobs rest on. **/
public class RulesTest extends Host
{
    @Test public void theLibraryAsksToBeConfiguredFirst() throws Exception
    {
        // The private static ad_manager is cleared by reflection, which makes the library look
        // unconfigured, and any call is then expected to throw with this exact message.
        Field ad_manager = AdColony.class.getDeclaredField("ad_manager");
        ad_manager.setAccessible(true);
        ad_manager.set(null, null);
        try
        {
            new AdColonyVideoAd().isReady();
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("AdColony.configure() must be called before any other AdColony methods.", e.getMessage());
        }
    }

    @Test public void refusalsFinishWithoutAStart() throws Exception
    {
        launch();
        // An unknown zone and a V4VC request on a plain zone are both refused.
        assertFalse(new AdColonyVideoAd("no-such-zone").show(app));
        assertFalse(new AdColonyVideoAd(ExampleActivity.VIDEO_ZONE).showV4VC(app));

        assertTrue(app.playVideo());
        // While a video is playing, further plays are refused.
        assertFalse(app.playVideo());
        assertFalse(app.playVideo());
        JobsTest.finishVideo(openVideo(app));

        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ExampleActivity.VIDEO_ZONE);
        // A max_interval of 1 makes plays alternate: after a play the next request is refused and
        // the one after that is allowed.
        zone.properties.set("max_interval", 1);
        assertTrue(app.playVideo());
        JobsTest.finishVideo(openVideo(app));
        assertFalse(app.playVideo());
        assertTrue(app.playVideo());
        JobsTest.finishVideo(openVideo(app));

        for (AdManager.VideoInfo video : zone.videos) new File(video.video_filepath).delete();
        assertFalse(app.playVideo());
        // Three plays were shown, and the six refusals plus three completed videos make 9
        // finishes, so every refusal counts as a finish with no start.
        assertEquals(3, app.started);
        assertEquals(9, app.finished);

        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(16);
        // launch builds a new ExampleActivity, so the counters start again from 0; at memory class
        // 16 the rewarded play is refused, which gives 0 starts and 1 finish.
        launch();
        assertFalse(app.playRewardedVideo());
        assertEquals(0, app.started);
        assertEquals(1, app.finished);
    }

    @Test public void theV4VCResultComesFromTheServerUnlessClientSide() throws Exception
    {
        launch();
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ExampleActivity.V4VC_ZONE);
        boolean[] results = new boolean[4];
        int[] told = new int[1];
        // Each result's success flag is stored in the order it arrives, and told counts how many
        // have come in.
        AdColony.addV4VCListener((success, name, amount) -> results[told[0]++] = success);
        for (int play = 0; play < 2; play++)
        {
            assertTrue(app.playRewardedVideo());
            JobsTest.finishVideo(openVideo(app));
            // Waiting for the urgent reports to go out lets the server count this play before the
            // next one begins.
            waitFor(() -> !ReportingManager.urgent);
        }
        // The device's count was lost: the server still holds to the cap.
        StateManager.setCurVCPlays(ExampleActivity.V4VC_ZONE, 0);
        assertTrue(app.playRewardedVideo());
        JobsTest.finishVideo(openVideo(app));
        waitFor(() -> told[0] == 3);
        assertTrue(results[0] && results[1]);
        // The server had already granted two on this day, so the third is expected to fail even
        // though the device's own count was reset.
        assertFalse(results[2]);

        // A client-side zone rewards at once, with no answer from the server.
        setConnected(false);
        // With no network and a client-side zone, the reward can only come from the device.
        zone.properties.set("vc_client_side", "YES");
        StateManager.setCurVCPlays(ExampleActivity.V4VC_ZONE, 0);
        assertTrue(app.playRewardedVideo());
        int rewards = app.rewards;
        JobsTest.finishVideo(openVideo(app));
        waitFor(() -> app.rewards == rewards + 5);
    }

    @Test public void theDailyCapStartsAgainOnANewDay() throws Exception
    {
        launch();
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ExampleActivity.V4VC_ZONE);
        zone.setLastVCPlayDate("2000-01-01");
        zone.setCurVCPlays(2);
        // A stored date of another day makes the zone available even with 2 plays recorded. The
        // next award resets the count to 1 with today's date, and one more brings it to the cap of
        // 2.
        assertTrue(zone.V4VCAvailable());
        zone.awardVirtualCurrency();
        assertEquals(AdManager.todaysDate(), zone.getLastVCPlayDate());
        assertEquals(1, zone.getCurVCPlays());
        zone.awardVirtualCurrency();
        assertEquals(2, zone.getCurVCPlays());
        assertFalse(zone.V4VCAvailable());

        // Kept across launches.
        StateManager.unload();
        assertEquals(2, zone.getCurVCPlays());
    }

    @Test public void jsonReadsAndWritesTheSameValues() throws Exception
    {
        String text = "{\"a\":\"x \\\"y\\\"\",\"n\":3,\"f\":1.5,\"t\":true,\"z\":null,\"list\":[1,\"2\",[],{}]}";
        JSON.JSObject value = JSON.parse(text);
        // Serialising the parsed value is expected to give back exactly the input text, including
        // the escaped quotes and the null.
        assertEquals(text, value.toJSON());
        assertEquals("x \"y\"", value.getString("a"));
        assertEquals(3, value.getInt("n"));
        // A missing key or an index out of range gives the default value passed in, and a string
        // element "2" converts to the int 2.
        assertEquals(2, value.get("list").getInt("missing", 2));
        assertEquals(2, ((JSON.JSArray) value.get("list")).get(1).toInt());
        // A key present with a null value is still contained, yet get returns null for it.
        assertTrue(value.contains("z"));
        assertNull(value.get("z"));
        assertEquals("d", ((JSON.JSArray) value.get("list")).getString(9, "d"));
        assertNull(JSON.parse("not json"));
        // Text that is not JSON, or that has anything after the first value, parses to null.
        assertNull(JSON.parse("{} {}"));
    }

    @Test public void downloadsKeepOnlyWholeCheckedFiles() throws Exception
    {
        launch();
        String url = "http://www.adserver.example/media/video1.mp4";
        File file = new File(AdColony.adManager().data_dir, "check.mp4");

        // A wrong hash is expected to fail and leave neither the file nor its .part file behind.
        DataDownloader wrong = new DataDownloader(url, file.getPath(), 0, "0000");
        wrong.run();
        assertFalse(wrong.success);
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());

        DataDownloader first = new DataDownloader(url, file.getPath(), 0, null);
        first.run();
        assertTrue(first.success && file.exists() && first.timestamp > 0);
        // The second run passes the first run's timestamp and is expected to succeed without
        // rewriting the file, since lastModified stays at 0.
        file.setLastModified(0);
        DataDownloader again = new DataDownloader(url, file.getPath(), first.timestamp, null);
        again.run();
        assertTrue(again.success);
        assertEquals(first.timestamp, again.timestamp);
        assertEquals(0, file.lastModified());

        // A file the server does not have gives null.
        assertNull(DataDownloader.download("http://www.adserver.example/media/none.mp4"));
        server.offline = true;
        // While the server is offline a submitted URL is expected to remain queued, with urgent
        // set.
        ReportingManager.submitTrackingURL("http://tracker.example/kept");
        ReportingManager.synchronizedSubmit();
        assertTrue(ReportingManager.urgent);
        assertEquals(1, ReportingManager.queue.size());
    }
}
