/*
 * Its constructor takes a connection type, state and message but keeps none of them.
 */
package app.media;

public class WifiException extends HttpHelper {
    public WifiException(String connType, int state, String statusMsg) {
    }
}
