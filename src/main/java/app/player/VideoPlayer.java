/*
 * Plays the URI chosen from the stored intent in the layout's VideoView. loadIntent keeps the
 * intent and calls loadUri, which picks the HD or SD extra by the intent's action. On success it
 * stops playback and the speed monitor, records the mode, shows the controls and sets the new URI.
 * reload and resume repeat that at the current mode, pause stops playback, and the fullscreen
 * calls resize or restore the root view.
 */
package app.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import app.media.PlayerListener;
import app.media.PlayerResultReceiver;

import com.calrevex.ott.R;

/**
 * Player built on the layout's VideoView. The view's prepared, completion and error events go to a
 * PlayerListener, which passes them to playbackController with this object as its controller.
 */
public class VideoPlayer extends PlayerBase implements View.OnClickListener, PlayerResultReceiver.PlayerController {
    public VideoView videoView;
    public PlayerResultReceiver playbackController;
    public View rootView;

    /**
     * playbackController gets a main-looper Handler. player_view is optional, but root,
     * retry_button and controls_root are used without a null check, so the layout must hold them.
     */
    public VideoPlayer(Activity a) {
        activity = a;
        context = a;

        playbackController = new PlayerResultReceiver(new Handler(Looper.getMainLooper()));
        playbackController.controller = this;
        PlayerListener scListener = new PlayerListener(playbackController);
        videoView = a.findViewById(R.id.player_view);
        if (videoView != null) {
            this.videoView.setOnClickListener(this);
            videoView.setOnPreparedListener(scListener);
            videoView.setOnCompletionListener(scListener);
            videoView.setOnErrorListener(scListener);
        }
        rootView = a.findViewById(R.id.root);
        rootView.setOnClickListener(this);
        controlsRoot = a.findViewById(R.id.controls_root);

        Button retry = a.findViewById(R.id.retry_button);
        retry.setOnClickListener(this);
    }

    @Override
    public void loadIntent(Intent intent) {
        // controlsShown is cleared and hd kept, so a first load with hd still false takes the SD
        // source.
        this.initialIntent = intent;
        controlsShown = false;
        loadUri(hd, false);
    }

    @Override
    public void setMuted(boolean b) {
    }

    @Override
    public void exitFullscreen() {
        if (videoView != null) {
            restoreDisplay(videoView);
        }
    }

    @Override
    public void enterFullscreen() {
        if (videoView != null) {
            resizeDisplay(videoView);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void reload(Intent intent) {
        // The argument is ignored, and the stored initialIntent is replayed at the current
        // quality.
        loadUri(hd, false);
    }

    @Override
    public void loadUri(boolean hd, boolean delay) {
        String diMsg = "initial_player_param: " + initialIntent;
        Intent intent = initialIntent;
        if (intent == null) {
            return;
        }
        String uri = null;
        boolean hasUrl = false;
        String action = intent.getAction();
        // VIEW intents carry one URI per quality, and the chosen one also becomes the stored
        // intent's data, changing that intent in place.
        if ("com.calrevex.ott.action.VIEW".equals(action)) {
            // Single URI
            String hdUri = intent.getStringExtra("hd_uri");
            String sdUri = intent.getStringExtra("sd_uri");
            uri = hd ? intent.getStringExtra("hd_uri") : intent.getStringExtra("sd_uri");
            if (uri!= null && !isEmpty(new String[]{uri})) {
                intent.setData(Uri.parse(uri));
                hasUrl = true;
                String setDMsg = "intent.getData: " + intent.getData();

            }
        } else if ("com.calrevex.ott.action.VIEW_LIST".equals(action)) {
            // URI list
            String[] uriList = intent.getStringArrayExtra(hd ? "hd_uri_list" : "sd_uri_list");
            // For list intents the chosen list is stored under the "uri_list" extra, and its first
            // entry plays.
            if (uriList != null && !isEmpty(uriList)) {
                intent.putExtra("uri_list", uriList);
                uri = uriList[0];
                hasUrl = true;
            }
        }

        // Without a usable URI nothing changes: playback goes on and hd keeps its value. stop
        // comes before showControls, since the reverse order would end the monitor that
        // showControls just started.
        if (hasUrl) {
            stop();
            this.hd = hd;
            if (videoView != null) {
                showControls();
                videoView.setVideoURI(Uri.parse(uri));
                videoView.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        String msg = "Onclick: " + v;
        if (v == videoView) {
            showControls();
        } else {
            super.onClick(v);
        }
        // Every click, after the handling above, flips controlsRoot; isShown is also false when an
        // ancestor is hidden, and the panel is then shown.
        boolean visible = controlsRoot.isShown();
            controlsRoot.setVisibility(visible ? View.GONE
                    : View.VISIBLE);
    }

    @Override
    public void pause() {
        if (videoView != null) {
            // stopPlayback is used rather than pause, so resume starts over by setting the URI
            // again through reload.
            videoView.stopPlayback();
        }
    }

    @Override
    public void resume() {
        if (initialIntent != null) {
            reload(initialIntent);
        }
    }

    @Override
    public void stop() {
        if (videoView != null) {
            videoView.stopPlayback();
        }

        // The flag must be set before joining, since the monitor exits only on it; the join waits
        // at most 5 s, and workerThread is cleared even if the thread still runs.
        stopped = true;
        if (workerThread != null){
            try {
                workerThread.join(5000);
            } catch(Exception e) {
            }
            workerThread = null;
        }
    }
}
