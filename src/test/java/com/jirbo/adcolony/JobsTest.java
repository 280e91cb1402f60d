/*
 * Tests that run each library job end to end from the example app against the local AdServer. The
 * jobs covered are configuring and downloading, playback with its end screen and buttons, tablet
 * overlay, reporting, rewarded play to the daily cap, popups, resuming, device ID and session
 * reporting. Each test launches the app, drives video activities and the main looper through the
 * Host helpers, and then checks the app's counters, library statics and the requests the server
 * recorded. The helpers at the end draw the overlay, tap its end-screen buttons at their drawn
 * positions and read dialog views.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.example.app.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.util.List;

/** One test a job of the library, run from the example app against the stand-in ad server. **/
public class JobsTest extends Host
{
    @Test public void configureDownloadsAndKeepsTheAds() throws Exception
    {
        // A file that no ad names is placed in the library's data folder; the test expects
        // configure to delete it.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".adc");
        dir.mkdirs();
        File stale = new File(dir, "old-video.mp4");
        stale.createNewFile();
        Context context = RuntimeEnvironment.getApplication();
        // The spaces and the ampersand in the carrier name check that the query encodes them as
        // %20 and %26 and does not split the field.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("T Mobile & Co");

        launch();
        assertTrue(AdColony.isConfigured());
        // The ad config comes over HTTPS, with the carrier's name kept whole in its query.
        List<adserver.AdServer.Request> configs = server.requests("https://www.adserver.example/clients/index.php?section=serve&action=adConfig");
        assertFalse(configs.isEmpty());
        assertTrue(configs.get(0).url.contains("&network=T%20Mobile%20%26%20Co&"));
        assertFalse(AdColony.isTablet());
        for (String name : new String[] { "video1.mp4", "video2.mp4", "endcard.png", "info-icon-normal.png", "continue-icon-pushed.png" })
            assertTrue(name, new File(dir, name).length() > 0);
        assertFalse(stale.exists());

        // A later launch with no server plays from what was saved.
        server.offline = true;
        launch();
        assertTrue(new AdColonyVideoAd(ExampleActivity.VIDEO_ZONE).isReady());
    }

    @Test public void adsAreReadyOnceDownloaded() throws Exception
    {
        server.offline = true;
        launch();
        // The ad built with no zone still needs downloaded media to be ready, and here nothing has
        // been downloaded yet.
        assertFalse(new AdColonyVideoAd().isReady());
        server.offline = false;
        launch();
        AdColonyVideoAd ad = new AdColonyVideoAd();
        assertTrue(ad.isReady());
        // With no zone given, the ad is expected to pick one of the configured zones by itself.
        assertNotNull(ad.zone_id);
        assertTrue(new AdColonyVideoAd(ExampleActivity.V4VC_ZONE).isReady());
    }

    @Test public void playsAVideoWithItsCountdownThenTheEndScreen() throws Exception
    {
        launch();
        assertTrue(app.playVideo());
        // started is counted during show, before any video activity is opened.
        assertEquals(1, app.started);
        AdColonyVideo video = openVideo(app);
        assertTrue(video instanceof AdColonyFullscreen);
        playFor(1000);
        // At 1000 ms of a 2000 ms video the overlay's first drawn text is the countdown; after
        // 2100 ms the video is finished and the overlay draws no text at all.
        assertEquals("Your app will resume in 1 second", drawnText(video));
        playFor(1100);
        assertTrue(AdColonyVideo.video_finished);
        assertEquals("", drawnText(video));
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ExampleActivity.VIDEO_ZONE);
        assertEquals(1, zone.getCurPlays());
        assertEquals("ad101", video.video_ad.video_info.adID());
        // One play is expected to move the zone's playlist index from 0 to 1, so the next play
        // takes the next ad.
        assertEquals(1, StateManager.getPlaylistIndex(ExampleActivity.VIDEO_ZONE));
        tap(video, 4);

        assertTrue(app.playVideo());
        assertEquals("ad102", AdColonyVideo.video_ad.video_info.adID());
        // finished is 2 at this point because the continue tap on the first video counted one
        // finish and this video counts the second.
        finishVideo(openVideo(app));
        assertEquals(2, app.finished);

