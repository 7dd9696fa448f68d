/*
 * Plays a playlist in a VideoView inside a RelativeLayout that is inserted at index 0 of the
 * activity's content frame, with an ImageView stacked over the video to show a still first frame
 * between items. init builds the layout and fires OnInitialized. prepare needs a non-empty list;
 * it resets to the first item and generates every item's first-frame bitmap. play loads the
 * current item, and the VideoView listeners drive the rest: onPrepared hides the still after a
 * delay and reports playing, while onCompletion reports the finished item, advances the shared
 * index with wrap-around, and shows the next item's still.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorAndroid8MediaPlayer extends TeltedorMediaPlayerBase implements TeltedorMediaPlayer, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private VideoView videoView;
    private ImageView imageView;
    private MediaItems mediaItems;
    private MediaItem currentMediaItem;
    /**
     * Position of currentMediaItem in mediaItems; set to 0 by prepare and advanced only by
     * incrementItemIndex, so it stays below the playlist size.
     */
    private int currentItemIndex;
    private Activity context;
    private Configuration config;

    public TeltedorAndroid8MediaPlayer() {
        super();
    }

    public TeltedorAndroid8MediaPlayer(CordovaInterface cordova, CordovaWebView cwv) {
        super(cordova, cwv);
    }

    @Override
    public void init(Configuration config, Activity context) {
        Log.d(LOG_TAG, "init: ");
        this.config = config;
        this.context = context;
        initMediaPlayer();
        callbacks.OnInitialized();
    }

    @Override
    public void prepare(MediaItems mediaItems) {
        Log.d(LOG_TAG, "prepare: ");
        // An empty playlist is rejected before any field changes, so an earlier playlist and its
        // position stay in place.
        if (mediaItems.getArrayList().isEmpty()) {
            callbacks.OnError("The playlist is empty");
            return;
        }
        this.mediaItems = mediaItems;
        this.currentItemIndex = 0;
        // Playback always restarts at index 0 on each prepare.
        currentMediaItem = this.mediaItems.getArrayList().get(this.currentItemIndex);
        // Bitmaps are generated for every item up front, so onCompletion can show any next item's
        // still straight from the item.
        for (MediaItem item : this.mediaItems.getArrayList()) {
            item.generateFirstFrameBitmap();
        }

        callbacks.OnPrepared();
    }

    @Override
    public void play() {
        Log.d(LOG_TAG, "play: ");
        // currentMediaItem is set only by prepare and onCompletion, so play before a successful
        // prepare reports an error instead.
        if (this.currentMediaItem == null) {
            callbacks.OnError("No media item is prepared");
            return;
        }

        Log.d(LOG_TAG, "Preparing asset to play. Asset src: " + this.currentMediaItem.getSrc());
        // Remapping runs on the calling thread; only the VideoView calls are posted to the UI
        // thread.
        String remappedSrcUri = Utils.getRemappedSrcUriForCordova(this.currentMediaItem.getSrc(), this.cordovaWebView.getResourceApi());
        Log.d(LOG_TAG, "Remapped asset src: " + remappedSrcUri);

        this.cordova.getActivity().runOnUiThread(() -> {
            videoView.setVideoURI(Uri.parse(remappedSrcUri));
            videoView.start();
        });
    }


    @Override
    public void pause() {
        if (this.currentMediaItem == null) {
            callbacks.OnError("No media item is prepared");
            return;
        }
        this.cordova.getActivity().runOnUiThread(() -> {
            this.videoView.pause();
        });
        // Pausing also goes through the completion path: OnCompleted is reported for the current
        // item and, 400 ms later, the index advances and the next item's still is shown, so the
        // next play starts the following item.
        onCompletion(null);
    }

    @Override
    public void close() {
        this.cordova.getActivity().runOnUiThread(() -> {
            FrameLayout view = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            // Index 0 is where initMediaPlayer inserted the player layout; this holds only while
            // nothing else has been inserted at index 0 since.
            view.removeViewAt(0);
            this.callbacks.OnClosed();
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(LOG_TAG, "onCompletion: ");
        this.cordova.getActivity().runOnUiThread(() -> {
            videoView.pause();
            this.callbacks.OnCompleted(this.currentMediaItem.getId());
            // This Handler is created on the UI thread, so the delayed step also runs there, after
            // the video has been paused and OnCompleted sent.
            new Handler().postDelayed(() -> {
                incrementItemIndex();
                this.currentMediaItem = this.mediaItems.getArrayList().get(this.currentItemIndex);
                imageView.setImageBitmap(this.currentMediaItem.getFirstFrameBitmap());
                imageView.setVisibility(View.VISIBLE);
            }, 400);
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(LOG_TAG, "onPrepared: ");
        // The still stays over the video for 400 ms after preparation, then hideFirstFrame posts
        // the hide to the UI thread and OnPlaying fires.
        new Handler().postDelayed(() -> {
            hideFirstFrame();
            callbacks.OnPlaying();
        }, 400);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "MediaPlayer: onError: " + what + ", " + extra + ")");
        this.callbacks.OnError("MediaPlayer: onError: " + what + ", " + extra + ")");
        return false;
    }

    /**
     * Wraps to 0 past the last item: with 3 items the index goes 0, 1, 2, 0.
     */
    private void incrementItemIndex() {
        this.currentItemIndex++;
        if (this.currentItemIndex == this.mediaItems.getArrayList().size()) {
            this.currentItemIndex = 0;
        }
    }

    private void hideFirstFrame() {
        Log.d(LOG_TAG, "hideFirstFrame: ");
        this.cordova.getActivity().runOnUiThread(() -> {
            imageView.setVisibility(View.GONE);
        });

    }


    private void initMediaPlayer() {
        Log.d(LOG_TAG, "initMediaPlayerLayout: ");
        final RelativeLayout layout = new RelativeLayout(this.cordova.getActivity());

        videoView = new VideoView(this.cordova.getActivity());
        imageView = new ImageView(this.cordova.getActivity());

        videoView.setMediaController(null);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);

        WindowConfiguration windowConfig = this.config.getWindowConfig();
        int rotationValue = this.config.getRotationConfig().getAngle();
        RelativeLayout.LayoutParams params;
        // For 90 or 270 degrees width and height swap, and each size includes its offset: width
        // 800, height 600, posX 100, posY 50 at 90 degrees give params of 700 by 850.
        if (rotationValue == 90 || rotationValue == 270) {
            params =
                    new RelativeLayout.LayoutParams(windowConfig.getHeight() + windowConfig.getPosX(),
                            windowConfig.getWidth() + windowConfig.getPosY());
        } else {
            params =
                    new RelativeLayout.LayoutParams(windowConfig.getWidth() + windowConfig.getPosX(),
                            windowConfig.getHeight() + windowConfig.getPosY());
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);

        // The same params object, margins included, is used for the layout and for both child
        // views.
        params.setMargins(windowConfig.getPosX(), windowConfig.getPosY(), 0, 0);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.TOP | Gravity.LEFT);
        layout.addView(videoView, params);
        // imageView is added after videoView, so it draws on top and can cover the video.
        layout.addView(imageView, params);

        // Insert the player layout beneath the existing content of the activity
        FrameLayout view = this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        // The child that was first before insertion is remembered so focus can be requested on it
        // once the player layout sits beneath it.
        View focusView = view.getChildAt(0);
        view.addView(layout, 0);

        if (focusView != null)
            focusView.requestFocus();
    }
}
