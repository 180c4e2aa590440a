/*
 * A CallbackReceiver that passes its Handler straight to the base class.
 */
package app.media;

import android.os.Handler;

public class ServiceResultReceiver extends CallbackReceiver {
    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }
}
