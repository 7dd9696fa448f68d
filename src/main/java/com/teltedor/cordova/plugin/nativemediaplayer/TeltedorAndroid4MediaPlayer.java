package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * The native Teltedor Android media player used for the ANDROID4_SINGLE_ASSET playback mode. It plays a single
 * asset in a VideoView layer added to the activity content.
 */
public class TeltedorAndroid4MediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener {

    /**
     * Created only in surfaceCreated, so it is null until the surface exists and again after
     * close.
     */
    private MediaPlayer mediaPlayer;

    private Configuration config;
    private SurfaceHolder surfaceHolder;
    private Activity context;

    private MediaItem currentMediaItem;

    private VideoView videoView;

    /* Convenience timer that will fire time change events during play back */
    private Timer progressUpdateTimer;

    /**
     * Default Constructor
     */
    public TeltedorAndroid4MediaPlayer() {

    }

    public TeltedorAndroid4MediaPlayer(CordovaInterface cordova, CordovaWebView webView) {
        super(cordova, webView);
    }

    //region Public Methods

    /**
     * Initializes and adds a layer for the media player
     *
     * @param config The configuration of the media player.
     * @param context The application context.
     */
    @Override
    public void init(Configuration config, Activity context) {
        // Clears any leftover timer and builds the view. The MediaPlayer is created later, when
        // the surface appears, and OnInitialized fires from there.
        Log.d(LOG_TAG, "init: ");

        //configuration things
        this.config = config;
        this.context = context;

        stopUpdateTimer();
        initMediaPlayer();
    }

