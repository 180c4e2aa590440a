/*
 * Playback operations a player implements: load an intent, mute, fullscreen, pause, resume, stop,
 * release.
 */
package app.player;

import android.content.Intent;

public interface PlayerCallbacks {
    void setMuted(boolean muted);

    void loadIntent(Intent intent);

    void exitFullscreen();

    void enterFullscreen();

    void release();

    void pause();

    void resume();

    void stop();
}
