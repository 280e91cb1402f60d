/*
 * Acts as the static entry point and shared state holder for the ad library. configure() must run
 * first. It drops any earlier AdManager and resets the reward handlers and listeners. It then sets
 * the tablet flag from screen size, disables ads on low-memory devices, and records carrier and
 * language. Finally it configures AdManager, StateManager, Analytics and ReportingManager in that
 * order. Most other statics reach the current Activity through adManager(), which throws until
 * configure() has run, and resume() reattaches a new Activity and reopens a video or dialog that
 * was showing.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class AdColony
{
    public static boolean isTablet()
            { return is_tablet; }

    static void enable(boolean setting)
            { ads_disabled = !setting; }

    public static boolean isConfigured()
            { return ad_manager != null; }

    static String language;
    public static void configure(Activity a, String version, String... app_ids)
    {
        // Reconfiguring always terminates the old manager before building a new one; a different
        // first app id only adds a toast, shown through the old manager's activity. app_ids must
        // hold at least one id here.
        if (ad_manager != null)
        {
            if (!ad_manager.app_id.equals(app_ids[0]))
                trace("ADC configure() called twice");

            ad_manager.terminate();
            ad_manager = null;
        }

        AdColony.on_vc_result_handler = new OnVCResultHandler();
        AdColony.on_vc_success_handler = new OnVCSuccessHandler();

        vc_listeners.clear();

        // Determine whether we are using a tablet form factor.
        try
        {
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give physical inches; for example 480x800 at 240 dpi
            // is 2 by 3.33 inches, a diagonal of about 3.9, so not a tablet.
            float screen_width  = dm.widthPixels / dm.xdpi;
            float screen_height = dm.heightPixels / dm.ydpi;
            double screen_size = Math.sqrt(Math.pow(screen_width, 2) + Math.pow(screen_height, 2));
            is_tablet = screen_size >= 6;
        }
        catch(Throwable t)
        {
            // On failure is_tablet keeps its previous value, which is false on the first
            // configure.
            Log.e(LOGTAG, "Failed to compute screen size", t);
        }

        // Disable all ads if device has low memory
        if (!AdColony.hasLargeMemory(a))
            AdColony.ads_disabled = true;

        // Determine carrier name (Verizon, AT&T, T-Mobile, etc.)
        TelephonyManager telephonyManager = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        AdColony.carrier_name = telephonyManager.getNetworkOperatorName();
        // An empty operator name, as on devices without a network operator, is stored as
        // "unknown".
        if (AdColony.carrier_name.length() == 0) AdColony.carrier_name = "unknown";

        // Get device language
        Locale phone_locale = Locale.getDefault();
        AdColony.language = phone_locale.getLanguage();

        // ad_manager is assigned before the other managers are configured, so anything they reach
        // through adManager() already finds it set.
        ad_manager = new AdManager(a);
        StateManager.configure();
        ad_manager.configure(app_ids);
        // Analytics is only constructed when no instance exists, and the next line dereferences
        // Analytics.instance, so that construction must leave it set.
        if (Analytics.instance == null) new Analytics();
        Analytics.instance.configure(version);
        ReportingManager.configure();

    }

    public static boolean resume(Activity a)
    {
        // Returns false before configure(); true only when a video or dialog was reopened on the
        // new activity.
        if (ad_manager == null) return false;

        ad_manager.activity = a;
        ad_manager.setUpAdColonyFolder();
        // A video still playing is relaunched as an overlay activity on tablets and as a
        // fullscreen activity on phones.
        if (AdColonyVideo.active && AdColonyVideo.video_ad != null)
        {
            if (is_tablet)  a.startActivity(new Intent(a,AdColonyOverlay.class));
            else            a.startActivity(new Intent(a,AdColonyFullscreen.class));
        }
        else if (AdColonyDialog.current != null)
        {
            AdColonyDialog current = AdColonyDialog.current;

            // The old dialog view is detached from its parent before a replacement with the same
            // amount, type and ad is built.
            ViewGroup parent = (ViewGroup) current.getParent();
            if (parent != null) parent.removeView(current);

            current = new AdColonyDialog(current.amount, current.dialog_type, current.ad);
        }
        else return false;

        return true;
    }

    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
        vc_listeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener)
    {
        vc_listeners.remove(listener);
    }

    public static String getDeviceID()
    {
        // Computed lazily from the current activity unless setDeviceID supplied a value first, so
        // it needs configure() when not set.
        if (AdColony.device_id == null) AdColony.device_id = Installation.id(AdColony.activity());
        return AdColony.device_id;
    }

    public static void setDeviceID(String device_id)
    {
        AdColony.device_id = device_id;
    }

    static Handler on_vc_result_handler;
    static Handler on_vc_success_handler;
    /**
     * Listeners receive onV4VCResult calls and are cleared on every configure(); the list allows
     * duplicates, so a listener added twice is notified twice.
     */
    static ArrayList<AdColonyV4VCListener> vc_listeners = new ArrayList<AdColonyV4VCListener>();
    static boolean vc_post_popup;
    static boolean ads_disabled;
    static boolean is_tablet;
    static String carrier_name;
    static final String adc_version = "1.9.7";
    static final String LOGTAG = "AdColony";

    private static AdManager ad_manager;
    private static String device_id;

    static public class URLS
    {
        static final String server_base = "https://www.adserver.example/clients/";
        static final String app_stats_tracking    = URLS.server_base + "index.php?section=tracking&action=appTrack";
        static final String resource_json         = URLS.server_base + "skins/resource_json_iphone.json";
        static final String combined_json         = URLS.server_base + "index.php?section=serve&action=adConfig";
        static final String track_base            = URLS.server_base + "index.php?section=tracking_1_9_6&action=";
        static final String track_video_request   = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidRequestTrack";
        static final String track_video_skip      = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidSkipTrack";
        static final String track_video_start     = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidStartTrack";
        static final String track_video_impression= URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidImpressionTrack";
        static final String track_video_info      = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidInfoTrack";
        static final String track_video_download  = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidDownloadTrack";
        static final String track_video_continue  = URLS.server_base + "index.php?section=tracking_1_9_6&action=acVidContinueTrack";
        static final String quvi_reporting = URLS.server_base + "index.php?section=tracking&action=quvyRevised";
        static final String error_report   = URLS.server_base + "index.php?section=tracking&action=errorLog&devID=%@&appID=%@";
    }

    static final int timeout_ms = 30000;
    public static Activity activity() { return adManager().activity; }

    static FileInputStream openPrivateInputFile(String filename) throws IOException
    {
        return AdColony.activity().openFileInput(filename);
    }

    static FileOutputStream openPrivateOutputFile(String filename) throws IOException
    {
        return AdColony.activity().openFileOutput(filename,Context.MODE_PRIVATE);
    }

    static AdManager adManager()
    {
        // Precondition for every caller of activity(), the private file helpers and trace().
        if (ad_manager==null) throw new RuntimeException("AdColony.configure() must be called before any other AdColony methods.");
        return ad_manager;
    }

    static void logInfo(String msg)
    {
        Log.i(LOGTAG,msg);
    }

    static void logDebug(String msg)
    {
        Log.i(LOGTAG,msg);
    }

    static void logError(String msg)
    {
        Log.e(LOGTAG,msg);
    }

    static void trace(String msg)
    {
        // Shows a short toast on the current activity.
        Toast.makeText(AdColony.activity(), msg, Toast.LENGTH_SHORT).show();
    }

    static boolean hasLargeMemory(Activity a)
    {
        try
        {
            // Any failure in the reflective lookup or call is treated as a 16 MB class and returns
            // false, which disables ads in configure().
            Class classActivityManager = Class.forName("android.app.ActivityManager");
            ActivityManager mgr = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            Method m_getMemoryClass  = classActivityManager.getDeclaredMethod("getMemoryClass",(Class[])null);

            int memory_class = (Integer) m_getMemoryClass.invoke(mgr);
            AdColony.logInfo("Device memory class: " + memory_class + " MB");
            // The test is strict: a memory class of exactly 16 MB still counts as low memory.
            return memory_class > 16;
        }
        catch(Exception err)
        {
            AdColony.logInfo("Device memory class: 16 MB");
            return false;
        }
    }

    static void onV4VCResult(int value)
    {
        // A positive value is a success and each listener is called value times; zero or negative
        // is a failure and each listener gets one call. For example value 3 gives every listener
        // three success calls, each with the same name and amount.
        boolean success = value > 0;
        String vc_name = AdColonyVideoAd.vc_name;
        int vc_amount = AdColonyVideoAd.vc_amount;

        if (success == false)
            value = 1;

        for(int i = 1; i <= value; i++)
            for(AdColonyV4VCListener listener : AdColony.vc_listeners) listener.onV4VCResult(success,vc_name,vc_amount);
    }



}
