/*
 * Subclass of CallbackReceiver that only passes its Handler upward.
 */
package app.media;

import android.os.Handler;

public class ResultHandler extends CallbackReceiver {
    public ResultHandler(Handler handler) {
        super(handler);
    }
}
