/*
 * Relays MediaPlayer callbacks to a PlayerResultReceiver as numeric result codes with small
 * Bundles. The codes are 1 for an error, 2 for info, 3 for prepared (carrying video width and
 * height) and 4 for completion. Each callback checks receiver for null first, so a listener
 * without a receiver just swallows events.
 */
package app.media;

import android.media.MediaPlayer;
import android.os.Bundle;

public class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    public int height;
    public PlayerResultReceiver receiver;
    public int width;

    public PlayerListener(PlayerResultReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int vh = mp.getVideoHeight();
        int vw = mp.getVideoWidth();
        // The size-change listener is only registered once the player is prepared. Its handler
        // below is empty, so later size changes do not update width or height.
        mp.setOnVideoSizeChangedListener(this);
        this.width = vw;
        this.height = vh;
        if (this.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_WIDTH", this.width);
            bundle.putInt("KEY_HEIGHT", this.height);
            // Code 3 carries the video dimensions read when the player becomes prepared.
            this.receiver.send(3, bundle);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.receiver != null) {
            this.receiver.send(4, new Bundle());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (this.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_CODE", what);
            bundle.putInt("KEY_EXT_CODE", extra);
            this.receiver.send(1, bundle);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion after it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (this.receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_CODE", what);
            bundle.putInt("KEY_EXT_CODE", extra);
            this.receiver.send(2, bundle);
        }
        // Returning true marks the info event as handled.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }
}
