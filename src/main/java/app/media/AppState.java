/*
 * Process-wide static holder for the config, AAA client, saved token and network info; ready
 * starts true.
 */
package app.media;

import app.model.Profile;
import app.model.Settings2;

public class AppState {
    public static boolean ready = true;
    public static Settings2 config;
    public static AaaClient aaaClient;
    public static String savedToken;
    public static Profile networkInfo;
    public static WifiException session;
}
