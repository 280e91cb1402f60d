/*
 * Plays the chosen video ad full screen and, once it ends, shows an end card with four buttons in
 * the same area. onCreate styles the window and records display size with the long side as width
 * on phones. onResume stacks a VideoView and a VideoOverlay in a new FrameLayout, loads the file
 * and resumes at the saved position. onPause saves that position and drops the view. Static fields
 * carry the ad, measured video size, seek position and finished/replay flags across activity
 * instances; AdColonyVideoAd.show resets them before each launch. While playing, the overlay
 * redraws itself every frame to show a countdown, then draws the rotated end card and maps taps
 * back to its unscaled art.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Abstract, so it is launched only through subclasses.
 */
abstract public class AdColonyVideo extends Activity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Cleared again on each exit path: load failure, player error, Back on the end card and
        // Continue.
        active = true;

        // Request a full screen window
        {
            // Window features must be requested before content is set; setContentView runs later,
            // in onResume, so this order holds.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
              
        // Choose transparent background for larger display devices - fullscreen opaque background otherwise
        if (AdColony.is_tablet)
        {
            Display display = getWindowManager().getDefaultDisplay(); 
            display_width = display.getWidth();
            display_height = display.getHeight(); 
          
            // On tablets a landscape screen gets an opaque black background and a portrait one a
            // half-transparent black (alpha 0x80), letting the screen behind show through.
            if (display_width > display_height)
            {
                getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
            }
            else
            {
                getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
            }
        }
        else
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
            // Phones are forced into landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // The display is read again after the orientation request, which may not have applied yet.
        // On a phone still in portrait, width and height are swapped so display_width is the long
        // side: 480x800 becomes 800x480.
        Display display = getWindowManager().getDefaultDisplay(); 
        display_width = display.getWidth();
        display_height = display.getHeight(); 
        if (!AdColony.is_tablet && display_width < display_height)
        {
            int temp = display_width;
            display_width = display_height;
            display_height = temp; 
        }

        // Hardware volume keys then adjust the media stream the video plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    }

    @Override public void onResume()
    {
        super.onResume();
       
        // The whole layout is rebuilt on every resume because onPause discards the video view.
        layout = new FrameLayout(this);
    
        int w = video_width;
        int h = video_height;

        // A width of 0 means the video view has not been measured yet; show resets it to 0 and
        // adjustSize stores the real size after the first draw. On a landscape tablet the guess is
        // 90% of the height, so 1280x800 gives 1280x720.
        if (w == 0)
        {
            // Guess a pretty good fill-the-screen size if we don't know the final size of the video stream yet
            w = display_width;
            h = display_height;
            
            if (AdColony.is_tablet)
            if (w > h) h *= 0.9;
        }
            
        video_view = new CustomVideoView(this);
        layout.addView(video_view,new FrameLayout.LayoutParams(w,h,Gravity.CENTER));
        
        video_overlay = new VideoOverlay();
        // Added after the video view so it draws on top, with the same size and centering.
        layout.addView(video_overlay,new FrameLayout.LayoutParams(w,h,Gravity.CENTER));

        setContentView(layout);
  
        // The overlay serves as both completion and error listener, so it alone decides what
        // follows playback.
        video_view.setOnCompletionListener(video_overlay);
        video_view.setOnErrorListener(video_overlay);
        
        if (AdManager.using_internal_storage)
        {
            try
            {
                FileInputStream fis = new FileInputStream(video_ad.video_info.video_filepath);
                // The file is opened in this process, and its descriptor is passed on instead of a
                // path; the player holds its own copy, so the stream is closed once it is handed on.
                video_view.setVideoPath(fis.getFD());
                fis.close();
            }
            catch (IOException e)
            {
                AdColony.logError("Unable to play video: " + video_ad.video_info.video_filepath);
                // A failed open reports an unsuccessful finish and closes the activity; the return
                // keeps playback from being started on a view with no source.
                video_ad.onFinished(false);
                active = false;
                finish();
                return;
            }
        }
        else
        {
            video_view.setVideoPath(video_ad.video_info.video_filepath);
        }
        
        // A finished ad is not restarted; the overlay constructor has already switched to the end
        // card. Otherwise playback seeks to the saved position, which is 0 for a fresh ad.
        if (!video_finished)
        {
            video_view.requestFocus();
            video_view.seekTo(video_seek_to_ms);
            video_view.start();
        }
    }
    
    @Override public void onPause()
    {
        if (video_view != null)
        {
            // Saved so the next onResume can seek back to it. Nulling the view lets the button
            // handler and countdown detect that playback is gone.
            video_seek_to_ms = video_view.getCurrentPosition();
            video_view.stopPlayback();
            video_view = null;
        }
        else
        {
            // With no view to read, a resume starts from the beginning.
            video_seek_to_ms = 0;
        }

        super.onPause();
    }

    @Override public boolean onKeyDown(int keycode, KeyEvent event)
    {
        // Back is always consumed. It closes the ad like Continue only when the end card is
        // showing and no tap is waiting on the delayed handler, i.e. selected_button is 0; during
        // playback it does nothing.
        if (keycode == KeyEvent.KEYCODE_BACK)
        {
            if (video_finished)
            if (video_overlay != null)
            if (video_overlay.selected_button == 0)
            {
                active = false;
                ReportingManager.logVideoContinueClick(video_ad);
                video_ad.onFinished(true);
                finish();
            }
            return true;
        }
        else
            return super.onKeyDown(keycode, event);
    }
    
    @Override public boolean onKeyUp(int keycode, KeyEvent event)
    {
        // Key-up for Back is consumed too, so the system never sees half of the key pair.
        if (keycode == KeyEvent.KEYCODE_BACK)
            return true;
        else
            return super.onKeyUp(keycode, event);
    }
    
    FrameLayout layout;
    CustomVideoView video_view;
    VideoOverlay video_overlay;
    int display_width, display_height;
    /**
     * Static, so these survive the activity being destroyed and recreated mid-ad.
     */
    static AdColonyVideoAd video_ad;
    static int video_width, video_height, video_seek_to_ms;
    static boolean video_finished, active, is_replay;

    /**
     * Draws the countdown during playback and the end card afterwards, and turns end-card taps
     * into button actions.
     */
    class VideoOverlay extends View
    implements MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener
    {
        VideoOverlay()
        {
            // The context is AdColony.activity(), not this activity.
            super(AdColony.activity());
           
            // Large overlay background
            original_background = BitmapFactory.decodeFile(video_ad.video_info.image_filepath);
            // If the end-card image cannot be decoded, onError closes the activity and reports
            // failure; the error flag then makes onDraw draw nothing.
            if (original_background == null)
            {
                onError(null,0,0);
                error = true;
                return;
            }
            scaled_background = original_background;
        
            // Smaller overlay buttons
            AdManager.ResourceGroup resources = AdColony.adManager().resources;
            original_normal_buttons[0] = resources.get("info-icon-normal").bitmap();    
            original_normal_buttons[1] = resources.get("buy-icon-normal").bitmap();         
            original_normal_buttons[2] = resources.get("replay-icon-normal").bitmap();         
            original_normal_buttons[3] = resources.get("continue-icon-normal").bitmap();         
            original_pressed_buttons[0] = resources.get("info-icon-pushed").bitmap();
            original_pressed_buttons[1] = resources.get("buy-icon-pushed").bitmap();
            original_pressed_buttons[2] = resources.get("replay-icon-pushed").bitmap();
            original_pressed_buttons[3] = resources.get("continue-icon-pushed").bitmap();
  
            // All eight button images must load. Scaled copies start as the originals until
            // adjustSize rescales them.
            for (int i = 0; i < 4; i++)
            {
                if (original_normal_buttons[i] == null ||
                    original_pressed_buttons[i] == null)
                {
                    onError(null,0,0);
                    error = true;
                    return;
                }
                scaled_normal_buttons[i] = original_normal_buttons[i];
                scaled_pressed_buttons[i] = original_pressed_buttons[i];
                button_matrices[i] = new Matrix();
            }

            // If the video already finished we can skip directly
            // to the end state overlay.
            if (video_finished)
                onAdColonyVideoFinished();

            // Button text - partially transparent
            paint.setColor(0xffffffff);
            // White at about three-quarters opacity (alpha 0xc0).
            text_paint.setColor(0xc0ffffff);
            text_paint.setTextSize(20);
        }

        public void onDraw(Canvas canvas)
        {
            if (error)
                return;
            
            // Update buttons and matrices if video view scale changed
            adjustSize();
            
            // selected_button numbers buttons 1 to 4 with 0 for none, so button i is drawn pressed
            // when it equals i+1.
            if (video_finished)
            {
                // Fill unused video view area with black bars
                canvas.drawARGB(0xff,0x00,0x00,0x00);
                
                // Draw background image
                canvas.drawBitmap(scaled_background,matrix,paint);
                
                // Draw buttons
                for (int i = 0; i < 4; i++)
                {
                    Bitmap img = scaled_normal_buttons[i];
                    if (i+1 == selected_button)
                        img = scaled_pressed_buttons[i];
                    canvas.drawBitmap(img,button_matrices[i],paint);
                }
            }
            else
            {
                // Countdown string (if there is time left to do so)
                if (video_view != null)
                {
                    int elapsed_ms = video_view.getCurrentPosition();
                    int ms_left = video_duration_ms - elapsed_ms;
                    // Seconds are rounded up: 2500 ms left gives (2500+999)/1000 = 3.
                    int seconds_left = (ms_left + 999) / 1000;

                    // No text in the first half second; at 0 seconds left no text is drawn either.
                    if (elapsed_ms >= 500)
                    {
                        // Placed near the bottom of the measured video height, 24 pixels higher on
                        // tablets.
                        int y = video_height-4;
                        if (AdColony.is_tablet)
                            y -= 24;
    
                        if (seconds_left > 1)
                            canvas.drawText("Your app will resume in " + seconds_left + " seconds",16,y,text_paint);
                        else if (seconds_left == 1)
                            canvas.drawText("Your app will resume in 1 second",16,y,text_paint);
                    }        
                }
              
                // Redraw if still waiting for the video to end
                invalidate();
            }
        }
        
        /**
         * Buttons 1 to 4 are info, buy, replay and continue, in the order of the art loaded in the
         * constructor.
         */
        void onButton(int button_index)
        {
            switch (button_index)
            {
                case 1:
                {
                    // Clearing the selection lets the end card accept taps again when the user
                    // comes back from the link.
                    selected_button = 0;
                    ReportingManager.logVideoInfoClick(video_ad);
                    String url = video_ad.video_info.infoLink();
                    AdColonyBrowser.url = url;
                    // Links starting with market: go to the system through ACTION_VIEW; others
                    // open AdColonyBrowser, which takes its URL from a static field set just
                    // above.
                    if (url.startsWith("market:"))
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    else
                        startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
                    break;
                }
                    
                case 2:
                {
                    selected_button = 0;
                    ReportingManager.logVideoBuyClick(video_ad);
                    String url = video_ad.video_info.downloadLink();
                    AdColonyBrowser.url = url;
                    if (url.startsWith("market:"))
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    else
                        startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
                    break;
                }
                
                case 3:
                {
                    // A replay is logged as a new request and start, and is_replay makes the next
                    // completion report the impression as a replay.
                    ReportingManager.logVideoRequest(video_ad);
                    ReportingManager.logVideoStart(video_ad);
                    
                    is_replay = true;
                    
                    video_finished = false;
        
                    video_view.requestFocus();
                    
                    // If the surface view is destroyed by the system we will seek
                    // back to the default seek position when refreshing
                    video_seek_to_ms = 0;
                    
                    video_view.start();
                    
                    selected_button = 0;
                    
                    invalidate();
                    
                    break;
                }
                
                case 4:
                {
                    // Success is reported to the ad, which awards virtual currency for a V4VC
                    // play.
                    active = false;
                    video_view.stopPlayback();
                    ReportingManager.logVideoContinueClick(video_ad);
                    AdColonyVideo.this.finish();
                    video_ad.onFinished(true);
                    break;
                }
            }
        }
        
        /**
         * Delivers button presses 250 ms after the tap. Presses are dropped if AdColony.activity()
         * is finishing or onPause has already discarded the video view.
         */
        Handler on_button_press_handler = new Handler()
        {
            public void handleMessage(Message m)
            {
                if (AdColony.activity().isFinishing())
                    return;
                if (video_view == null)
                    return;
                onButton(m.what);
            }
        };
        
        /**
         * Only a touch-down on the end card with no press pending is handled, and every event is
         * consumed. Coordinates are divided by bitmap_scale into unscaled art space.
         */
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            if (selected_button == 0)
            if (video_finished)
            {
                // Take button scale into account
                int x = (int)(event.getX() / bitmap_scale);
                int y = (int)(event.getY() / bitmap_scale);
                
                // Buttons occupy art rows 238 to 307; each is 62 wide, spaced 78 apart from
                // left_margin. With left_margin 92, x = 180 misses 92–153, falls in 170–231, and
                // picks button 2.
                if (y >= 238 && y < 308)
                {
                    // Determine which button was touched - if any
                    int touched_button_number = 0;
                    if (x >= left_margin && x < left_margin + 62)
                        touched_button_number = 1;
                    else if (x >= left_margin + 78 && x < left_margin + 78 + 62)
                        touched_button_number = 2;
                    else if (x >= left_margin + 78 + 78 && x < left_margin + 78 + 78 + 62)
                        touched_button_number = 3;
                    else if (x >= left_margin + 78 + 78 + 78 && x < left_margin + 78 + 78 + 78 + 62)
                        touched_button_number = 4;
                    if (touched_button_number > 0)
                    {
                        // Redraw with new button art
                        selected_button = touched_button_number;

                        // Handle the button press after a short delay
                        on_button_press_handler.sendMessageDelayed(on_button_press_handler.obtainMessage(touched_button_number),250);
                        invalidate();
                    }
                }
            }
            return true;
        }
        
        /**
         * Called from every draw. It reads the duration once it is known and compares the video
         * view's drawing rect with the stored size; any change resizes the overlay to match and
         * forces the end-card art to be rescaled.
         */
        public void adjustSize()
        {
            int w, h;
            
            if (video_view != null)
            {
                if (video_duration_ms <= 0)
                    video_duration_ms = video_view.getDuration();

                video_view.getDrawingRect(bounds);
                
                if (bounds.width() != video_width ||
                    bounds.height() != video_height)
                {
                    video_width = bounds.width();
                    video_height = bounds.height();
                    setLayoutParams(new FrameLayout.LayoutParams(video_width,video_height,Gravity.CENTER));
                    request_adjustment = true;
                }
            }
            
            if (request_adjustment)
            {
                request_adjustment = false;
                
                // Compute and apply scale factor
                bitmap_scale = (float)video_height / original_background.getWidth();
                float alt_scale = (float)video_width / original_background.getHeight();
                if (alt_scale < bitmap_scale) bitmap_scale = alt_scale;
                if (bitmap_scale == 0) bitmap_scale = 1.0f;
                w = (int)(original_background.getWidth() * bitmap_scale);
                h = (int)(original_background.getHeight() * bitmap_scale);
                scaled_background = Bitmap.createScaledBitmap(original_background,w,h,true);
                
                // Calculate margins
                left_margin = (video_width - h) / 2;      
                    
                // Apply screen rotation at the same time
                matrix.setRotate(-90);
                // Rotating by -90 maps (x, y) to (y, -x), putting the image above the origin;
                // shifting down by its scaled width brings it back, and the x shift centers it.
                // Art 480x320 at scale 1 in an 800-wide view covers x 240–560, y 0–480.
                matrix.postTranslate((video_width-h)/2,w);
    
                // Horizontal offset of the first button
                left_margin += 92;
                
                // Scale buttons to match scale of background image
                w = (int)(70 * bitmap_scale);
                // Buttons are 70x62 in art units; each gets the same quarter-turn rotation and is
                // placed at its 78-unit slot on row 308, scaled.
                h = (int)(62 * bitmap_scale);
                for (int i = 0; i < 4; i++)
                {
                    scaled_normal_buttons[i] = Bitmap.createScaledBitmap(original_normal_buttons[i],w,h,true);
                    scaled_pressed_buttons[i] = Bitmap.createScaledBitmap(original_pressed_buttons[i],w,h,true);
                    
                    // Position buttons properly and reflect 90 degree screen rotation
                    button_matrices[i].setRotate(-90);
                    button_matrices[i].postTranslate((left_margin+i*78)*bitmap_scale,308*bitmap_scale);
                }
            } 
        }
        
        /**
         * Setting the static flag lets a recreated activity open straight on the end card. onDraw
         * stops invalidating once the flag is set, so this invalidate triggers the first end-card
         * draw.
         */
        public void onAdColonyVideoFinished()
        {
            video_finished = true;
            requestFocus();
            invalidate();
        }

        public void onCompletion(MediaPlayer player)
        {
            AdColony.logInfo("AdColony video finished.");
            ReportingManager.logVideoImpression(video_ad, is_replay);
            onAdColonyVideoFinished();
        }

        /**
         * Also called by the constructor with a null player when art fails to load. Returning true
         * tells MediaPlayer the error is handled, so the completion listener is not called
         * afterwards.
         */
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            AdColony.logError("Error playing AdColony video.");

            // If we were trying to fullscreen it, stop
            active = false;
            
            AdColonyVideo.this.finish();
            video_ad.onFinished(false);
            return true;
        }

        /**
         * Stays 0 until adjustSize reads it from the player.
         */
        int video_duration_ms;
        boolean request_adjustment = true;
        /**
         * Recomputed by adjustSize from the view width plus the same 92-unit offset.
         */
        int left_margin = 92;
        /**
         * 0 for none, otherwise the number 1 to 4 of the tapped button, which is waiting on the
         * handler.
         */
        int selected_button;
        boolean error;

        long start_time_ms =  System.currentTimeMillis() - video_seek_to_ms;

        Paint paint = new Paint();
        Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix matrix = new Matrix();

        Rect bounds = new Rect();
        
        Matrix info_matrix = new Matrix();
        Matrix get_matrix = new Matrix();
        Matrix replay_matrix = new Matrix();
        Matrix continue_matrix = new Matrix();
        
        Bitmap original_background;
        Bitmap scaled_background;
        Bitmap original_normal_buttons[] = new Bitmap[4];
        Bitmap original_pressed_buttons[] = new Bitmap[4];
        Bitmap scaled_normal_buttons[] = new Bitmap[4];
        Bitmap scaled_pressed_buttons[] = new Bitmap[4];
        /**
         * Filled in the constructor and reused by adjustSize on every resize.
         */
        Matrix button_matrices[] = new Matrix[4];
        /**
         * Factor from unscaled art units to screen pixels; touch positions are divided by it.
         */
        float bitmap_scale = 1.0f;
    }
}
