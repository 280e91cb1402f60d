package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;

public final class AdColonyVideoAd
{
    /** Creates a video ad for the server-chosen zone.**/
    public AdColonyVideoAd()
    {
        // The zone may stay null here. show then picks a server zone again on every call.
        zone_info = AdColony.adManager().findVideoZoneInfo();
        if (zone_info != null)
            zone_id = zone_info.zone();
    }


    /** Creates a video ad for the given zone.**/
    public AdColonyVideoAd(String id)
    {
        zone_id = id;
    }


    /** Returns true if an AdColony video ad is available.**/
    public boolean isReady()
    {
        return AdColony.adManager().isVideoAvailable();
    }


    /** Plays an AdColony video ad. Returns true if an AdColony video ad is currently available. The listener is notified before and after video playback.**/
    public boolean show(AdColonyVideoListener listener)
    {
        return show(listener,false);
    }


    public void offerV4VC(AdColonyVideoListener listener, boolean show_result_dialog)
    {
        if (getV4VCAvailable())
        {
            vc_name = zone_info.vcRewardName();
            vc_amount = zone_info.vcRewardAmount();
            this.listener = listener;
            AdColony.vc_post_popup = show_result_dialog;
            new AdColonyDialog(vc_amount + " " + vc_name + ".",AdColonyDialog.pre_popup,this);
        }
        else if (isReady())
        {
            // The maxed-out dialog shows only when a video is ready but V4VC is not available.
            new AdColonyDialog("",AdColonyDialog.maxed_out,this);
        }
    }


    /** Plays a V4VC video ad without a result dialog.**/
    public boolean showV4VC(AdColonyVideoListener listener)
    {
        return showV4VC(listener,false);
    }


    /** Plays a V4VC video ad. If show_result_dialog is true, a popup notifies the user of the virtual currency award.**/
    public boolean showV4VC(AdColonyVideoListener listener, boolean show_result_dialog)
    {
        // Set before the availability check, so even a refused V4VC call updates the popup
        // setting.
        AdColony.vc_post_popup = show_result_dialog;

        // No V4VC video available for this zone.
        if (!getV4VCAvailable())
        {
            this.listener = listener;
            if (listener != null) listener.onAdColonyVideoFinished();
            return false;
        }

        // If there is at least one video available, show it as normal.
        vc_name = zone_info.vcRewardName();
        vc_amount = zone_info.vcRewardAmount();
        return show(listener,true);
    }


    boolean show(AdColonyVideoListener listener, boolean for_vc)
    {
        this.listener = listener;
        this.for_vc = for_vc;

        // Explicitly chosen zone, or server-chosen zone?
        if (zone_id == null)
            zone_info = AdColony.adManager().findVideoZoneInfo();
        else
            zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);

        // No ads if ads disabled
        if (AdColony.ads_disabled)
        {
            if (listener != null) listener.onAdColonyVideoFinished();
            return false;
        }

        // No ads if no zone chosen
        if (zone_info == null)
        {
            if (listener != null) listener.onAdColonyVideoFinished();
            return false;
        }

        // Sync with other video ad to avoid conflicting ads
        if (video_playing)
        {
            if (listener != null) listener.onAdColonyVideoFinished();
            return false;
        }

        // Choose video variant to stream
        video_info = zone_info.chooseVideo();

        // No ad if no video variant chosen or existing variant was not ready
        if (video_info == null || !video_info.isReady())
        {
            onFinished(false);
            return false;
        }

        // No ad if zone play limit reached
        if (!zone_info.updateCurInterval())
        {
            onFinished(false);
            return false;
        }

        // Issue server request, increment play count, and notify that playback has started
        tracking_timestamp = "" + (System.currentTimeMillis() / 1000);
        tracking_rand = "" + (int)(Math.random() * 32768);
        ReportingManager.logVideoRequest(this);
        zone_info.setCurPlays(zone_info.getCurPlays()+1);
        video_playing = true;
        ReportingManager.logVideoStart(this);

        Activity activity = AdColony.activity();

