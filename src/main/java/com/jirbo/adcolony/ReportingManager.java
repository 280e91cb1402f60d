/*
 * Keeps tracking URLs in a persistent queue and sends them later as plain GETs. Each log method
 * appends a report holding the URL and a V4VC flag, and every change is written at once, so
 * configure can restore the queue after a restart. synchronizedSubmit sends from a copy outside
 * the lock and removes only what got an answer. For flagged reports the answer's v4vc_status
 * decides the reward, passed on through on_vc_result_handler.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;

/**
 * The queue of tracking reports. Queuing sends nothing: Analytics' poll thread sends the queue
 * while the app is in front. The queue is kept in a private file, so reports outlive the app.
 */
class ReportingManager
{
    static final String filename = "reports.properties";

    /**
     * Guarded by its own monitor; save iterates it without locking, so it must be called with that
     * lock held.
     */
    static ArrayList<JSON.JSObject> queue = new ArrayList<JSON.JSObject>();
    /**
     * True while anything is queued; volatile so other threads see it without taking the lock.
     */
    static volatile boolean urgent;

    static void configure()
    {
        ArrayList<JSON.JSObject> loaded = new ArrayList<JSON.JSObject>();
        try
        {
            JSON.JSObject saved = JSON.load(filename);
            // A missing file throws in load, and text that won't parse gives null so count throws;
            // both end in the catch with an empty queue.
            for (int i = 0; i < saved.count(); i++) loaded.add(saved.get(i));
        }
        catch (Exception e)
        {
            AdColony.logInfo("No saved reports.");
        }
        synchronized (queue)
        {
            queue.clear();
            queue.addAll(loaded);
            urgent = queue.size() > 0;
        }
    }

    static void logVideoRequest(AdColonyVideoAd ad)
    {
        queueReport(AdColony.URLS.track_video_request + fields(ad), false);
    }

    static void logVideoStart(AdColonyVideoAd ad)
    {
        queueReport(AdColony.URLS.track_video_start + fields(ad), false);
        ad.track("ext_tracking_start");
    }

    static void logVideoImpression(AdColonyVideoAd ad, boolean is_replay)
    {
        // Only the first showing of a V4VC play is rewarded.
        boolean v4vc_result = ad.for_vc && !is_replay;
        if (v4vc_result && ad.zone_info.clientSideVC())
        {
            // A client-side reward is granted at once with one reward, so the report no longer
            // waits on the server's verdict.
            AdColony.on_vc_result_handler.obtainMessage(1).sendToTarget();
            v4vc_result = false;
        }
        // For a first V4VC showing this adds &replay=0&v4vc=1.
        queueReport(AdColony.URLS.track_video_impression + fields(ad) + "&replay=" + (is_replay ? 1 : 0) + "&v4vc=" + (ad.for_vc ? 1 : 0), v4vc_result);
        ad.track("ext_tracking_impression");
    }

    static void logVideoInfoClick(AdColonyVideoAd ad)
    {
        queueReport(AdColony.URLS.track_video_info + fields(ad), false);
        ad.track("ext_tracking_info");
    }

    static void logVideoBuyClick(AdColonyVideoAd ad)
    {
        queueReport(AdColony.URLS.track_video_download + fields(ad), false);
        ad.track("ext_tracking_download");
    }

    static void logVideoContinueClick(AdColonyVideoAd ad)
    {
        queueReport(AdColony.URLS.track_video_continue + fields(ad), false);
    }

    static void submitTrackingURL(String url)
    {
        queueReport(url, false);
    }

    static String fields(AdColonyVideoAd ad)
    {
        return "&dev_id=" + AdColony.getDeviceID() + "&app_id=" + AdColony.adManager().app_id
             + "&zid=" + ad.zone_info.zone() + "&ad_id=" + ad.video_info.adID();
    }

    /** v4vc_result: the server's answer to this report decides the V4VC result. **/
    static void queueReport(String url, boolean v4vc_result)
    {
        JSON.JSObject report = new JSON.JSObject();
        report.set("url", url);
        report.set("v4vc_result", v4vc_result ? 1 : 0);
        synchronized (queue)
        {
            queue.add(report);
            urgent = true;
            save();
        }
    }

    /** Sends what is queued, drops what was answered and keeps the rest. **/
    static synchronized void synchronizedSubmit()
    {
        ArrayList<JSON.JSObject> pending;
        synchronized (queue)
        {
            // Sending from a copy lets queueReport keep adding while downloads run; the class lock
            // keeps two submits from sending the same reports.
            pending = new ArrayList<JSON.JSObject>(queue);
        }
        ArrayList<JSON.JSObject> answered = new ArrayList<JSON.JSObject>();
        for (JSON.JSObject report : pending)
        {
            byte[] answer = DataDownloader.download(report.getString("url"));
            // A failed or non-200 request keeps the report for the next submit, with no limit on
            // retries.
            if (answer == null) continue;
            answered.add(report);
            if (report.getInt("v4vc_result") == 1)
            {
                JSON.JSObject result = JSON.parse(new String(answer));
                // An answer that isn't JSON or lacks "success" counts as a refusal and sends 0.
                boolean success = result != null && "success".equals(result.getString("v4vc_status"));
                AdColony.on_vc_result_handler.obtainMessage(success ? 1 : 0).sendToTarget();
            }
        }
        synchronized (queue)
        {
            // JSObject keeps identity equality, so this removes exactly the sent reports and
            // leaves those queued during the loop.
            queue.removeAll(answered);
            urgent = queue.size() > 0;
            save();
        }
    }

    /** Sends what it can; the rest stays in the private file, which every change rewrites. **/
    static void flush()
    {
        if (NetworkStatus.isConnected()) synchronizedSubmit();
    }

    static void save()
    {
        JSON.JSArray saved = new JSON.JSArray();
        for (JSON.JSObject report : queue) saved.add(report);
        try
        {
            saved.save(filename);
        }
        catch (Exception e)
        {
            AdColony.logError("Failed to save " + filename);
        }
    }
}
