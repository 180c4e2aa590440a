/*
 * Receives the player result codes on the Handler given to the constructor and acts on the
 * controlling VideoPlayer. Code 1 (error) forces the player's controls visible, and code 3
 * (prepared) starts its VideoView. Other codes are ignored, as is everything when no controller is
 * set.
 */
package app.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.VideoView;

import app.player.VideoPlayer;


public class PlayerResultReceiver extends ResultReceiver {
    public PlayerController controller;

    public interface PlayerController {
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle bundle) {
        if (controller != null) {
            // The cast requires any assigned controller to be a VideoPlayer; any other
            // PlayerController implementation fails here with a ClassCastException.
            VideoPlayer player = (VideoPlayer) controller;
            if (resultCode == 1) {
                player.controlsShown = true;
                player.showControls();
            } else if (resultCode == 3) {
                bundle.getInt("KEY_WIDTH", 0);
                bundle.getInt("KEY_HEIGHT", 0);
                VideoView videoView = player.videoView;
                if (videoView != null) {
                    videoView.start();
                }
            }
        }
    }

    public PlayerResultReceiver(Handler handler) {
        super(handler);
    }
}
