/*
 * Shared player logic that builds the concrete player for a type code, switches the control views,
 * enlarges the root view or restores its saved size, and shows a speed readout. showControls
 * starts a SpeedMonitor thread that posts samples to infoHandler, which writes them into the info
 * view; VideoPlayer.stop ends that thread by setting stopped. The HD toggle, by click or checked
 * change, calls the subclass's loadUri. PlayerBase never assigns hd after its false start, so hd
 * holds whatever loadUri stored.
 */
package app.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calrevex.ott.R;

import java.util.Map;

/**
 * Base of AlternatePlayer and VideoPlayer.
 */
public abstract class PlayerBase implements PlayerCallbacks, View.OnClickListener {
    /**
     * Read by the SpeedMonitor thread on every loop pass; volatile so a true written on another
     * thread ends that loop, and it is reset to false just before a new monitor starts.
     */
    public volatile boolean stopped = false;
    public Activity activity;
    public Intent initialIntent;
    public Context context;

    /**
     * VideoPlayer.loadUri sets this only after finding a usable URI, so it stays unchanged when a
     * switch fails.
     */
    public boolean hd = false;
    /**
     * -999 marks no saved size and cannot clash with real layout values, since MATCH_PARENT is -1
     * and WRAP_CONTENT is -2.
     */
    public int savedWidth = -999;
    public int savedHeight = -999;

    /**
     * The running SpeedMonitor, or null; showControls starts one only while this is null, and
     * VideoPlayer.stop clears it.
     */
    public Thread workerThread;
    public LinearLayout controlsRoot;

    public boolean controlsShown;
    /**
     * Tag values used to recognize the HD toggle in onClick and to mark the info view as a speed
     * meter.
     */
    public static final int WHAT_ARG_TOGGLEHD = 10002;
    public static final int WHAT_ARG_SPEEDMETER = 10001;

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the player, so
     * the worker thread's messages are handled there rather than on the worker.
     */
    public Handler infoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView tv = activity.findViewById(R.id.info_tv);
            // Only what 1000, the code SpeedMonitor sends; the casts need the boxed types it puts:
            // Long for rx and time, Integer for max_bw, Double for avg_bps.
            if (msg.what == 1000) {
                if (tv != null) {
                    Map<String, Object> stats = (Map) msg.obj;
                    long rx = (long) stats.get("rx");
                    long time = (long) stats.get("time");
                    int maxBw = (int) stats.get("max_bw");
                    double avgBps = (double) stats.get("avg_bps");
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    String info = null;
                    if (time > 0) {
                        // avg_bps is bits per second, and dividing by 1024 gives the shown figure,
                        // e.g. 1,000,000 bps shows as 976 kbps; max_bw is printed unchanged with
                        // an Mbps label.
                        double avgSpeed = avgBps / 1024;
                        info = "Speed: " + (long) (avgSpeed) + " kbps Max: " + maxBw + " Mbps";
                        tv.setText(info);
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Resolves the string resource and shows it through the application context for
     * Toast.LENGTH_LONG.
     */
    public void showToast(int messageRid) {
        String message = activity.getString(messageRid);
        int totalDuration = Toast.LENGTH_LONG;
        Toast.makeText(activity.getApplicationContext(), message, totalDuration)
                .show();
    }

    /**
     * Every call first hides the info view, retry and toggle, then shows the toggle again and
     * attaches a new listener, replacing the earlier one. With controlsShown true it clears the
     * flag, shows controlsRoot and returns; otherwise it shows the info view as a speed meter and
     * starts a monitor if none runs.
     */
    public void showControls() {

        // info: always off
        TextView tv = activity.findViewById(R.id.info_tv);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        // Toggle retry and hd
        Button retryButton = activity.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        Switch toggleButton = activity.findViewById(R.id.toogle_hd);
        if (toggleButton != null) {
            toggleButton.setVisibility(View.GONE);
        }

        if (retryButton != null) {
            retryButton.setVisibility(controlsShown ? View.VISIBLE : View.GONE);
        }

        if (toggleButton != null) {
            // The label is set from the checked state only when HD is already on; otherwise the
            // switch keeps its current text.
            if (hd) {
                toggleButton.setText(toggleButton.isChecked() ? R.string.toogle_hd : R.string.toogle_sd);
            }
            toggleButton.setTag(WHAT_ARG_TOGGLEHD);
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean uiChecked) {
                    // A checked change reloads at the new quality with delay true, then labels the
                    // switch HD when checked and SD when not, whether or not the load found a URI.
                    loadUri(uiChecked, true);
                    buttonView.setText(uiChecked ? R.string.toogle_hd : R.string
                            .toogle_sd);
                }
            });
            toggleButton.setVisibility(View.VISIBLE);
        }

        boolean isShown = controlsShown;
        if (isShown) {
            controlsShown = false;
            controlsRoot.setVisibility(View.VISIBLE);
            return;
        }

        if (tv != null) {
            tv.setTag(WHAT_ARG_SPEEDMETER);
            tv.setTextColor(context.getColor(R.color.white));
            tv.setVisibility(View.VISIBLE);
        }
        if (workerThread == null) {
            SpeedMonitor m = new SpeedMonitor(this);
            workerThread = m;
            // stopped must be cleared before start, because stop() leaves it true and the new
            // thread would end at its first check.
            stopped = false;
            m.start();
        }
    }

