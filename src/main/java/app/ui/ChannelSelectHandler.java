/*
 * Turns a channel-selection message into playback on the category screen. handleMessage reads the
 * chosen Program from the message bundle and builds a playable item from its first season's
 * episodes. It then either starts a separate activity for a web item or loads the item's intent
 * into the activity's player, creating that player on first use. It writes activity.playerManager
 * and activity.currentProgram, which persist across messages and decide whether the next selection
 * releases the player first.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.model.Episode;
import app.model.Program;
import app.model.Season;
import app.player.PlayerBase;

import com.calrevex.ott.R;
import com.calrevex.ott.activity.CategoryActivity;

import java.util.ArrayList;
import java.util.List;

public class ChannelSelectHandler extends Handler {
    public final CategoryActivity activity;

    public ChannelSelectHandler(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Only messages with what equal to 10000 are handled; any other code has no effect beyond
        // the base Handler.
        if (msg.what == 10000) {
            Program selected;
            Bundle bundle = msg.getData();
            // The bundle must hold a Program under this key, because its fields are read without a
            // null check.
            selected = (Program) bundle.get("MESSAGE_CHANNEL_SELECTED_CHANNEL");
            // A Program whose live flag is false goes straight to the not-available toast at the
            // end.
            if (selected.live) {
                CategoryActivity.MediaItem sample = null;
                String message;
                message = "pgm list: " + selected.seasons;
                // Only the first season is used; with a null or empty season list, sample stays
                // null and nothing plays.
                if ((selected.seasons != null) && selected.seasons.size() >= 1) {
                    Season season = selected.seasons.get(0);
                    message = "clip list: " + season.episodes;
                    if (season.episodes != null) {
                        // A single episode plays directly. Extension "html" gives a UriItem;
                        // anything else gives a VideoItem with the HD and SD URLs.
                        if (season.episodes.size() == 1) {
                            Episode first = season.episodes.get(0);
                            if ("html".equals(first.extension)) {
                                sample = new CategoryActivity.UriItem(season.name, null, null, null, false, first.url, first.extension, first.poster);
                            } else {
                                sample = new CategoryActivity.VideoItem(season.name, null, null, null, false, first.url, first.hdUrl, first.extension, first.poster);
                            }
                        } else {
                            // Here the episode count is 0 or at least 2. For 3 episodes this
                            // builds 3 VideoItems and a PlaylistItem titled with the first clip's
                            // name and poster. For 0 episodes plist stays empty and the
                            // coming-soon toast shows instead.
                            List<CategoryActivity.VideoItem> plist = new ArrayList<CategoryActivity.VideoItem>();
                            for (int i = 0; i < season.episodes.size(); i++) {
                                Episode clip = season.episodes.get(i);
                                plist.add(new CategoryActivity.VideoItem(clip.name, null, null, null, false, clip.url, clip.hdUrl, clip.extension, clip.poster));
                            }
                            if (plist.size() > 0) {
                                Episode firstClip = season.episodes.get(0);
                                sample = new CategoryActivity.PlaylistItem(firstClip.name, null, null, null, false, firstClip.poster, plist.toArray(new CategoryActivity.VideoItem[plist.size()]));
                            } else {
                                Toast.makeText(activity, R.string.coming_soon, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                message = "onChannelSelected, Sample: " + sample;
                if (sample != null) {
                    Intent intent;
                    // A UriItem opens through its own intent and returns before the player is
                    // touched, so currentProgram keeps its old value.
                    if (sample instanceof CategoryActivity.UriItem) {
                        activity.startActivity(sample.buildIntent(activity));
                        return;
                    }
                    intent = sample.buildIntent(activity);
                    // The player is created lazily from the activity's layoutType and reused by
                    // later selections.
                    if (activity.playerManager == null) {
                        activity.playerManager = PlayerBase.create(activity.layoutType, activity);
                    }
                    message = "onChannelSelected, intent: " + intent;
                    activity.playerManager.setMuted(true);
                    // The player is released only when no program is current or the index differs,
                    // so selecting the same index again loads into the existing player without a
                    // release.
                    if ((activity.currentProgram == null) || (activity.currentProgram.index != selected.index)) {
                        activity.playerManager.release();
                    }
                    // currentProgram is updated before the intent loads.
                    activity.currentProgram = selected;
                    activity.playerManager.loadIntent(intent);
                }
            } else {
                // The toast uses activity.context rather than the activity itself.
                Toast.makeText(activity.context, R.string.msg_selected_channel_no_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