    /**
     * Loads an asset from the playlist and prepares the media player for play back
     *
     * @param mediaItems A list of media items to be played
     */
    @Override
    public void prepare(MediaItems mediaItems) {
        Log.d(LOG_TAG, "prepare: ");
        try {
            // Only the first item is used. An empty list throws, and the error is reported through
            // OnError. A null mediaPlayer, when the surface is not yet created, is reported the
            // same way.
            stopUpdateTimer();

            // load first item in playlist so it can be prepared
            this.currentMediaItem = mediaItems.getArrayList().get(0);

            // Detaching and resetting returns the player to the Idle state, the only state in
            // which setDataSource is allowed.
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();

            Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + currentMediaItem.getSrc());
            String remappedUri = Utils.getRemappedSrcUriForCordova(currentMediaItem.getSrc(), cordovaWebView.getResourceApi());
            Log.d(LOG_TAG, "Remapped asset src: " + remappedUri);

            mediaPlayer.setDataSource(remappedUri);
            // Returns at once; onPrepared attaches the surface and reports OnPrepared.
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            Log.e(LOG_TAG, "prepare: " + e.getMessage() + ", " + e.getStackTrace());
            callbacks.OnError(e.getMessage());
        }
    }

    /**
     * Plays the loaded asset and starts reporting the playback position
     */
    @Override
    public void play() {
        if (mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }

        // Every play replaces the Timer. Ticks start after 250 ms and repeat every 250 ms on the
        // Timer's own thread, so OnTimeUpdate arrives off the UI thread with the position in
        // milliseconds.
        mediaPlayer.start();
        callbacks.OnPlaying();
        stopUpdateTimer();
        progressUpdateTimer = new Timer();

        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // Catching here keeps one failed read from ending the Timer thread; an uncaught
                // exception in a TimerTask cancels the Timer.
                try {
                    callbacks.OnTimeUpdate(mediaPlayer.getCurrentPosition());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error updating time:" + e.getMessage() + ", " + e.getStackTrace());
                }
            }
        };

        progressUpdateTimer.schedule(updateTask, 250, 250);
    }

    /**
     * Pauses the currently playing media asset
     */
    @Override
    public void pause() {
        if (mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }

        mediaPlayer.pause();
        callbacks.OnPaused();
    }

    /**
     * Closes the media player; this is a final call. init() must be called again to regain a media player instance.
     */
    @Override
    public void close() {
        // The timer is stopped before release so no tick reads a released player. OnClosed comes
        // last, so the controller resets only after the player is gone.
        stopUpdateTimer();
        hideView();
        release();
        callbacks.OnClosed();
    }
    //endregion Public Methods

    //region Private Methods
    /**
     * This method is responsible for clearing any instance of Scheduled Timers
     */
    private void stopUpdateTimer() {
        // Does nothing when no timer exists. The field is cleared so later calls do nothing as
        // well.
        if (progressUpdateTimer != null) {
            try {
                progressUpdateTimer.cancel();
                progressUpdateTimer = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error cancelling timer:" + e.getMessage() + ", " + e.getStackTrace());
            }
        }
    }

    /**
     * This method is responsible for instantiating the media player view
     */
    private void initMediaPlayer() {
        RelativeLayout outerLayout = new RelativeLayout(cordova.getActivity());
        videoView = new VideoView(cordova.getActivity());
        SurfaceHolder holder = videoView.getHolder();
        holder.setKeepScreenOn(true);

        //add a surface callback to handle setting the surface on the media player
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    Log.d(LOG_TAG, "Surface Created");

                    // Stored so onPrepared can attach the surface to the player.
                    TeltedorAndroid4MediaPlayer.this.surfaceHolder = surfaceHolder;

                    configureMediaPlayerInstance();
                    callbacks.OnInitialized();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage() + ", " + e.getStackTrace());
                    callbacks.OnError(e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
        });

        WindowConfiguration windowConfig = config.getWindowConfig();
        // The size includes the offset, and the margins then shift the view by that offset. For
        // example, a 1920x1080 window at (100, 50) gives 2020x1130 with a left margin of 100 and a
        // top margin of 50.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(windowConfig.getWidth() + windowConfig.getPosX(), windowConfig.getHeight() + windowConfig.getPosY());

        int orientation = config.getRotationConfig().getAngle();
        // At 90 or 270 degrees, width and height swap: the same window gives 1180x1970.
        if(orientation == 90 || orientation == 270)
        {
            rllp = new RelativeLayout.LayoutParams(windowConfig.getHeight() + windowConfig.getPosX(), windowConfig.getWidth() + windowConfig.getPosY());
        }
        rllp.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);

        outerLayout.setLayoutParams(rllp);

        //the outer most layer is fixed to be top left aligned
        outerLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        outerLayout.addView(videoView, rllp);

        FrameLayout container = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        View v = container.getChildAt(0);
        // Index 0 is drawn first, so the video sits beneath the existing content. The previous
        // first child then gets focus back.
        container.addView(outerLayout, 0);

        if (v != null) {
            v.requestFocus();
        }
    }

    /**
     * This method is responsible for removing the media player instance from the screen
     */
    private void hideView() {
        try {
            // The removal runs later on the UI thread; this catch only covers posting it.
            cordova.getActivity().runOnUiThread(() -> {
                FrameLayout container = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Relies on the player layer still being the first child, as added in
                // initMediaPlayer.
                container.removeViewAt(0);
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error removing view from layout");
        }
    }

    /**
     * This method is responsible for configuring an instance of the Android Media Player
     */
    private void configureMediaPlayerInstance() {
        Log.d(LOG_TAG, "configureMediaPlayerInstance: ");

        // A surface created again, as when the app comes back from the background, replaces the
        // player, so the old one is released.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
    }

    /**
     * This method is responsible for destroying an instance of the Android Media Player
     */
    private void release() {
        Log.d(LOG_TAG, "release: ");
        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Detaches the surface before release. Nulling the fields makes play and pause report
            // OnError instead of touching a released player.
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            mediaPlayer = null;

            surfaceHolder = null;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Every case returns true, meaning the info is treated as handled; it is only logged.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(LOG_TAG, "Media is not properly interleaved.");
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(LOG_TAG, "End of media bufferring.");
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(LOG_TAG, "Start of media bufferring.");
                return true;

            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(LOG_TAG, "New set of metadata is available.");
                return true;

            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(LOG_TAG, "Stream is not seekable.");
                return true;

            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(LOG_TAG, "Media is too complex to decode it fast enough.");
                return true;

            default:
                Log.d(LOG_TAG, "Unknown playback info (" + what + ":" + extra + ").");
                return true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Prepared");
        // The surface is attached only if the player and surface still exist, since close may have
        // run in the meantime. OnPrepared is sent either way.
        cordova.getActivity().runOnUiThread(() -> {
            if (mediaPlayer != null) {
                if (surfaceHolder != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            }

            callbacks.OnPrepared();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops ticks so no time updates follow completion.
        stopUpdateTimer();
        Log.d(LOG_TAG, "MediaPlayer: Completed");
        callbacks.OnCompleted(currentMediaItem.getId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopUpdateTimer();
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        // Returning false makes MediaPlayer also call onCompletion, so OnError is followed by
        // OnCompleted for the same item.
        return false;
    }
    //endregion Private Methods
}