        // Per-ad statics are reset before launch so the new activity does not reuse an old
        // position, size or replay state.
        AdColonyVideo.video_ad = this;
        AdColonyVideo.video_finished = false;
        AdColonyVideo.video_seek_to_ms = 0;
        AdColonyVideo.video_width = 0;
        AdColonyVideo.video_height = 0;
        AdColonyVideo.is_replay = false;

        if (listener != null)
            listener.onAdColonyVideoStarted();

        // Tablets use the overlay activity, and other devices use the fullscreen one.
        if (AdColony.is_tablet)
            activity.startActivity(new Intent(activity,AdColonyOverlay.class));
        else
            activity.startActivity(new Intent(activity,AdColonyFullscreen.class));

        return true;
    }


    /** Returns true if V4VC is available for this zone.**/
    public boolean getV4VCAvailable()
    {
        if (refreshZoneInfo())
            return zone_info.V4VCAvailable();
        else
            return false;
    }


    /** Returns the AdColony server-defined amount of virtual currency awarded for watching completed video ads.**/
    public int getV4VCAmount()
    {
        if (refreshZoneInfo())
            return zone_info.vcRewardAmount();
        else
            return 0;
    }


    /** Returns the AdColony server-defined virtual currency name.**/
    public String getV4VCName()
    {
        if (refreshZoneInfo())
            return zone_info.vcRewardName();
        else
            return "undefined";
    }


    boolean refreshZoneInfo()
    {
        // V4VC queries need an explicit zone id. Without one, or for an unknown zone, the defaults
        // below are returned.
        if (zone_id == null)
            return false;
        zone_info = AdColony.adManager().findVideoZoneInfo(zone_id);
        if (zone_info == null)
            return false;
        return true;
    }


    void onFinished(boolean success)
    {
        video_playing = false;
        // Currency is awarded only for a completed V4VC play.
        if (success && for_vc)
        {
            zone_info.awardVirtualCurrency();

            // Special case for v4vc popup display
            if (AdColony.vc_post_popup)
            {
                // When the result popup is wanted, the ad is handed to the handler and the
                // listener is not called from here.
                AdColony.on_vc_success_handler.obtainMessage(0,this).sendToTarget();
                return;
            }
        }

        if (listener != null)
            listener.onAdColonyVideoFinished();
    }


    /** Returns the number of V4VC plays for this zone.**/
    public int getV4VCPlays()
    {
        if (refreshZoneInfo())
            return zone_info.getCurVCPlays();
        else
            return 0;
    }


    /** Returns the maximum number of V4VC plays for this zone.**/
    public int getV4VCPlayCap()
    {
        if (refreshZoneInfo())
            return zone_info.vcPlaycap();
        else
            return 0;
    }


    void track(String string_id)
    {
      	JSON.JSObject url_index = video_info.properties.get(string_id);
      	if (url_index == null) return;
      	// Each tracking URL listed under this id is submitted with the placeholders filled in. If
      	// the id has no entry, nothing is sent.
      	for (int i = 0; i < url_index.count(); i++)
        {
          	String url = url_index.get(i).toString();
          	url = replace(url,"[ADCOLONY_TIMESTAMP]",tracking_timestamp);
          	url = replace(url,"[ADCOLONY_RAND]",tracking_rand);
            ReportingManager.submitTrackingURL(url);
      	}
    }


    String replace(String s, String to_replace, String replace_with)
    {
        // Replaces every occurrence, so "a[ADCOLONY_RAND]b" with "123" becomes "a123b".
        int index = s.indexOf(to_replace);
        while (index >= 0)
        {
        	s = s.substring(0,index) + replace_with + s.substring(index+to_replace.length());
        	index = s.indexOf(to_replace);
        }
    	return s;
    }


    AdColonyVideoListener listener;
    AdManager.VideoInfo video_info;
    AdManager.VideoZoneInfo zone_info;

    static volatile boolean video_playing;

    String zone_id;
    boolean for_vc;

    String tracking_timestamp;
    String tracking_rand;

    // Read during virtual currency callback
    static String vc_name;
    static int vc_amount;
}
