package app.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver extension class allowing to set a listener
 */
public class CallbackReceiver extends ResultReceiver {
    /**
     * The listener's interface definition
     */
    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }

    public ResultListener listener;

    /**
     * Constructs an instance of the receiver
     *
     * @see ResultReceiver#ResultReceiver(Handler)
     */
    public CallbackReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Results that arrive while no listener is set are dropped. The listener runs on the handler's
     * thread, or on the sending thread if the handler was null.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }
}
