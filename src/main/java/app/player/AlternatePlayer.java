/*
 * Plays the stored intent's stream or list in an ExoPlayer bound to the layout's PlayerView,
 * reading every item through the application's cache data source factory. loadIntent stores the
 * intent and calls loadUri with the current quality; reload and resume call loadUri again from
 * that stored intent. pause and stop halt the player, and stop also joins the worker thread.
 * Clicks and player errors call showControls and share the controlsShown, hd and stopped fields
 * with PlayerBase. The player is built and attached in the constructor, so the Activity must
 * already have the player_view, root, controls_root and retry_button views.
 */
package app.player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import app.media.PlayerApplication;

import com.calrevex.ott.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Player built on ExoPlayer, shown in the layout's PlayerView. Its media is read through the
 * application's download cache, so a downloaded stream plays from the cache. A player error shows
 * the controls, as PlayerResultReceiver does for the VideoView.
 */
public class AlternatePlayer extends PlayerBase implements View.OnClickListener, Player.Listener {
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public View rootView;

    public AlternatePlayer(Activity a) {
        activity = a;
        context = a;

        // The player listens to itself, so its own onPlayerError receives playback failures. The
        // PlayerView is only bound and made clickable when the layout has one.
        player = new SimpleExoPlayer.Builder(a).build();
        player.addListener(this);
        playerView = a.findViewById(R.id.player_view);
        if (playerView != null) {
            playerView.setPlayer(player);
            playerView.setOnClickListener(this);
        }
        rootView = a.findViewById(R.id.root);
        rootView.setOnClickListener(this);
        controlsRoot = a.findViewById(R.id.controls_root);

        Button retry = a.findViewById(R.id.retry_button);
        retry.setOnClickListener(this);
    }

    @Override
    public void loadIntent(Intent intent) {
        this.initialIntent = intent;
        // The controls start hidden for each new intent. Passing the field hd keeps the quality
        // chosen earlier, so a new playlist loaded after the HD toggle plays in HD.
        controlsShown = false;
        loadUri(hd, false);
    }

    @Override
    public void setMuted(boolean b) {
    }

    @Override
    public void exitFullscreen() {
        if (playerView != null) {
            restoreDisplay(playerView);
        }
    }

    @Override
    public void enterFullscreen() {
        if (playerView != null) {
            resizeDisplay(playerView);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void reload(Intent intent) {
        // The intent argument is ignored, and loadUri reads initialIntent instead.
        loadUri(hd, false);
    }

    /**
     * Reads the same extras as VideoPlayer; a list intent loads all its items in order.
     */
    @Override
    public void loadUri(boolean hd, boolean delay) {
        Intent intent = initialIntent;
        if (intent == null) {
            return;
        }
        // An action other than the two below leaves uris null, and that goes to isEmpty like an
        // empty extra.
        String[] uris = null;
        String action = intent.getAction();
        if ("com.calrevex.ott.action.VIEW".equals(action)) {
            uris = new String[]{intent.getStringExtra(hd ? "hd_uri" : "sd_uri")};
        } else if ("com.calrevex.ott.action.VIEW_LIST".equals(action)) {
            uris = intent.getStringArrayExtra(hd ? "hd_uri_list" : "sd_uri_list");
        }

        if (!isEmpty(uris)) {
            // The old playback stops before hd is stored, so a later reload or resume uses the
            // quality that was just loaded.
            stop();
            this.hd = hd;
            showControls();
            // Each URI becomes a progressive source read through the cache factory, so a stream
            // the download service stored plays from the cache. The sources replace the whole
            // playlist in intent order, and playback starts as soon as the player is prepared.
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                    ((PlayerApplication) activity.getApplication()).createCacheDataSourceFactory());
            List<MediaSource> sources = new ArrayList<>();
            for (String uri : uris) {
                sources.add(factory.createMediaSource(MediaItem.fromUri(uri)));
            }
            player.setMediaSources(sources);
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The flag is set before showControls runs. After a failed stream, the retry button and
        // controls_root become visible.
        controlsShown = true;
        showControls();
    }

    @Override
    public void onClick(View v) {
        // Whichever branch runs, the controls root then flips visibility: it goes to GONE when
        // isShown reports it on screen with its ancestors, and to VISIBLE otherwise.
        if (v == playerView) {
            showControls();
        } else {
            super.onClick(v);
        }
        boolean visible = controlsRoot.isShown();
        controlsRoot.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void pause() {
        // This is a full stop, not a pause, so resume rebuilds the sources from the stored intent.
        player.stop();
    }

    @Override
    public void resume() {
        if (initialIntent != null) {
            reload(initialIntent);
        }
    }

    @Override
    public void stop() {
        player.stop();

        // The stopped flag is set before the join. The worker gets at most 5 s to end, any
        // exception from the join is swallowed, and the reference is dropped either way.
        stopped = true;
        if (workerThread != null) {
            try {
                workerThread.join(5000);
            } catch (Exception e) {
            }
            workerThread = null;
        }
    }
}