    /**
     * Maps 1 to AlternatePlayer and 2 to VideoPlayer; any other code returns null, which the
     * caller must check.
     */
    public static PlayerBase create(int playerType, Activity a) {
        PlayerBase player = null;
        switch (playerType) {
            case 1:
                player = new AlternatePlayer(a);
                break;
            case 2:
                player = new VideoPlayer(a);
                break;
            default:
                break;
        }

        return player;
    }

    public abstract void reload(Intent intent);

    public void resizeDisplay(View v) {
        View root = activity.findViewById(R.id.root);
        String msg = "resizeDisplay: " + root + ", " + v + ", " + savedWidth + ", " + savedHeight;
        if (v != null && root != null) {
            ViewGroup.LayoutParams rootRlp = root.getLayoutParams();
            // Only the first resize saves the root size; a later call while enlarged would
            // otherwise save MATCH_PARENT and lose the original.
            if (savedWidth == -999 && savedHeight == -999) {
                savedWidth = rootRlp.width;
                savedHeight = rootRlp.height;
            }
            rootRlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rootRlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            root.setLayoutParams(rootRlp);
            root.invalidate();
            v.invalidate();
        }
    }

    public void restoreDisplay(View v) {
        View root = activity.findViewById(R.id.root);
        String msg = "restoreDisplay: " + root + ", " + v + ", " + savedWidth + ", " + savedHeight;
        if (root != null && v != null) {
            // Restores only after a resize has saved something; the saved values are kept, so a
            // later resize reuses the first size.
            if (savedWidth != -999 && savedHeight != -999) {
                ViewGroup.LayoutParams rootRlp = root.getLayoutParams();
                rootRlp.height = savedHeight;
                rootRlp.width = savedWidth;
                root.setLayoutParams(rootRlp);
                root.invalidate();
            }
            v.invalidate();
        }
    }

    /**
     * Loads the HD or SD source of the initial intent.
     *
     * @param hd
     */
    public abstract void loadUri(boolean hd, boolean delay);

    /**
     * Returns true for null, a zero-length array, or entries that are all null or whitespace; e.g.
     * {null, "  "} is empty, {"", "a"} is not.
     */
    public boolean isEmpty(String[] uriStrings) {
        boolean result = true;
        if (uriStrings == null) {
            result = true;
        } else {
            for(int i=0;i<uriStrings.length;i++) {
                if (uriStrings[i] != null && !"".equals(uriStrings[i].trim())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retry replays the stored intent. The toggle is matched by its id or by the Integer tag that
     * showControls sets; && binds tighter than ||, so the two tag tests form one group.
     */
    @Override
    public void onClick(View v) {
        String msg = "HISExoPlayer:  onClick " + v;
        if (v.getId() == R.id.retry_button) {
            reload(initialIntent);
        } else if (v.getId() == R.id.toogle_hd ||
                v.getTag() instanceof Integer && (int)v.getTag() == WHAT_ARG_TOGGLEHD) {
            // loadUri changes hd only when it found a source, so the label changes only when the
            // mode really switched; Switch extends Button, so the cast holds for the toggle.
            boolean oldHd = hd;
            loadUri(!oldHd, true);
            boolean newHd = hd;
            if (oldHd != newHd) {
                ((Button)v).setText(newHd ? R.string.toogle_sd : R.string.toogle_hd);
                v.invalidate();
            }
        }
    }

}
