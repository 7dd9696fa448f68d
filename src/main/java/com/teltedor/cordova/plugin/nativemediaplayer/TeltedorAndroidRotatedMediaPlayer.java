/*
 * Plays one media item with a MediaPlayer that draws onto a TextureView, which can be rotated,
 * inside a layout inserted beneath the activity's existing content. Setup is split across
 * callbacks: init adds the view, and only when its surface texture becomes available are the
 * Surface and MediaPlayer created and OnInitialized fired, so prepare and play depend on that.
 * prepare loads the first list item asynchronously, onPrepared attaches the surface and reports
 * OnPrepared, and play starts playback with a timer that reports the position every 250 ms. The
 * timer, Surface and MediaPlayer are shared state that close, completion and error tear down.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorAndroidRotatedMediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {
    /**
     * Non-null only while a position timer is scheduled; stopUpdateTimer cancels and clears it.
     */
    private Timer progressUpdateTimer;
    /**
     * Wraps the TextureView's surface texture; released and cleared in release or
     * onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private TextureView videoView;
    private MediaPlayer mediaPlayer;

    private MediaItem currentMediaItem;
    private Activity context;
    private Configuration config;

    public TeltedorAndroidRotatedMediaPlayer() {
        super();
    }

    public TeltedorAndroidRotatedMediaPlayer(CordovaInterface cordova, CordovaWebView cwv) {
        super(cordova, cwv);
    }

    @Override
    public void init(Configuration config, Activity context) {
        Log.d(LOG_TAG, "init: ");
        this.config = config;
        this.context = context;
        // Cancels any timer left from an earlier session before the view is rebuilt.
        stopUpdateTimer();
        initMediaPlayer();

    }

    @Override
    public void prepare(MediaItems mediaItems) {
        Log.d(LOG_TAG, "prepare: ");
        try {
            stopUpdateTimer();
            // Only the first item is used. An empty list throws here and, like any failure in this
            // block, is caught and sent to OnError; before the surface texture exists mediaPlayer
            // is still null, which also ends up in the catch.
            this.currentMediaItem = mediaItems.getArrayList().get(0);
            // The surface is detached and the player reset to idle so setDataSource is allowed
            // again; onPrepared reattaches the surface.
            this.mediaPlayer.setSurface(null);
            this.mediaPlayer.reset();

            Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + this.currentMediaItem.getSrc());
            String remappedSrcUri = Utils.getRemappedSrcUriForCordova(this.currentMediaItem.getSrc(), this.cordovaWebView.getResourceApi());
            Log.d(LOG_TAG, "Remapped asset src: " + remappedSrcUri);

            this.mediaPlayer.setDataSource(remappedSrcUri);
            // prepareAsync returns at once; onPrepared runs when loading finishes.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(LOG_TAG, "prepare: " + e.getMessage() + ", " + e.getStackTrace() );
            callbacks.OnError(e.getMessage());
        }
    }

    @Override
    public void play() {
        if (this.mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }
        this.mediaPlayer.start();
        callbacks.OnPlaying();
        // Every call replaces the timer, so only one reports the position.
        this.stopUpdateTimer();
        this.progressUpdateTimer = new Timer();
        // The task runs on the Timer's own thread, so OnTimeUpdate is called off the UI thread,
        // with the position in milliseconds.
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                callbacks.OnTimeUpdate(mediaPlayer.getCurrentPosition());
            }
        };
        // First report after 250 ms, then every 250 ms: one second of playback yields about four
        // updates.
        this.progressUpdateTimer.schedule(progressTask, 250, 250);        
    }

    @Override
    public void pause() {
        if (this.mediaPlayer == null) {
            callbacks.OnError("mediaPlayer is not instantiated");
            return;
        }
        this.mediaPlayer.pause();
        this.callbacks.OnPaused();
    }

    @Override
    public void close() {
        // The timer stops first so it no longer reads the player. The view removal is only posted
        // to the UI thread, while release and OnClosed run at once, so OnClosed can arrive before
        // the view is gone.
        this.stopUpdateTimer();
        this.hideView();
        this.release();
        this.callbacks.OnClosed();
    }

    private void stopUpdateTimer() {
        if (this.progressUpdateTimer != null) {
            try {
                this.progressUpdateTimer.cancel();
                this.progressUpdateTimer = null;
            } catch(Exception ex) {
                Log.e(LOG_TAG, "Error cancelling timer:" + ex.getMessage() + ", " + ex.getStackTrace());
            }
        }
    }

    private void initMediaPlayer() {
        RelativeLayout layout = new RelativeLayout(this.cordova.getActivity());
        this.videoView = new TextureView(this.cordova.getActivity());
        this.videoView.setSurfaceTextureListener(this);

        int rotationValue = this.config.getRotationConfig().getAngle();
        // The TextureView is rotated about its centre by the configured angle.
        this.videoView.setRotation(rotationValue);

        WindowConfiguration windowConfig = this.config.getWindowConfig();
        RelativeLayout.LayoutParams params;
        if (rotationValue == 90 || rotationValue == 270) {
            params = new RelativeLayout.LayoutParams(windowConfig.getHeight() + windowConfig.getPosX(), windowConfig.getWidth() + windowConfig.getPosY());
            // For 90 or 270 the view is also scaled so the rotated picture fills the swapped box:
            // width 1920 and height 1080 give scaleY 0.5625 and scaleX about 1.78.
            this.videoView.setScaleY(windowConfig.getHeight() / ((float)windowConfig.getWidth()));
            this.videoView.setScaleX(windowConfig.getWidth() / ((float)windowConfig.getHeight()));
        } else
            params = new RelativeLayout.LayoutParams(windowConfig.getWidth() + windowConfig.getPosX(), windowConfig.getHeight() + windowConfig.getPosY());

        // Margins put the box at posX, posY from the top left; the box size already includes those
        // offsets.
        params.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.TOP | Gravity.LEFT);
        layout.addView(this.videoView, params);

        // Insert the player layout beneath the existing content of the activity
        FrameLayout view = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        View focusView = view.getChildAt(0);
        view.addView(layout, 0);

        if (focusView != null)
            focusView.requestFocus();
    }

    private void hideView() {
        try {
            this.cordova.getActivity().runOnUiThread(() -> {
                FrameLayout view = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Removes index 0, where initMediaPlayer inserted the layout.
                view.removeViewAt(0);
            });
        } catch (Exception ex) {
            // Logged when posting the removal fails; an exception from the removal itself is
            // thrown later on the UI thread, outside this try.
            Log.e(LOG_TAG, "Error removing view from layout");
        }
    }

    private void configureMediaPlayerInstance() {
        Log.d(LOG_TAG, "configureMediaPlayerInstance: ");
        // A new player is built each time the surface texture becomes available, with every
        // listener pointing back to this object.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    private void release() {
        Log.d(LOG_TAG, "release: ");
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.setDisplay(null);
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            // The Surface is released here only when a player existed; otherwise it stays until
            // onSurfaceTextureDestroyed.
            if (this.surface != null)
                this.surface.release();
            this.surface = null;
        }
    }

    @Override
    public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        // MEDIA_INFO_UNKNOWN shares the default branch. Every info code is only logged and
        // reported back as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
            default:
                Log.d(LOG_TAG, "Unknown playback info (" + what + ":" + extra + ").");
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(LOG_TAG, "Media is too complex to decode it fast enough.");
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(LOG_TAG, "Start of media bufferring.");
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(LOG_TAG, "End of media bufferring.");
                return true;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(LOG_TAG, "Media is not properly interleaved.");
                return true;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(LOG_TAG, "Stream is not seekable.");
                return true;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(LOG_TAG, "New set of metadata is available.");
                return true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "MediaPlayer: Prepared");
        this.cordova.getActivity().runOnUiThread(() -> {
            // The surface is attached only when both the player and the Surface exist; OnPrepared
            // fires either way.
            if (this.mediaPlayer != null && this.surface != null)
                this.mediaPlayer.setSurface(this.surface);

            this.callbacks.OnPrepared();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Position reports stop before OnCompleted is sent with the item's id.
        this.stopUpdateTimer();
        Log.d(LOG_TAG, "MediaPlayer: Completed");
        this.callbacks.OnCompleted(this.currentMediaItem.getId());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.stopUpdateTimer();
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        this.callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        // Returning false makes MediaPlayer also call onCompletion, so an error is followed by
        // OnCompleted for the same item.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(LOG_TAG, "Surface Texture Size Changed");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(LOG_TAG, "Surface Texture Available");
        this.cordova.getActivity().runOnUiThread(() -> {
            // Each time a texture becomes available, a new Surface and MediaPlayer are made, then
            // OnInitialized fires, and from that point prepare can be called.
            this.surface = new Surface(surface);
            this.configureMediaPlayerInstance();
            this.callbacks.OnInitialized();
        });
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(LOG_TAG, "Surface Texture Destroyed");
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself once this returns.
        return true;
    }
}
