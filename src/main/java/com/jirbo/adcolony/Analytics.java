/*
 * Tracks how long the app stays in the foreground and reports the running totals. configure loads
 * or creates the saved properties, seeds the counters, marks the app active and starts a poller
 * thread. Once a second the poller checks whether this process is in the foreground and passes the
 * answer to updateActiveStatus. A move to the background adds the session to the counters and
 * posts a JSON snapshot on its own thread. The shared properties are changed only while holding
 * the lock on this Analytics object.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

class Analytics
{
  JSON.JSObject properties;
  boolean active;
  long start_time_ms;
  
  /**
   * 10*60*1000 = 600,000 ms, or ten minutes: the minimum age of the last refresh before a
   * foreground poll starts a new one.
   */
  static final long AUTOREFRESH_INTERVAL_MS = 10*60*1000;
  
  Analytics()
  {
    // Each new Analytics replaces the static instance, so the last one constructed wins.
    instance = this;
  }
  
  public void configure(String app_version)
  {
    // Properties are loaded only on the first call; later calls keep the in-memory copy and
    // refresh only the device fields. If loading fails, an empty object is used, and the counters
    // below then start at zero.
    if (properties == null)
    {
      try
      {
        properties = JSON.load("analytics.properties");
      }
      catch (Exception err)
      {
        AdColony.logError("Failed to load analytics.properties");
        properties = new JSON.JSObject();
      }
    }
    
    // Keys that already exist are left alone, so saved counts carry over between runs.
    if (!properties.contains("d_session_times"))
      properties.set("d_session_times", new JSON.JSArray());

    properties.set("device_os", System.getProperty("os.version"));
    properties.set("appver", app_version);
    properties.set("device_id", AdColony.getDeviceID());
    properties.set("device_type", Build.MODEL );
    properties.set("app_id", AdColony.adManager().app_id);
    
    if (!properties.contains("d_plays"))
      properties.set("d_plays", 0L);
    
    if (!properties.contains("d_time"))
      properties.set("d_time", 0L);
    
    if (active)
      AdColony.logError("Activity monitor restarted.");
    
    active = true;
    start_time_ms = System.currentTimeMillis();
    AdColony.logDebug("Activity monitor started."); 
    
    // The old poller sees the volatile flag at its next check and exits without flushing.
    if (update_thread != null) update_thread.terminate = true;
    update_thread = new MonitorThread();
    new Thread(update_thread).start();
  }
  
  void saveProperties()
  {
    try 
    { 
      properties.save("analytics.properties");
    }
    catch (Exception err)
    {
      AdColony.logError("Failed to save analytics.properties");
    }
  }
  
  MonitorThread update_thread;
  class MonitorThread implements Runnable
  {
    volatile boolean terminate = false;
    public void run()
    { 
    	Activity activity = AdColony.activity();

    	// initial delay before the first refresh
        try { Thread.sleep( 1000 );} catch (InterruptedException ignore){}

        // The first refresh is skipped if the poller was replaced or the activity began finishing
        // during the first second.
        if (!terminate && !activity.isFinishing())
        {
        	AdColony.adManager().startRefresh();
        }

        // poll foreground status once per second
    	while (true)
		{
			try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
			// Checked after each one-second sleep, so a stop takes effect within about a second.
			if (terminate || activity.isFinishing()) break;

   			// If the process list is null or lacks this pid, status stays false, which counts as
   			// background.
   			boolean status = false;
			int my_pid = android.os.Process.myPid();
			ActivityManager mgr = (ActivityManager) AdColony.activity().getSystemService(Context.ACTIVITY_SERVICE); 
			List<ActivityManager.RunningAppProcessInfo> processes = mgr.getRunningAppProcesses();
			
			if (processes != null)
			{
				for (ActivityManager.RunningAppProcessInfo proc : processes)
				{
					if (proc.pid == my_pid)
					{
						status = proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
						break;
					}
				}
			}

			updateActiveStatus(status);
		}

		// A poller replaced by a restart just ends, as the new one carries on the session. Once
		// the activity finishes, pending reports are flushed and state unloaded, then the session
		// is closed like a move to background.
		if (terminate) return;
		ReportingManager.flush();
    	StateManager.unload();

		updateActiveStatus(false);
	}
  } 
  
  void updateActiveStatus(boolean new_status)
  {
    String json_data = null;
    synchronized (this)
    {
      // These checks run on every foreground poll, even when the state has not changed.
      if (new_status)
      {
        // check the foreground/refresh case
        if ( System.currentTimeMillis() - AdManager.last_refresh_time_ms > AUTOREFRESH_INTERVAL_MS )
        	AdColony.adManager().startRefresh();
        
        // check the reporting flush case
        if ( ReportingManager.urgent && NetworkStatus.isConnected())
        	ReportingManager.synchronizedSubmit();
      }
      
      // have we changed state?
      if (active == new_status) return;

      // update status
      active = new_status;

      // transition to foreground
      if (active)
      {
        // A move to the foreground restarts the session clock and clears the current plays.
        start_time_ms = System.currentTimeMillis();
        StateManager.clearCurPlays();
        AdColony.adManager().startRefresh();
      }
      
      // transition to background
      else
      {
        long end_time_ms = System.currentTimeMillis();
        // Whole seconds, truncated; for example, 125,900 ms gives 125.
        int seconds = (int)((end_time_ms - start_time_ms) / 1000);
        
        properties.set("d_plays", properties.getInt("d_plays") + 1);
        properties.set("d_time", properties.getInt("d_time") + seconds);
        
        JSON.JSArray session_times = (JSON.JSArray) properties.get("d_session_times");
        session_times.add(new JSON.JSNumber(seconds));
        
        // The snapshot is serialized while the lock is held, so the network post can run after the
        // lock is released.
        json_data = properties.toJSON();
      }
    }
    
    // json_data is set only on a move to the background.
    if (json_data != null)
      new AnalyticsSubmission(json_data);
  }
  
  class AnalyticsSubmission implements Runnable
  {
    String json_data;
    
    AnalyticsSubmission(String json_data)
    {
      this.json_data = json_data;
      // Constructing a submission also starts it.
      new Thread(this).start();
    }
    
    public void run()
    {
      String request = AdColony.URLS.app_stats_tracking;
      
      request+= "&adcol_version=" + AdColony.adc_version;
      request = URLSigner.sign(request, "REPLACE_WITH_SIGNING_SECRET" );
      
      String response = HTTPRequest.post(request, json_data, "text/json");
     
      // Success means the response text contains both " 200 " and "success".
      if (response.indexOf(" 200 ") != -1 && response.indexOf("success") != -1)
      {
        synchronized (Analytics.this)
        {
          // The session list is emptied only after a confirmed success.
          properties.set("d_session_times", new JSON.JSArray());
          saveProperties();
        }
      }
      else
      {
        // re-save the properties
        synchronized (Analytics.this)
        {
          // On failure the session times are kept and saved, so they go out again with the next
          // snapshot.
          saveProperties();
        }
      }
    }
  }
  
  /**
   * Set by the constructor.
   */
  static Analytics instance;
}
