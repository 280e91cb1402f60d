/*
 * Plays a video into a surface it owns, wrapping a MediaPlayer that is rebuilt for every new
 * source and prepared asynchronously. Calls to start or seekTo made before preparation are stored
 * in fields and replayed by onPrepared, and the getters answer placeholder values until then. The
 * surface can come and go while the player lives, so both the surface callbacks and newPlayer
 * attach the display whenever both exist. The completion and error listeners are kept so each new
 * player receives them.
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A SurfaceView over a MediaPlayer. Unlike VideoView it takes a FileDescriptor, for videos in
 * internal storage that the media player can't open by path.
 */
class CustomVideoView extends SurfaceView
implements SurfaceHolder.Callback,
           MediaPlayer.OnPreparedListener,
           MediaPlayer.OnVideoSizeChangedListener
{
    MediaPlayer player;
    SurfaceHolder surface_holder;
    MediaPlayer.OnCompletionListener on_completion_listener;
    MediaPlayer.OnErrorListener on_error_listener;
    /**
     * These three describe the current player only and are reset by stopPlayback; a pending seek
     * of 0 means none.
     */
    boolean prepared;
    boolean start_when_prepared;
    int seek_when_prepared;
    int video_width, video_height;

    CustomVideoView(Context context)
    {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    void setVideoPath(String path)
    {
        try
        {
            // newPlayer releases the previous player first, which also drops any start or seek
            // asked for earlier, so start must come after setVideoPath.
            newPlayer().setDataSource(path);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError();
        }
    }

    void setVideoPath(FileDescriptor fd)
    {
        try
        {
            newPlayer().setDataSource(fd);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            onError();
        }
    }

    MediaPlayer newPlayer()
    {
        stopPlayback();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnCompletionListener(on_completion_listener);
        player.setOnErrorListener(on_error_listener);
        if (surface_holder != null) player.setDisplay(surface_holder);
        return player;
    }

    void onError()
    {
        AdColony.logError("Unable to open the video.");
        // Reports through the same listener the player would call, with an unknown-error code and
        // an extra of 0.
        if (on_error_listener != null) on_error_listener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        on_completion_listener = listener;
        if (player != null) player.setOnCompletionListener(listener);
    }

    void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        on_error_listener = listener;
        if (player != null) player.setOnErrorListener(listener);
    }

    void start()
    {
        if (prepared) player.start();
        else start_when_prepared = true;
    }

    void seekTo(int ms)
    {
        if (prepared) player.seekTo(ms);
        else seek_when_prepared = ms;
    }

    int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }
    /**
     * -1 signals that the duration is not known yet.
     */
    int getDuration() { return prepared ? player.getDuration() : -1; }

    void stopPlayback()
    {
        if (player == null) return;
        player.release();
        player = null;
        prepared = false;
        start_when_prepared = false;
        seek_when_prepared = 0;
    }

    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // The seek is applied before start, so playback begins at the stored position rather than
        // at 0.
        if (seek_when_prepared != 0) player.seekTo(seek_when_prepared);
        if (start_when_prepared) player.start();
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        video_width = width;
        video_height = height;
        requestLayout();
    }

    /** Keeps the video's aspect ratio within the size given. **/
    @Override protected void onMeasure(int width_spec, int height_spec)
    {
        // Until the video size is known these are the size the parent allows, or 0 when it sets no
        // limit.
        int width = getDefaultSize(video_width, width_spec);
        int height = getDefaultSize(video_height, height_spec);
        if (video_width > 0 && video_height > 0)
        {
            // Compares the aspect ratios by cross-multiplying: a 1280x720 space and a 640x480
            // video give 460800 against 614400, so width becomes 720*640/480 = 960 and the view
            // measures 960x720.
            if (video_width * height > width * video_height) height = width * video_height / video_width;
            else width = height * video_width / video_height;
        }
        setMeasuredDimension(width, height);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        surface_holder = holder;
        if (player != null) player.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The player is detached, not released, so it keeps its state and gets a display again in
        // surfaceCreated.
        surface_holder = null;
        if (player != null) player.setDisplay(null);
    }
}