        // The playlist's next ad is not downloaded: another one plays.
        new File(zone.videos.get(0).video_filepath).delete();
        assertTrue(app.playVideo());
        // The file of the zone's first video is removed, and the test expects ad102 to play in
        // place of the playlist's choice.
        assertEquals("ad102", AdColonyVideo.video_ad.video_info.adID());
    }

    /**
     * An xlarge landscape screen makes isTablet true, and playback is then expected in
     * AdColonyOverlay rather than AdColonyFullscreen.
     */
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    @Test public void tabletsPlayInTheOverlay() throws Exception
    {
        launch();
        assertTrue(AdColony.isTablet());
        assertTrue(app.playVideo());
        AdColonyVideo video = openVideo(app);
        assertTrue(video instanceof AdColonyOverlay);
        finishVideo(video);
    }

    @Test public void endScreenButtons() throws Exception
    {
        launch();
        app.playVideo();
        AdColonyVideo video = openVideo(app);
        // 2100 ms gets past the 2000 ms video to the end screen, where the buttons are drawn.
        playFor(2100);

        tap(video, 1);
        Intent info = shadowOf(video).getNextStartedActivity();
        assertEquals(AdColonyBrowser.class.getName(), info.getComponent().getClassName());
        AdColonyBrowser browser = Robolectric.buildActivity(AdColonyBrowser.class, info).setup().get();
        // The browser's WebView is the first child of its content view, and its last loaded URL
        // shows which page the info button opened.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.adserver.example/ads/info101.html", shadowOf(page).getLastLoadedUrl());

        tap(video, 2);
        Intent buy = shadowOf(video).getNextStartedActivity();
        // The buy button is expected to hand a VIEW intent for the store page to the system, not
        // to open the browser.
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("market://details?id=com.example.game", buy.getDataString());

        tap(video, 3);
        // Replay restarts playback, so video_finished is false until another 2100 ms pass, and
        // app.finished stays 0 because a replay is not a finish.
        assertFalse(AdColonyVideo.video_finished);
        playFor(2100);
        assertTrue(AdColonyVideo.video_finished);
        assertEquals(0, app.finished);

        // Back on the end screen closes the video and counts exactly one finish.
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(video.isFinishing());
        assertEquals(1, app.finished);
    }

    @Test public void reportsReachTheTrackingServer() throws Exception
    {
        launch();
        // With no network every report stays queued, so after 1500 ms the server has recorded no
        // tracking request.
        setConnected(false);
        app.playVideo();
        AdColonyVideo video = openVideo(app);
        playFor(2100);
        tap(video, 1);
        tap(video, 2);
        tap(video, 3);
        playFor(2100);
        tap(video, 4);
        Thread.sleep(1500);
        assertTrue(server.requests("tracking_1_9_6").isEmpty());

        // Queued reports outlive the app.
        ReportingManager.queue.clear();
        ReportingManager.configure();
        setConnected(true);
        // urgent turning false is taken as the queue having been sent.
        waitFor(() -> !ReportingManager.urgent);
        // The fields are matched as one substring, so they must appear in the URL in exactly this
        // order.
        String fields = "&dev_id=" + AdColony.getDeviceID() + "&app_id=app0001&zid=vz0001&ad_id=ad101";
        for (String action : new String[] { "acVidRequestTrack", "acVidStartTrack", "acVidInfoTrack", "acVidDownloadTrack", "acVidContinueTrack" })
            assertFalse(action, server.requests(action + fields).isEmpty());
        // Two request reports and one impression each with replay 0 and replay 1 come from the
        // first play and its replay.
        assertEquals(2, server.requests("acVidRequestTrack" + fields).size());
        assertEquals(1, server.requests("acVidImpressionTrack" + fields + "&replay=0&v4vc=0").size());
        assertEquals(1, server.requests("acVidImpressionTrack" + fields + "&replay=1&v4vc=0").size());
        List<adserver.AdServer.Request> starts = server.requests("tracker.example/start");
        assertEquals(2, starts.size());
        // The third-party start URL must have had its macros replaced, with ts and r taken from
        // the ad's tracking_timestamp and tracking_rand.
        assertFalse(starts.get(0).url.contains("[ADCOLONY"));
        assertTrue(starts.get(0).url.contains("ts=" + video.video_ad.tracking_timestamp + "&r=" + video.video_ad.tracking_rand));
        assertEquals(1, server.requests("tracker.example/info").size());
        assertEquals(1, server.requests("tracker.example/buy").size());
        assertEquals(2, server.requests("tracker.example/impression").size());
    }

    @Test public void rewardedVideoToTheDailyCap() throws Exception
    {
        launch();
        // This listener fails the test if it is ever called, so any V4VC result reaching it would
        // show that removal did not work.
        AdColonyV4VCListener removed = (success, name, amount) -> { throw new AssertionError("told after removal"); };
        AdColony.addV4VCListener(removed);
        AdColony.removeV4VCListener(removed);
        AdColonyVideoAd ad = new AdColonyVideoAd(ExampleActivity.V4VC_ZONE);
        assertTrue(ad.getV4VCAvailable());
        // 5 coins and a cap of 2 plays come from the V4VC zone's server config.
        assertEquals(5, ad.getV4VCAmount());
        assertEquals("coins", ad.getV4VCName());
        assertEquals(2, ad.getV4VCPlayCap());

        for (int play = 1; play <= 2; play++)
        {
            assertTrue(app.playRewardedVideo());
            finishVideo(openVideo(app));
            assertEquals(play, ad.getV4VCPlays());
            final int rewards = 5 * play;
            // The reward arrives asynchronously, so the test waits until rewards reaches 5 times
            // the play number, for example 10 after the second play.
            waitFor(() -> app.rewards == rewards);
            assertEquals("coins", app.reward_name);
            assertEquals(AdColonyDialog.post_popup, AdColonyDialog.current.dialog_type);
            assertEquals("You earned 5 coins.", text(AdColonyDialog.current));
            // The finish is counted only when the post popup's yes button is clicked: finished is
            // play - 1 before the click and play after it.
            assertEquals(play - 1, app.finished);
            AdColonyDialog.current.yes_button.performClick();
            assertEquals(play, app.finished);
            assertNull(AdColonyDialog.current);
        }
        assertFalse(ad.getV4VCAvailable());
        // The cap reached, a third play is refused: started stays 2, and finished becomes 3
        // because the refusal also counts as a finish.
        assertFalse(app.playRewardedVideo());
        assertEquals(2, app.started);
        assertEquals(3, app.finished);
    }

    @Test public void offerOpensThePrePopupOrTheMaxedOutOne() throws Exception
    {
        launch();
        AdColonyVideoAd ad = new AdColonyVideoAd(ExampleActivity.V4VC_ZONE);
        ad.offerV4VC(app, false);
        assertEquals("Watch a video to earn 5 coins.", text(AdColonyDialog.current));
        // Declining the pre-popup starts no video but still counts one finish.
        noButton(AdColonyDialog.current).performClick();
        assertEquals(0, app.started);
        assertEquals(1, app.finished);

        for (int play = 0; play < 2; play++)
        {
            ad.offerV4VC(app, false);
            AdColonyDialog.current.yes_button.performClick();
            assertEquals(play + 1, app.started);
            finishVideo(openVideo(app));
        }
        ad.offerV4VC(app, false);
        // After two capped plays the offer is expected to show the maxed_out dialog instead of the
        // pre-popup, and its yes button only closes it.
        assertEquals(AdColonyDialog.maxed_out, AdColonyDialog.current.dialog_type);
        AdColonyDialog.current.yes_button.performClick();
        assertNull(AdColonyDialog.current);
    }

    @Test public void resumeReopensTheVideoOrThePopup() throws Exception
    {
        launch();
        app.playVideo();
        openVideo(app);
        // A new activity configures the library again, and the video reopened from it still
        // reports its finish to app, which started it.
        ExampleActivity again = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        finishVideo(openVideo(again));
        assertEquals(1, app.finished);

        new AdColonyVideoAd(ExampleActivity.V4VC_ZONE).offerV4VC(again, false);
        AdColonyDialog first = AdColonyDialog.current;
        ExampleActivity third = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // A newly created activity gets a new dialog attached to its content view, and the earlier
        // dialog is detached.
        assertNotEquals(first, AdColonyDialog.current);
        assertEquals(third.findViewById(android.R.id.content), AdColonyDialog.current.getParent());
        assertNull(first.getParent());
    }

    @Test public void deviceIdStaysAcrossLaunches() throws Exception
    {
        launch();
        String id = AdColony.getDeviceID();
        // Clearing the ID in memory and relaunching restores the same value, so it is expected to
        // have been stored; an explicit setDeviceID then takes precedence.
        AdColony.setDeviceID(null);
        launch();
        assertEquals(id, AdColony.getDeviceID());
        AdColony.setDeviceID("my-device");
        assertEquals("my-device", AdColony.getDeviceID());
    }

    @Test public void sessionsAreReportedWhenTheAppGoesToTheBackground() throws Exception
    {
        // A second configure carries the session on: the first poll thread closes none.
        launch();
        launch();
        Thread.sleep(1000);
        assertTrue(server.requests("appTrack").isEmpty());
        app.playVideo();
        finishVideo(openVideo(app));
        // The count of resource_json requests is taken now so that the refresh on returning to the
        // foreground can be detected.
        int refreshes = server.requests("resource_json").size();

        server.offline = true;
        setForeground(false);
        // The server still records a request it answers with 503, so this appTrack is counted even
        // though it failed.
        waitFor(() -> server.requests("appTrack").size() == 1);
        server.offline = false;
        setForeground(true);
        waitFor(() -> server.requests("resource_json").size() > refreshes);
        AdManager.VideoZoneInfo zone = AdColony.adManager().findVideoZoneInfo(ExampleActivity.VIDEO_ZONE);
        // Coming back to the foreground triggers a refresh, after which the zone's play count is
        // expected to be back at 0.
        assertEquals(0, zone.getCurPlays());

        setForeground(false);
        waitFor(() -> server.requests("appTrack").size() == 2);
        JSONObject session = new JSONObject(server.requests("appTrack").get(1).body);
        // The second report is expected to list two session times, the one whose report got a 503
        // and the new one.
        assertEquals(2, session.getJSONArray("d_session_times").length());
        assertEquals(AdColony.getDeviceID(), session.getString("device_id"));
        assertEquals("app0001", session.getString("app_id"));
    }

    // ---- helpers: what the screen and the user do

    static String drawnText(AdColonyVideo video)
    {
        // The overlay is drawn onto an 800 by 480 bitmap, and only the first text drawn is
        // returned; if nothing is drawn the result is the empty string.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        video.video_overlay.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getTextHistoryCount() == 0 ? "" : shadow.getDrawnTextEvent(0).text;
    }

    /** Taps end-screen button 1 to 4 (info, buy, replay, continue) where the screen drew it. **/
    static void tap(AdColonyVideo video, int button)
    {
        AdColonyVideo.VideoOverlay overlay = video.video_overlay;
        // Drawing once first means the margin and scale read next are those of a drawn frame.
        drawnText(video);
        // For example, with a left_margin of 100 and a bitmap_scale of 1.5, button 3 gives x =
        // (100 + 156 + 31) * 1.5 = 430.5 and y = 405.
        float x = (overlay.left_margin + 78 * (button - 1) + 31) * overlay.bitmap_scale;
        float y = 270 * overlay.bitmap_scale;
        // Only a down event is sent, so the buttons are expected to act on the press alone; the
        // 300 ms that follow let the posted work run.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        playFor(300);
    }

    static void finishVideo(AdColonyVideo video)
    {
        // 2100 ms runs past the 2000 ms video before the continue button is tapped.
        playFor(2100);
        tap(video, 4);
    }

    static String text(AdColonyDialog dialog)
    {
        // The dialog's first child holds the message as child 0 and the no button as child 2.
        return ((TextView) ((ViewGroup) dialog.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static Button noButton(AdColonyDialog dialog)
    {
        return (Button) ((ViewGroup) dialog.getChildAt(0)).getChildAt(2);
    }
}
