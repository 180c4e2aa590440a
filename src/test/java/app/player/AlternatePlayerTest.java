/*
 * Drives AlternatePlayer inside a CategoryActivity built with layoutType 1, whose playerManager is
 * then an AlternatePlayer on a PlayerView. The test loads a one-item intent, switches quality with
 * the HD toggle and loads a two-item playlist. It then runs the looper until the player reports an
 * error and the controls show.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrevex.ott.Device;
import com.calrevex.ott.R;
import com.calrevex.ott.activity.CategoryActivity;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlternatePlayerTest {
    static final String STREAM = "https://aaa1.vendor.example/AAA/stream/";

    /**
     * Reads the URI of the playlist entry at index from the ExoPlayer's media items.
     */
    static String uri(AlternatePlayer player, int index) {
        return player.player.getMediaItemAt(index).playbackProperties.uri.toString();
    }

    @Test
    public void loadsEachIntentsItemsAndShowsTheControlsOnAnError() throws Exception {
        Device.reset();
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class);
        // layoutType is set on the activity before setup so that the layout is built with it.
        controller.get().layoutType = 1;
        CategoryActivity activity = controller.setup().get();
        AlternatePlayer player = (AlternatePlayer) activity.playerManager;
        assertTrue(activity.findViewById(R.id.player_view) instanceof PlayerView);

        CategoryActivity.VideoItem news = new CategoryActivity.VideoItem("News", null, null, null, false,
                STREAM + "ch101_sd.mp4", STREAM + "ch101_hd.mp4", "mp4", null);
        player.loadIntent(news.buildIntent(activity));
        assertEquals(1, player.player.getMediaItemCount());
        // Quality starts as SD. The built intent adds a time query to each URI, so only the prefix
        // is compared.
        assertTrue(uri(player, 0).startsWith(STREAM + "ch101_sd.mp4?time="));
        // The toggle reloads the same stored intent in HD, replacing the single item.
        activity.findViewById(R.id.toogle_hd).performClick();
        assertTrue(uri(player, 0).startsWith(STREAM + "ch101_hd.mp4?time="));

        CategoryActivity.VideoItem evening = new CategoryActivity.VideoItem("Evening", null, null, null, false,
                STREAM + "ch102_b_sd.mp4", STREAM + "ch102_b_hd.mp4", "mp4", null);
        player.loadIntent(new CategoryActivity.PlaylistItem("Headlines", null, null, null, false, null, news, evening).buildIntent(activity));
        assertEquals(2, player.player.getMediaItemCount());
        // The playlist keeps HD because loadIntent passes the stored quality, and its items keep
        // their order.
        assertTrue(uri(player, 0).startsWith(STREAM + "ch101_hd.mp4?time="));
        assertTrue(uri(player, 1).startsWith(STREAM + "ch102_b_hd.mp4?time="));

        // the server's stream bytes are no media format: the player fails and the controls show
        Device.until(() -> player.player.getPlayerError() != null);
        Device.until(() -> activity.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_root).getVisibility());
        // The controller takes the activity through pause, stop and destroy so its lifecycle ends
        // with the test.
        controller.pause().stop().destroy();
    }
}
