/*
 * A minimal host activity for the AdColony library. On create it configures the library with its
 * app ID and both zones and registers itself for V4VC results, and on each resume it tells the
 * library. Its public counters record video starts, finishes and rewards so that tests can read
 * what the library reported.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

/** The host app's part: configure on create, resume on resume, and a video ad and a rewarded one. **/
public class ExampleActivity extends Activity implements AdColonyVideoListener, AdColonyV4VCListener
{
    public static final String APP_ID = "app0001";
    public static final String VIDEO_ZONE = "vz0001";
    public static final String V4VC_ZONE = "vz0002";

    public int started, finished, rewards;
    public String reward_name;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // configure has to run before any other AdColony call, and the zones passed here are the
        // only ones that playVideo and playRewardedVideo later ask for.
        AdColony.configure(this, "1.0", APP_ID, VIDEO_ZONE, V4VC_ZONE);
        AdColony.addV4VCListener(this);
    }

    @Override protected void onResume()
    {
        super.onResume();
        AdColony.resume(this);
    }

    public boolean playVideo()
    {
        return new AdColonyVideoAd(VIDEO_ZONE).show(this);
    }

    public boolean playRewardedVideo()
    {
        return new AdColonyVideoAd(V4VC_ZONE).showV4VC(this, true);
    }

    public void onAdColonyVideoStarted() { started++; }
    public void onAdColonyVideoFinished() { finished++; }

    public void onV4VCResult(boolean success, String name, int amount)
    {
        // A failed result leaves rewards unchanged but still overwrites reward_name, so rewards
        // adds up only the successful amounts.
        if (success) rewards += amount;
        reward_name = name;
    }
}
