/*
 * Shows one video full screen in landscape with ExoPlayer, using the "videoUrl" and
 * "stop_position" extras from the launching intent. The player is created in onCreate and again
 * whenever a lifecycle callback finds none. It is released in onPause or onStop, with
 * onStart/onStop used above API 23 and onResume/onPause at 23 or below. Before each release,
 * updateLastPosition saves the play/pause state and position into autoPlay and stopPosition, and
 * initializePlayer restores them on the next start. Tapping the player's fullscreen icon ends the
 * activity with a result for the caller.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zentetix.miacore.R;

public class FullScreenPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;

    private ExoPlayer player;

    private MediaItem mediaItem;

    /**
     * Starts true in onCreate and is then overwritten from the player on each release, so a
     * rebuilt player resumes playing or paused as before.
     */
    private Boolean autoPlay;

    private ImageView fullscreenButton;

    private String videoUrl;
    /**
     * Playback offset in milliseconds that the next player seeks to; filled from the intent and
     * then from the player on each release.
     */
    private Long stopPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_video_player);

        //Initialize Player View
        playerView = (PlayerView) findViewById(R.id.player_view);

        // The icon is looked up inside the player view's control layout and switched to the close
        // drawable, because here it leaves full screen rather than entering it.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(FullScreenPlayerActivity.this, R.drawable.ic_fullscreen_close));
        fullscreenButton.setOnClickListener(view -> {
            exitFullScreen();
        });

        videoUrl = getIntent().getStringExtra("videoUrl");
        // A missing extra yields 0, so playback then starts at the beginning.
        stopPosition = getIntent().getLongExtra("stop_position", 0);
        autoPlay=true;

        // This first call builds the player; the initializePlayer call from onStart or onResume
        // that follows finds player non-null and does nothing.
        initializePlayer();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Hide the status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Landscape is requested after the system bars are hidden; a rotation this causes
        // recreates the activity, which runs onCreate again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void exitFullScreen(){

        // send information back to the calling activity
        Intent data = new Intent();
        data.putExtra("keyName", "xxx");
        // The caller receives result code 500 with one "keyName" extra, and finish then returns
        // control to it.
        setResult(500, data);
        finish();
    }
    private DefaultDataSourceFactory getDefaultDataSourceFactory() {
        // The final true lets HTTP redirects switch between http and https.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                ExoPlayerLibraryInfo.DEFAULT_USER_AGENT, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        return new DefaultDataSourceFactory(getApplicationContext(), httpDataSourceFactory);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop; at 23 or below onResume and
        // onPause do the same work, so exactly one pair acts on any device.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The position must be read before release, since afterwards the player can no longer
            // report it.
            updateLastPosition();
            player.release();
            player = null;
        }
    }

    private void updateLastPosition() {

        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            // Math.max clamps a negative reported position to 0, so the later seekTo gets a valid
            // offset.
            stopPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void initializePlayer() {
        if (player == null) {
            // A null or empty URL leaves player null, so the view shows no player and each later
            // call returns without doing anything.
            if (videoUrl != null) {
                if (videoUrl.length() > 0) {
                    mediaItem = MediaItem.fromUri(videoUrl);
                    player = new SimpleExoPlayer.Builder(getApplicationContext())
                            .setMediaSourceFactory(new DefaultMediaSourceFactory(getDefaultDataSourceFactory()))
                            .build();
                    player.setMediaItem(mediaItem);
                    // Seeking before prepare makes loading start at the saved offset; with
                    // stopPosition 12000 a rebuilt player resumes 12 seconds in.
                    if (stopPosition != null)
                        player.seekTo(stopPosition);
                    playerView.setPlayer(player);
                    player.setPlayWhenReady(autoPlay);
                    player.prepare();
                }
            }
        }
    }
}
