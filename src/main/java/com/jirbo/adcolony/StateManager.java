/*
 * Loads the state file lazily on first use and keeps the tree in memory; setters change only that
 * tree, and nothing reaches disk until saveState or unload. Every public accessor is synchronized
 * on the class. section creates missing levels, so reading a zone that was never stored adds an
 * empty entry and returns the default.
 */
package com.jirbo.adcolony;

/**
 * The library's saved counters: per zone, the session's plays, the play interval, the day's V4VC
 * plays and their date and the playlist position; per downloaded file, its Last-Modified time.
 * Kept in one private JSON file. The refresh thread and the main thread both use it.
 */
class StateManager
{
    static final String filename = "state.properties";

    static JSON.JSObject state;

    static synchronized void configure()
    {
        // Saves the tree in memory before dropping it, so the reload reads a file that holds every
        // change.
        unload();
        state();
    }

    /**
     * A missing or unparsable file leaves an empty state rather than null, so callers never check
     * for null.
     */
    static synchronized JSON.JSObject state()
    {
        if (state == null)
        {
            try
            {
                state = JSON.load(filename);
            }
            catch (Exception e)
            {
                AdColony.logInfo("No saved state.");
            }
            if (state == null) state = new JSON.JSObject();
        }
        return state;
    }

    static synchronized void saveState()
    {
        try
        {
            state().save(filename);
        }
        catch (Exception e)
        {
            AdColony.logError("Failed to save " + filename);
        }
    }

    static synchronized void unload()
    {
        if (state == null) return;
        saveState();
        state = null;
    }

    static synchronized void clearCurPlays()
    {
        JSON.JSObject zones = section(state(), "zones");
        for (String zone_id : zones.keys())
            zones.get(zone_id).set("cur_plays", 0);
    }

    /**
     * Not synchronized itself: callers must hold the class lock, as the accessors do.
     */
    static JSON.JSObject section(JSON.JSObject parent, String key)
    {
        JSON.JSObject child = parent.get(key);
        if (child == null)
        {
            child = new JSON.JSObject();
            parent.set(key, child);
        }
        return child;
    }

    static JSON.JSObject zone(String zone_id)
    {
        return section(section(state(), "zones"), zone_id);
    }

    static synchronized int getCurPlays(String zone_id) { return zone(zone_id).getInt("cur_plays", 0); }
    static synchronized void setCurPlays(String zone_id, int plays) { zone(zone_id).set("cur_plays", plays); }

    static synchronized int getCurInterval(String zone_id) { return zone(zone_id).getInt("cur_interval", 0); }
    static synchronized void setCurInterval(String zone_id, int interval) { zone(zone_id).set("cur_interval", interval); }

    static synchronized int getCurVCPlays(String zone_id) { return zone(zone_id).getInt("cur_vc_plays", 0); }
    static synchronized void setCurVCPlays(String zone_id, int plays) { zone(zone_id).set("cur_vc_plays", plays); }

    /**
     * An empty date means no V4VC play has been recorded.
     */
    static synchronized String getLastVCPlayDate(String zone_id) { return zone(zone_id).getString("last_vc_play_date", ""); }
    static synchronized void setLastVCPlayDate(String zone_id, String date) { zone(zone_id).set("last_vc_play_date", date); }

    static synchronized int getPlaylistIndex(String zone_id) { return zone(zone_id).getInt("playlist_index", 0); }
    static synchronized void setPlaylistIndex(String zone_id, int index) { zone(zone_id).set("playlist_index", index); }

    static synchronized long getTimestamp(String filepath)
    {
        // The value is a JSNumber whose text is the stored long, so setTimestamp(p, 1500) reads
        // back as "1500"; an unknown path gives 0.
        return Long.parseLong(section(state(), "timestamps").getString(filepath, "0"));
    }

    static synchronized void setTimestamp(String filepath, long timestamp)
    {
        section(state(), "timestamps").set(filepath, timestamp);
    }
}
