/*
 * Keeps the ad-zone and video catalogue for the SDK: it picks a storage directory, restores cached
 * zone and resource metadata from disk, then refreshes from the server on a background thread. A
 * refresh downloads the shared UI resources and one zone description per configured zone ID, and
 * builds VideoZoneInfo, BannerZoneInfo and VideoInfo objects. Each object queues its files on the
 * single Downloader as it is built. After the downloads finish, the metadata is saved and any file
 * in the data directory that no longer belongs to a zone is deleted. Lookup methods then choose
 * zones and videos, counting only videos whose files and resources exist on disk.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

//==========================================================
// AdManager

class AdManager
{
   //==================================
   // Members

   Activity activity;
   /**
    * Taken from args[0] in configure and sent as the appzid parameter of every zone request.
    */
   String app_id;
   String app_version = "1.1";
   ArrayList<String> zone_ids = new ArrayList<String>();
   ArrayList<AdZoneInfo> zone_info = new ArrayList<AdZoneInfo>();
   ResourceGroup resources = new ResourceGroup();
   Downloader downloader = new Downloader();
   /**
    * Read and written only while holding the downloader's monitor, so at most one refresh thread
    * runs at a time; volatile lets other threads read it without the lock.
    */
   volatile boolean refreshing;
   /**
    * Set by terminate(); Downloader.downloadAll checks it before each item, so a running download
    * loop stops after its current file.
    */
   boolean terminated;
   String data_dir;
   /**
    * Once set by the free-space check, downloadAll drops every pending item, so no new files are
    * fetched for the life of this manager.
    */
   boolean storage_full;
   /**
    * Video URLs played recently, shared by all video zones through hasLessRecentlyPlayedVideos and
    * chooseVideo so that rotation spreads across zones.
    */
   ArrayList<String> recently_played = new ArrayList<String>();

   /**
    * Static, so code elsewhere can read where data lives without holding a manager; it is set
    * during setUpAdColonyFolder.
    */
   static boolean using_internal_storage;
   /**
    * Set when the class loads and updated on every startRefresh call, including calls that return
    * early because a refresh is already running.
    */
   static long last_refresh_time_ms = System.currentTimeMillis();

   //==================================
   // Constructor & configuration

   AdManager(Activity activity_in)
   {
      activity = activity_in;
   }

   /**
    * The order matters: the data directory must exist before load(), because building a VideoInfo
    * reads data_dir to form file paths. load() must also finish before startRefresh(), so the
    * refresh replaces the cached zones rather than racing with them.
    */
   void configure(final String[] args)
   {
      app_id = args[0];
      for(int i = 1; i < args.length; ++i)
         zone_ids.add(args[i]);
      // Also decides storage_full, which controls whether any download in this session can run.
      setUpAdColonyFolder();
      load();
      startRefresh();
   }

   //==================================
   // Setup

   void setUpAdColonyFolder()
   {
      // External storage is used only when it is mounted read-write. Otherwise the app's private
      // files directory is used.
      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state))
      {
         AdColony.logInfo("Storing ADC data externally.");
         data_dir = Environment.getExternalStorageDirectory() + "/.adc/";
         (new File(data_dir)).mkdirs();
         // When external storage is chosen, any copy left in the internal .adc folder is removed,
         // so only one data directory holds files.
         Dir.delete(new File(activity.getFilesDir().getAbsolutePath() + "/.adc"));
         using_internal_storage = false;
      }
      else
      {
         AdColony.logInfo("Storing ADC data internally.");
         data_dir = activity.getFilesDir().getAbsolutePath() + "/.adc/";
         (new File(data_dir)).mkdirs();
         using_internal_storage = true;
      }

      // Free space is available blocks times block size. For example, with 4096-byte blocks, 5120
      // available blocks give exactly the 20 MiB limit of 20,971,520 bytes, so the check passes;
      // one block fewer marks storage as full.
      StatFs stat = new StatFs(data_dir);
      long block_size = stat.getBlockSize();
      long available_blocks = stat.getAvailableBlocks();
      long bytes_free = available_blocks * block_size;
      final long MINIMUM_BYTES_REQUIRED = 20 * 1024 * 1024;
      if(bytes_free < MINIMUM_BYTES_REQUIRED)
      {
         storage_full = true;
         AdColony.logError("Running out of storage space on device - no new video downloads.");
      }
   }

   public void terminate()
   {
      terminated = true;
   }

   //==================================
   // Saved / cached metadata

   void load()
   {
      try
      {
         // This early return leaves the whole method, so resource.properties is not loaded either
         // when no zone IDs are configured.
         if(zone_ids.size() == 0) return;

         AdColony.logDebug("Loading zone.properties");
         JSON.JSObject properties = JSON.load("zone.properties");
         // Loading aborts unless the saved format is "v1", the same tag save() writes. zone_info
         // then stays empty, but resources are still loaded below.
         if(!properties.getString("version").equals("v1"))
         {
            AdColony.logError("Wrong zone.properties version, aborting load.");
            return;
         }
         JSON.JSObject zone_props = properties.get("zone_info");
         for(int i = 0, e = zone_props.count(); i < e; ++i)
         {
            JSON.JSObject info = zone_props.get(i);
            String type = info.getString("type");
            // Cached entries are rebuilt with the internal source, so their stored JSON is reused
            // as is. Each VideoInfo built this way queues its video and image on the downloader
            // again.
            if(type.equals("video_zone")) zone_info.add(new VideoZoneInfo(info,AdZoneInfo.internal));
            else if(type.equals("banner_zone")) zone_info.add(new BannerZoneInfo(info,AdZoneInfo.internal));
            else
            {
               AdColony.logError("Unrecognized zone type: " + type);
               // An unknown zone type throws away every zone read so far, so the cache is used in
               // full or not at all.
               zone_info.clear();
               return;
            }
         }
      }
      catch(Exception e)
      {
         AdColony.logError("Error loading ADC metadata (zone.properties):\n");
         zone_info.clear();
      }

      // Resources load in their own try, so a corrupt zone file does not stop the icon resources
      // from being restored.
      try { resources.load("resource.properties"); }
      catch(Exception e)
      {
         AdColony.logError("Error loading resource.properties\n");
      }
   }

   /**
    * The check and the setting of refreshing happen together under the downloader lock. Two quick
    * calls therefore start only one thread, and the second call still updates
    * last_refresh_time_ms.
    */
   void startRefresh()
   {
      synchronized(downloader)
      {
         last_refresh_time_ms = System.currentTimeMillis();
         if(refreshing) return;
         if(AdColony.ads_disabled) return;
         refreshing = true;
      }

      // The refresh runs off the caller's thread because it sleeps, downloads and writes files.
      new Thread(new Runnable()
      {
         public void run()
         {
            try{ runRefresh(); }
            catch(Exception e)
            {
               AdColony.logError("Error refreshing AdColony\n");
            }
            // State is saved and refreshing is cleared even when runRefresh throws, so a failed
            // refresh never stops later refreshes from starting.
            StateManager.saveState();
            synchronized(downloader)
            {
               refreshing = false;
            }
         }
      }).start();
   }

   /**
    * The steps run in this order: drain downloads queued from the cache, wait for a network
    * connection, fetch the resource list, fetch each zone, then download, save and prune. An early
    * return at any step keeps the previous zone_info in place.
    */
   void runRefresh()
   {
      // Fetches files queued by load() before any network check, so cached ads can finish
      // downloading from the saved metadata alone.
      downloader.downloadAll();

      // The connection is checked up to four times, with waits of 0.5, 1 and 5 seconds between
      // checks, for at most 6.5 seconds, before the refresh is abandoned.
      if(!NetworkStatus.isConnected())
      {
         try{ Thread.sleep(500); } catch(InterruptedException e){}
         if(!NetworkStatus.isConnected())
         {
            try{ Thread.sleep(1000); } catch(InterruptedException e){}
            if(!NetworkStatus.isConnected())
            {
               try{ Thread.sleep(5000); } catch(InterruptedException e){}
               if(!NetworkStatus.isConnected())
               {
                  AdColony.logError("Not connected to network.");
                  return;
               }
            }
         }
      }

      byte[] data;

      if(zone_ids.size() == 0)
      {
         AdColony.logError("No Zone IDs defined.");
         return;
      }

      String url = AdColony.URLS.resource_json;
      data = DataDownloader.download(url);
      // A missing body, or a body of 10 bytes or fewer, is treated as no resource data and ends
      // the refresh before any zone is requested.
      if(data == null || data.length <= 10) return;
      JSON.JSObject resource_info = JSON.parse(new String(data));
      resource_info = resource_info.get("resources");
      queueResources(resource_info);

      // *** Parse each zone and add to ArrayList

      ArrayList<AdZoneInfo> new_zone_info = new ArrayList<AdZoneInfo>();
      // Builds one query per configured zone ID. carrier and language are URI-encoded, while the
      // other values are appended as they are.
      for(int zone_index = 0; zone_index < zone_ids.size(); ++zone_index)
      {
         StringBuilder fields = new StringBuilder().append("&")
                                                   .append("app_version").append("=").append(app_version).append("&")
                                                   .append("dev_id").append("=").append(AdColony.getDeviceID()).append("&")
                                                   .append("appzid").append("=").append(app_id).append("&")
                                                   .append("network_status").append("=").append(NetworkStatus.status()).append("&")
                                                   .append("zid").append("=").append(zone_ids.get(zone_index)).append("&")
                                                   .append("network").append("=").append(Uri.encode(AdColony.carrier_name)).append("&")
                                                   .append("language").append("=").append(Uri.encode(AdColony.language));
         url = AdColony.URLS.combined_json + fields.toString();
         // The full query string is passed through URLSigner before the request is sent.
         url = URLSigner.sign(url,"URL_SIGNING_SECRET");
         data = DataDownloader.download(url);
         // If any single zone request fails, the whole refresh stops, and new_zone_info is
         // discarded rather than partly installed.
         if(data == null) return;
         // A short body is only logged here. Parsing still goes ahead, and the refresh ends only
         // if parsing yields null.
         if(data.length < 10) AdColony.logError("*** Received empty JSON ***");
         JSON.JSObject ad_info = JSON.parse(new String(data));
         if(ad_info == null) return;

         try
         {
            // Entries that create_from rejects, because they are inactive or of an unknown type,
            // come back as null and are skipped. A RuntimeException, such as one from
            // VideoInfo.init when a URL has no filename, aborts the refresh.
            for(int i = 0; i < ad_info.count(); ++i)
            {
               AdZoneInfo info = AdZoneInfo.create_from(ad_info.get(i));
               if(info != null) new_zone_info.add(info);
            }
         }
         catch(RuntimeException e)
         {
            AdColony.logError("Error parsing zone info:" + e);
            e.printStackTrace();
            return;
         }
      }
      // The list is replaced with a new reference rather than changed in place, so a reader going
      // through the old list keeps a consistent snapshot.
      zone_info = new_zone_info;

      // Downloads the video and image files queued while the new VideoInfo objects were being
      // built.
      downloader.downloadAll();
      save();
      // Must run after the new zones are built, because pruning keeps only paths recorded in
      // downloader.filenames by queue or addFilename.
      deleteUnusedFiles();
   }

   /**
    * Each resource is added under its key with its location URL; an existing key is replaced. The
    * group is saved only after every queued download has been tried.
    */
   void queueResources(JSON.JSObject resource_info)
   {
      try
      {
         for(int i = 0; i < resource_info.count(); ++i)
         {
            JSON.JSObject object = resource_info.get(i);
            String key = object.get("key").toString();
            String url = object.get("location").toString();
            resources.add(key,url);
         }

         downloader.downloadAll();
         // Cleared after downloadAll, so the next isReady checks decide again whether any resource
         // file is still missing.
         resources.missing_resources = false;
         AdColony.logDebug("Saving resource.properties");
         resources.save("resource.properties");
      }
      catch(Exception e)
      {
         AdColony.logError("Error queuing resources:\n" + e);
      }
   }

   /**
    * Every plain file in the data directory that was not queued or registered on the downloader is
    * deleted. Hidden dot-files and adc.txt are kept.
    */
   void deleteUnusedFiles()
   {
      String[] file_names = new File(data_dir).list();
      if(file_names == null) return;
      for(String file_name:file_names)
      {
         if(file_name.charAt(0) != '.' && !file_name.equals("adc.txt"))
         {
            file_name = data_dir + file_name;
            // The set holds full paths, so the directory list entry is first turned into data_dir
            // plus the file name before it is compared.
            if(!downloader.filenames.contains(file_name))
            {
               AdColony.logInfo("Deleting unused file: " + file_name);
               (new File(file_name)).delete();
            }
         }
      }
   }

   /**
    * Writes the "v1" format that load() expects, with one entry per current zone taken from each
    * zone's toJSObject().
    */
   void save()
   {
      try
      {
         AdColony.logDebug("Saving zone.properties");
         JSON.JSObject properties = new JSON.JSObject();
         properties.set("version","v1");
         JSON.JSArray props = new JSON.JSArray();
         properties.set("zone_info",props);
         // For video zones, toJSObject also rewrites the "videos" array, so the saved file holds
         // everything the internal constructors need.
         for(AdZoneInfo zi:zone_info) props.add(zi.toJSObject());
         properties.save("zone.properties");
      }
      catch(Exception e)
      {
         AdColony.logError("Error saving zone.properties.");
      }
   }

   //==================================
   // Lookup

   public VideoZoneInfo findVideoZoneInfo(String zone_id)
   {
      // Zone IDs are taken to be unique: the first zone with a matching ID decides the result,
      // even when its type is wrong.
      for(AdZoneInfo zi:zone_info)
      {
         if(zi.zone().equals(zone_id))
         {
            if(zi.type().equals("video_zone")) return (VideoZoneInfo)zi;
            AdColony.logError("Zone " + zone_id + " exists but is not a video zone.");
            return null;
         }
      }
      AdColony.logError("No such zone: " + zone_id);
      return null;
   }

   /**
    * True as soon as any video zone has a video whose files, shared resources, expiry and play cap
    * all allow it to play.
    */
   boolean isVideoAvailable()
   {
      for(AdZoneInfo zi:zone_info)
      {
         if(zi.type().equals("video_zone"))
         {
            VideoZoneInfo az = (VideoZoneInfo)zi;
            for(VideoInfo vi:az.videos)
               if(vi.isReady()) return true;
         }
      }
      return false;
   }

   /**
    * Two passes. The first looks for a zone with a ready video that has not been played recently.
    * If none is found, the recent list is cleared and the search runs again, so zones whose ready
    * videos were all played recently become eligible once more.
    */
   public VideoZoneInfo findVideoZoneInfo()
   {
      for(AdZoneInfo zi:zone_info)
         if(zi.type().equals("video_zone"))
            if(((VideoZoneInfo)zi).hasLessRecentlyPlayedVideos())
               return (VideoZoneInfo)zi;

      recently_played.clear();
      for(AdZoneInfo zi:zone_info)
         if(zi.type().equals("video_zone"))
            if(((VideoZoneInfo)zi).hasLessRecentlyPlayedVideos())
               return (VideoZoneInfo)zi;

      AdColony.logError("No video ads are currently available.");
      return null;
   }

   /**
    * Slots are 1-based positions in the configured zone_ids. For example, slot 1 maps to
    * zone_ids.get(0), and any slot outside 1..size returns null.
    */
   public AdZoneInfo findAdZoneInfo(int slot, String type)
   {
      if(slot < 1 || slot > zone_ids.size())
      {
         AdColony.logError("Invalid slot index " + slot);
         new RuntimeException().printStackTrace();
         return null;
      }
      // The slot only chooses the zone ID; the zone must also exist in the current zone_info and
      // have the requested type.
      String zone_id = zone_ids.get(slot - 1);

      for(AdZoneInfo zi:zone_info)
      {
         if(zi.zone().equals(zone_id))
         {
            if(zi.type().equals(type)) return zi;
            AdColony.logError("Slot " + slot + " is not of type " + type + ".");
            new RuntimeException().printStackTrace();
            return null;
         }
      }
      AdColony.logError("No ad for zone " + zone_id + " is currently available.");
      return null;
   }

   public BannerZoneInfo findBannerZoneInfo(String zone_id)
   {
      // A null zone_id matches the first banner zone in the list.
      for(AdZoneInfo zi:zone_info)
         if(zi.type().equals("banner_zone") &&
           (zone_id == null || zi.zone().equals(zone_id)))
            return (BannerZoneInfo)zi;
      AdColony.logError("No banner ads are currently available.");
      return null;
   }

   //==================================
   // AdZoneInfo

   static abstract class AdZoneInfo
   {
      /**
       * Source flags for constructors: external means a raw server response to translate, internal
       * means JSON this class saved earlier.
       */
      static final int external = 0;
      static final int internal = 1;

      JSON.JSObject properties;

      /**
       * Returns null when "active" is present and is not "YES", or when the server type is neither
       * fullscreen-video nor stable-banner.
       */
      static AdZoneInfo create_from(JSON.JSObject info)
      {
         if(info.contains("active") && !info.get("active").toString().equals("YES")) return null;
         String type = info.get("type").toString();
         if(type.equals("fullscreen-video"))
         {
            AdColony.logInfo("Received video zone info.");
            return new VideoZoneInfo(info,external);
         }
         if(type.equals("stable-banner"))
         {
            AdColony.logInfo("Received banner zone info.");
            return new BannerZoneInfo(info,external);
         }
         return null;
      }

      AdZoneInfo(JSON.JSObject info, int source)
      {
         // An internal source keeps the same JSON object, so later set() calls change the object
         // that toJSObject returns and save() writes.
         if(source == internal) properties = info;
         else
         {
            // For server data, a new object is built holding only zone and active. Subclasses copy
            // the remaining fields they need.
            properties = new JSON.JSObject();
            properties.set("zone",info.get("zone").toString());
            JSON.JSObject active = info.get("active");
            // "active" is NO only when the server says exactly NO; a missing or any other value is
            // stored as YES.
            if(active != null && active.toString().equals("NO")) properties.set("active", new JSON.JSString("NO"));
            else                                                 properties.set("active", new JSON.JSString("YES"));
         }
      }

      String zone() { return properties.getString("zone"); }
      String type() { return properties.getString("type"); }

      /**
       * Returns the live properties object and not a copy.
       */
      JSON.JSObject toJSObject() { return properties; }

      public String toString()
      {
         return properties.toString();
      }
   }

   //==================================
   // VideoZoneInfo

   static class VideoZoneInfo extends AdZoneInfo
   {
      /**
       * Filled by the constructor, from campaign data in server responses or from the saved
       * "videos" array in cached ones.
       */
      ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>(4);

      public VideoZoneInfo(JSON.JSObject info, int source)
      {
         super(info,source);
         String zone_id = zone();
         // Server responses are translated into the saved layout here, so the internal branch
         // below can later rebuild the same zone from saved JSON.
         if(source == external)
         {
            properties.set("type", "video_zone");

            // Virtual-currency settings are copied only when all four required keys are present;
            // vc_client_side is optional.
            if(info.contains("uses_virtual_currency") &&
               info.contains("vc_playcap") &&
               info.contains("vc_reward_name") &&
               info.contains("vc_reward_amount"))
            {
               properties.set("uses_virtual_currency",info.get("uses_virtual_currency"));
               properties.set("vc_playcap",info.get("vc_playcap"));
               properties.set("vc_reward_name",info.get("vc_reward_name"));
               properties.set("vc_reward_amount",info.get("vc_reward_amount"));
               if(info.contains("vc_client_side"))
                  properties.set("vc_client_side",info.get("vc_client_side"));
            }

            // *** read playlist info ***
            JSON.JSObject zone_play_queue = info.get("zone_play_queue");
            if(zone_play_queue != null)
            {
               // zone_play_queue maps each ad ID to the playlist positions where it should play.
               // The first pass finds the highest position so the array can be sized.
               int max = 0;
               for(String ad:zone_play_queue.keys())
               {
                  JSON.JSObject play_info = zone_play_queue.get(ad);
                  for(int i = 0; i < play_info.count(); ++i)
                  {
                     int idx = play_info.get(i).toInt();
                     if(idx > max) max = idx;
                  }
               }

               // For example, {a:[0,2], b:[1]} gives max 2, an array of length 3, and the playlist
               // [a, b, a].
               String[] playlist = new String[max + 1];
               for(String ad:zone_play_queue.keys())
               {
                  JSON.JSObject play_info = zone_play_queue.get(ad);
                  for(int i = 0; i < play_info.count(); ++i)
                  {
                     int idx = play_info.get(i).toInt();
                     playlist[idx] = ad;
                  }
               }

               JSON.JSArray playlist_json = new JSON.JSArray();
               for(String ad:playlist) playlist_json.add(ad);
               properties.set("playlist",playlist_json);
            }

            // *** read zone / video info ***
            JSON.JSObject data = info.get("data");
            // frequency and interval are stored as strings under max_plays and max_interval, and
            // are read back later as ints with getInt.
            properties.set("max_plays",     data.get("frequency").toString());
            properties.set("max_interval",  data.get("interval").toString());
            properties.set("allow_rotation",data.get("allow_rotation"));
            // Only the first element of the first campaign entry is read, and each of its items
            // becomes a VideoInfo.
            JSON.JSObject infoList = data.get("campaign").get(0).get(0);
            for(int i = 0; i < infoList.count(); ++i)
               videos.add(new VideoInfo(this,infoList.get(i),external));
         }
         else
         {
            // The cached zone must hold a "videos" array, as written by this class's toJSObject.
            JSON.JSObject videos_json = properties.get("videos");
            for(int i = 0, e = videos_json.count(); i < e; ++i)
               videos.add(new VideoInfo(this,videos_json.get(i),internal));
         }
      }

      boolean shouldAutoRotate()
      {
         JSON.JSObject allow_rotation = properties.get("allow_rotation");
         return allow_rotation != null && !allow_rotation.toString().equals("YES");
      }

      //==================================
      // Virtual currency

      boolean V4VCAvailable()
      {
         // The playcap rules: a negative cap means no daily limit, and a last-play date other than
         // today means the count is treated as reset. Otherwise the number of plays today must be
         // below the cap.
         if(!usesVirtualCurrency()) return false;
         if(vcPlaycap() < 0) return true;
         if(!getLastVCPlayDate().equals(AdManager.todaysDate())) return true;
         AdColony.logDebug("CUR PLAYS:" + getCurVCPlays() + " DAILY MAX:" + vcPlaycap());
         return getCurVCPlays() < vcPlaycap();
      }

      /**
       * The first award on a new day stores today's date and sets the count to 1; later awards
       * that day add one.
       */
      void awardVirtualCurrency()
      {
         if(!getLastVCPlayDate().equals(AdManager.todaysDate()))
         {
            setLastVCPlayDate(AdManager.todaysDate());
            setCurVCPlays(1);
         }
         else setCurVCPlays(getCurVCPlays() + 1);
      }

      /**
       * Only the exact string "YES" turns these flags on; a missing key counts as "NO".
       */
      boolean usesVirtualCurrency() { return properties.getString("uses_virtual_currency","NO").equals("YES"); }
      boolean clientSideVC() { return properties.getString("vc_client_side","NO").equals("YES"); }
      String vcRewardName() { return properties.getString("vc_reward_name","undefined"); }
      int vcRewardAmount() { return properties.getInt("vc_reward_amount",0); }

      /**
       * Defaults to 0 when absent, so with virtual currency on and no cap given, V4VCAvailable is
       * false once the date is today.
       */
      int vcPlaycap() { return properties.getInt("vc_playcap",0); }

      String getLastVCPlayDate() { return StateManager.getLastVCPlayDate(zone()); }
      void   setLastVCPlayDate(String date) { StateManager.setLastVCPlayDate(zone(),date); }

      int getCurVCPlays() { return StateManager.getCurVCPlays(zone()); }
      void setCurVCPlays(int x) { StateManager.setCurVCPlays(zone(),x); }

      //==================================
      // Show Frequency & playlists

      int getMaxPlays() { return properties.getInt("max_plays",0); }
      int getMaxInterval() { return properties.getInt("max_interval",0); }
      int getCurPlays() { return StateManager.getCurPlays(zone()); }
      int getCurInterval() { return StateManager.getCurInterval(zone()); }
      void setCurPlays(int plays) { StateManager.setCurPlays(zone(),plays); }
      void setCurInterval(int i) { StateManager.setCurInterval(zone(),i); }

      /**
       * Steps a counter from 0 to max_interval and wraps to 0, returning true only when the
       * counter was 0. With max_interval 2, the values go 0→1 (true), 1→2 (false), 2→0 (false),
       * which is true once every three calls.
       */
      boolean updateCurInterval()
      {
         int interval = getCurInterval();
         boolean was_zero = (interval == 0);
         int max_interval = getMaxInterval();
         ++interval;
         if(interval > max_interval) interval = 0;
         setCurInterval(interval);
         return was_zero;
      }

      //==================================
      // Video selection

      public boolean hasLessRecentlyPlayedVideos()
      {
         // Uses the manager's shared list, so a video played from any zone counts as recent
         // everywhere.
         ArrayList<String> recently_played = AdColony.adManager().recently_played;
         for(VideoInfo vi:videos)
            if(!recently_played.contains(vi.videoURL()) && vi.isReady())
               return true;
         return false;
      }

      /**
       * Selection order: the next playlist entry if its video is ready, then any ready video not
       * played recently, and finally, after clearing the recent list, any ready video at all.
       */
      public VideoInfo chooseVideo()
      {
         ArrayList<String> recently_played = AdColony.adManager().recently_played;

         // *** look for next video in playlist ***
         String playlist_ad_id = null;
         // The playlist index is kept per zone in StateManager, so the rotation survives restarts.
         JSON.JSArray playlist_arr = (JSON.JSArray)properties.get("playlist");
         int idx = StateManager.getPlaylistIndex(zone());
         if(playlist_arr != null && playlist_arr.count() > 0)
         {
            // The index wraps at the end of the playlist. It moves forward even when the chosen ad
            // is not ready, so a missing ad is skipped rather than retried.
            if(idx >= playlist_arr.count()) idx = 0;
            playlist_ad_id = playlist_arr.getString(idx,"error");
            ++idx;
            StateManager.setPlaylistIndex(zone(),idx);

            // "error" is the default for a missing element; no adID equals it unless an ad is
            // really named that way, so such a lookup falls through to the fallback.
            for(VideoInfo vi:videos)
            {
               if(vi.adID().equals(playlist_ad_id) && vi.isReady())
               {
                  // A playlist choice resets the recent list to this one video, so the fallback
                  // path begins a new rotation after it.
                  recently_played.clear();
                  recently_played.add(vi.videoURL());
                  return vi;
               }
            }
         }

         // *** fallback to all videos ***
         for(VideoInfo vi:videos)
         {
            // The first ready video that has not been played recently is chosen and added to the
            // recent list.
            if(!recently_played.contains(vi.videoURL()) && vi.isReady())
            {
               recently_played.add(vi.videoURL());
               return vi;
            }
         }

         // Every ready video has been played recently, so the cycle starts over from the first
         // ready video.
         recently_played.clear();
         for(VideoInfo vi:videos)
            if(vi.isReady())
            {
               recently_played.add(vi.videoURL());
               return vi;
            }

         AdColony.logError("No ad for zone " + zone() + " is currently available.");
         return null;
      }

      /**
       * Rebuilds the "videos" array from the current VideoInfo list on each call, replacing any
       * earlier array in properties.
       */
      JSON.JSObject toJSObject()
      {
         JSON.JSArray videos_json = new JSON.JSArray();
         properties.set("videos",videos_json);
         for(VideoInfo vi:videos) videos_json.add(vi.toJSObject());
         return properties;
      }
   }

   //==================================
   // Resources

   static class Resource
   {
      JSON.JSObject properties;

      /**
       * Used for resources fetched from the server; the local path is built from the data
       * directory and the URL.
       */
      Resource(String key, String url)
      {
         properties = new JSON.JSObject();
         properties.set("key",key);
         properties.set("url",url);
         // The file name is everything after the last '/', so a URL ending in "a/b/icon.png" is
         // stored as data_dir + "icon.png". A URL without '/' uses the whole string.
         properties.set("filepath",AdColony.adManager().data_dir + url.substring(1 + url.lastIndexOf('/')));
      }

      Resource(JSON.JSObject json)
      {
         properties = json;
      }

      String key() { return properties.getString("key"); }
      String url() { return properties.getString("url"); }
      /**
       * Read as a JSON value and converted, so a saved entry must carry a filepath field.
       */
      String filepath() { return properties.get("filepath").toString(); }
      JSON.JSObject toJSObject() { return properties; }

      Bitmap bitmap()
      {
         return BitmapFactory.decodeFile(filepath());
      }
   }

   class ResourceGroup
   {
      /**
       * Keyed by the server's resource key, such as the button icon names checked in
       * VideoInfo.isReady.
       */
      HashMap<String,Resource> resources = new HashMap<String,Resource>();
      /**
       * Set by isReady whenever a known resource's file is missing, and it stays set until
       * queueResources clears it. While it is set, add() queues every resource again.
       */
      boolean missing_resources;

      boolean contains(String key)
      {
         return resources.containsKey(key);
      }

      /**
       * A key that is not in the group returns false without setting missing_resources; a known
       * key whose file is absent sets it.
       */
      boolean isReady(String key)
      {
         Resource r = resources.get(key);
         if(r == null) return false;
         boolean exists = (new File(r.filepath()).exists());
         if(!exists) missing_resources = true;
         return exists;
      }

      Resource get(String key) { return resources.get(key); }

      /**
       * Files that already exist are only registered, so pruning keeps them. Missing files, or any
       * resource added while missing_resources is set, are queued for download with no hash check.
       */
      void add(String key, String url)
      {
         Resource r = new Resource(key,url);
         resources.put(key,r);
         if(!isReady(key) || missing_resources)
            downloader.queue(url,r.filepath(),null);
         else
            downloader.addFilename(r.filepath());
      }

      /**
       * Writes a plain array of resource objects, the same layout load() reads back with
       * Resource(JSON.JSObject).
       */
      void save(String filename) throws IOException
      {
         JSON.JSArray json = new JSON.JSArray();
         for(Resource r:resources.values()) json.add(r.toJSObject());
         json.save(filename);
      }

      /**
       * Errors are logged and not thrown, so entries read before a failure stay in the map.
       */
      void load(String filename)
      {
         try
         {
            JSON.JSObject json = JSON.load(filename);
            for(int i = 0, e = json.count(); i < e; ++i)
            {
               Resource r = new Resource(json.get(i));
               resources.put(r.key(),r);
            }
         }
         catch(Exception e)
         {
            AdColony.logError("Error loading " + filename + ":\n" + e);
         }
      }
   }

   //==================================
   // Utility

   static String todaysDate()
   {
      // A fixed yyyy-MM-dd format is used, so string comparison orders dates correctly. This
      // matters for expiry checks and daily virtual-currency resets.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      return formatter.format(new Date());
   }

   //==================================
   // VideoInfo

   static class VideoInfo
   {
      static final int external = 0;
      static final int internal = 1;

      VideoZoneInfo zone;
      JSON.JSObject properties = new JSON.JSObject();
      String video_filepath;
      String image_filepath;

      /**
       * Server metadata is mapped to saved key names, while saved metadata is reused as is. Both
       * paths end in init(), so every VideoInfo, cached or fresh, queues its files.
       */
      VideoInfo(VideoZoneInfo zone_in, JSON.JSObject metadata, int source)
      {
         zone = zone_in;
         if(source == external)
         {
            properties = new JSON.JSObject();

            properties.set("video_url",     metadata.get("url").toString());
            properties.set("image_url",     metadata.get("image").toString());
            properties.set("info_link",     metadata.get("sponserpage").toString());
            properties.set("download_link", metadata.get("appstorelink").toString());
            // Tracking URLs are copied only when the server sends them; the four events map start,
            // impression, click1 and click2 to saved keys.
            JSON.JSObject ext_tracking_urls = metadata.get("ext_tracking_urls");
            if(ext_tracking_urls != null)
            {
               properties.set("ext_tracking_start", ext_tracking_urls.get("start"));
               properties.set("ext_tracking_impression", ext_tracking_urls.get("impression"));
               properties.set("ext_tracking_download", ext_tracking_urls.get("click1"));
               properties.set("ext_tracking_info", ext_tracking_urls.get("click2"));
            }
            properties.set("ad_id",         metadata.get("adid").toString());
            properties.set("video_id",      metadata.get("videoid").toString());
            properties.set("video_hash",    metadata.get("vidhash").toString());
            properties.set("image_hash",    metadata.get("imghash").toString());
            // Expiration is optional; when it is absent, expiration() returns the all-zero
            // sentinel and the video never expires.
            if(metadata.contains("expirationdate"))
               properties.set("expiration", metadata.get("expirationdate").toString());
            init();
         }
         else
         {
            properties = metadata;
            init();
         }
      }

      /**
       * Works out local paths and queues both downloads. It needs data_dir to be set already, and
       * it throws when a URL ends in '/' because no file name is left.
       */
      void init()
      {
         String video_url = properties.getString("video_url");
         String image_url = properties.getString("image_url");
         String video_hash = properties.getString("video_hash");
         String image_hash = properties.getString("image_hash");

         String dir_to_use = AdColony.adManager().data_dir;

         // Only the last path segment is kept, so two videos with the same file name at different
         // URLs share one local file.
         video_filepath = video_url.substring(1 + video_url.lastIndexOf('/'));
         if(video_filepath.length() == 0) throw new RuntimeException("No filename in URL: " + video_url);
         video_filepath = dir_to_use + video_filepath;

         image_filepath = image_url.substring(1 + image_url.lastIndexOf('/'));
         if(image_filepath.length() == 0) throw new RuntimeException("No filename in URL: " + image_url);
         image_filepath = dir_to_use + image_filepath;

         // The stored hashes go along with each download so that DataDownloader can check the
         // file.
         AdColony.adManager().downloader.queue(video_url,video_filepath,video_hash);
         AdColony.adManager().downloader.queue(image_url,image_filepath,image_hash);
      }

      String adID()          { return properties.getString("ad_id"); }
      String videoID()       { return properties.getString("video_id"); }
      String videoURL()      { return properties.getString("video_url"); }
      String infoLink()      { return properties.getString("info_link"); }
      String downloadLink()  { return properties.getString("download_link"); }
      String expiration()
      {
         // Only the first ten characters, the yyyy-MM-dd part, are used for comparison.
         if(!properties.contains("expiration")) return "0000-00-00";
         return properties.getString("expiration").substring(0,10);
      }

      boolean expired()
      {
         String exp = expiration();
         if(exp.equals("0000-00-00")) return false;
         // Expired means strictly before today, so a video is still shown on its expiration date.
         return exp.compareTo(todaysDate()) < 0;
      }

      /**
       * Readiness requires all of the following: not expired, all eight button icons on disk, the
       * zone play cap not reached, and both the video and image files present.
       */
      boolean isReady()
      {
         if(expired()) return false;

         ResourceGroup resources = AdColony.adManager().resources;
         if(!resources.isReady("info-icon-normal")) return false;
         if(!resources.isReady("info-icon-pushed")) return false;
         if(!resources.isReady("buy-icon-normal")) return false;
         if(!resources.isReady("buy-icon-pushed")) return false;
         if(!resources.isReady("replay-icon-normal")) return false;
         if(!resources.isReady("replay-icon-pushed")) return false;
         if(!resources.isReady("continue-icon-normal")) return false;
         if(!resources.isReady("continue-icon-pushed")) return false;

         // A negative max_plays means no cap. With the default of 0, a zone is never ready; with
         // max 3, it stops once cur plays reaches 3.
         if(zone.getMaxPlays() >= 0 && zone.getCurPlays() >= zone.getMaxPlays()) return false;
         return (new File(video_filepath)).exists() && (new File(image_filepath)).exists();
      }

      boolean hasVideoURL(String test_url)
      {
         return properties.getString("video_url").equals(test_url);
      }

      boolean hasImageURL(String test_url)
      {
         return properties.getString("image_url").equals(test_url);
      }

      JSON.JSObject toJSObject() { return properties; }

      public String toString()
      {
         return properties.toString();
      }
   }

   //==================================
   // BannerZoneInfo

   static class BannerZoneInfo extends AdZoneInfo
   {
      /**
       * For server data, the display URL and reload period are copied under saved names; cached
       * data already has them.
       */
      BannerZoneInfo(JSON.JSObject info, int source)
      {
         super(info,source);
         if(source == external)
         {
            properties.set("type",   "banner_zone");
            properties.set("url",    info.get("display-url").toString());
            properties.set("reload_period", info.get("reload-period").toString());
         }
      }

      String url() { return properties.getString("url"); }
   }

   //==================================
   // Downloader

   class Downloader
   {
      class Item
      {
         String url;
         String filepath;
         String sha1_hash;

         Item(String url_in, String filepath_in, String hash_in)
         {
            url = url_in;
            filepath = filepath_in;
            sha1_hash = hash_in;
         }
      }

      /**
       * A FIFO of files waiting to download. It also acts as the lock for itself and for
       * filenames, because queue can be called while downloadAll is running.
       */
      ArrayList<Item> pending_items = new ArrayList<Item>();
      /**
       * Every path queued or registered during this session; deleteUnusedFiles keeps exactly these
       * files.
       */
      HashSet<String> filenames = new HashSet<String>();

      /**
       * No check for duplicates: the same file can be queued twice and is then downloaded twice,
       * but it appears once in filenames.
       */
      void queue(String url, String filepath, String hash)
      {
         synchronized(pending_items)
         {
            pending_items.add(new Item(url,filepath,hash));
            filenames.add(filepath);
         }
      }

      void addFilename(String filepath)
      {
         synchronized(pending_items)
         {
            filenames.add(filepath);
         }
      }

      /**
       * Returns true only when the queue empties with every item succeeding. Running out of
       * storage, a failed item or termination gives false.
       */
      public boolean downloadAll()
      {
         boolean success = true;
         // terminated is checked between items, so stopping waits for the current download to
         // finish.
         while(!terminated)
         {
            Item item;
            synchronized(pending_items)
            {
               // Running out of storage drops the whole queue, so later calls return false at once
               // until something else is queued.
               if(storage_full)
               {
                  pending_items.clear();
                  return false;
               }
               if(pending_items.size() == 0) return success;
               // Items are taken off under the lock, but the download runs outside it so that
               // other threads can keep queueing during long transfers.
               item = pending_items.remove(0);
            }
            // The stored timestamp for this path goes to DataDownloader, and the returned
            // timestamp is stored only when the download succeeds.
            long timestamp = StateManager.getTimestamp(item.filepath);
            DataDownloader d = new DataDownloader(item.url,item.filepath,timestamp,item.sha1_hash);
            d.run();
            if(d.success) StateManager.setTimestamp(item.filepath,d.timestamp);
            else success = false;
         }
         // Reached only after terminate(); items still in the queue are left there.
         return false;
      }
   }
}
//==========================================================
