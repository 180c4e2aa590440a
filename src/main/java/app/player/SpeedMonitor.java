/*
 * Background sampler that, about every half second, reads the device's total received bytes and
 * the Wi-Fi link speed, turns the byte delta into bits per second and folds it into a running
 * average. Every second sample goes to the owner's infoHandler as a map, and the loop ends only
 * when owner.stopped is true.
 */
package app.player;

import android.net.TrafficStats;
import android.os.Message;

import app.media.WifiHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures the average receive rate and the link speed.
 * Notify UI for updating.
 */
public class SpeedMonitor extends Thread {
    public final PlayerBase owner;

    public SpeedMonitor(PlayerBase owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        long rxStart = TrafficStats.getTotalRxBytes();
        long tStart = System.currentTimeMillis();
        double speed = 0;
        int count = 0;
        boolean sent = false;
        // Most samples weighted into the running average.
        final double MAX_COUNT = 10;
        while (true) {
            if (owner.stopped) {
                return;
            }
            int maxBw = WifiHelper.getWifiLinkSpeed(owner.context);
            long rxEnd = TrafficStats.getTotalRxBytes();
            long tEnd = System.currentTimeMillis();
            long rxDelta = rxEnd - rxStart;
            long tDelta = tEnd - tStart;
            // count stops at 10, so the first ten samples form a plain mean and later ones move
            // the average by a tenth of the difference, e.g. 900 against 800 gives 810.
            if (count < MAX_COUNT) {
                count++;
            }
            Map<String, Object> stats = new HashMap<>();
            if (tDelta > 0) {
                stats.put("max_bw", maxBw);
                stats.put("rx", rxDelta);
                stats.put("time", tDelta);
                // Long arithmetic, truncated before widening to double: 62,500 bytes in 500 ms
                // give 1,000,000 bps.
                double bps = rxDelta * 8 * 1000 / tDelta;
                speed += (bps - speed) / count;
                stats.put("avg_bps", speed);
                sent = !sent;
                if (sent) {
                    // Every other sample.
                    int WHAT_SPEEDMETER = 1000;
                    Message msg = owner.infoHandler.obtainMessage(WHAT_SPEEDMETER, 0,
                            0, stats);
                    owner.infoHandler.sendMessage(msg);
                }
            }
            // An interrupt only cuts the sleep short; the loop stops only on the stopped flag.
            try {
                // half second
                Thread.sleep(500);
            } catch(Exception e) {
            }
            rxStart = rxEnd;
            tStart = tEnd;
        }
    }
}
