/*
 * Base of the library's tests. Before each test it shapes the Robolectric device, starts the local
 * AdServer and clears the library's static state. It then gives subclasses helpers: one launches
 * the example app and waits for the library's refresh, others flip the network or foreground
 * state, open the video activity the app asked for, and drive the main looper's clock. Tests call
 * launch before anything that needs a configured library, and endApp closes the app before
 * stopping the server.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import adserver.AdServer;

import com.example.app.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Sets the Robolectric device up as a real one (memory, storage, network, foreground process, media
 * player), starts the stand-in ad server and launches the example app against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host
{
    /**
     * Created in setUpDevice and stopped in endApp; tests read its recorded requests and toggle
     * offline through it.
     */
    AdServer server;
    ExampleActivity app;

    @Before public void setUpDevice() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // RulesTest later lowers this to 16 and expects rewarded playback to be refused, so 64 is
        // the value under which videos may play.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        setConnected(true);
        setForeground(true);
        // Every media source reports a 2000 ms duration, which is why tests advance 2100 ms to get
        // past the end of a video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // start sets the JVM's proxy properties, so it has to run before the app's first request.
        server = new AdServer(new File("stubs/adserver/data")).start();
        // A new launch of the app: nothing left playing or open from the last test.
        AdColonyVideoAd.video_playing = false;
        AdColonyVideo.active = false;
        AdColonyDialog.current = null;
        AdColony.setDeviceID(null);
        AdColony.ads_disabled = false;
        StateManager.state = null;
    }

    /** The app's activity ends, and with it the library's poll thread. **/
    @After public void endApp() throws Exception
    {
        // AdColony.activity() needs a configured library, which is why the activity is finished
        // only when isConfigured holds. The wait comes before server.stop so that anything the app
        // sends while ending still finds the server.
        if (AdColony.isConfigured()) AdColony.activity().finish();
        Thread.sleep(1100);
        server.stop();
    }

    static void setConnected(boolean connected)
    {
        // Both the detailed state and the last isConnected argument follow the flag, so either
        // check in the library sees the same answer.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    static void setForeground(boolean foreground)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // Only this process is listed, so a foreground check on it sees exactly the importance set
        // here.
        info.pid = Process.myPid();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                     : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Launches the example app and waits for the library's first refresh. **/
    ExampleActivity launch() throws Exception
    {
        app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The fixed sleep comes first so that the wait below does not return early on a refreshing
        // flag that has not been raised yet.
        Thread.sleep(1500);
        waitFor(() -> !AdColony.adManager().refreshing);
        return app;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // The condition is polled every 20 ms for up to 15 s, and the test fails with "timed out"
        // after that. Each round idles the main looper so that callbacks the library posted can
        // run; a condition that is already true returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the video activity that the app was asked to start, as the system would. **/
    AdColonyVideo openVideo(Activity from)
    {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends AdColonyVideo> type = (Class<? extends AdColonyVideo>) classOf(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Class<?> classOf(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            // A class that is not found becomes an AssertionError, so the test fails instead of
            // needing to declare the checked exception.
            throw new AssertionError(e);
        }
    }

    static void playFor(int ms)
    {
        // Advances the main looper's clock and runs every task that falls due in that time; for
        // example, playFor(2100) carries a 2000 ms video past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
