/*
 * Sends form posts for a user id and token to fixed HTTPS endpoints and turns each reply into a
 * model object through ViewUtils. Both requests use the inherited postForm, and each returns null
 * when postForm yields null or parsing throws.
 */
package app.media;

import app.model.FeatureFlags;
import app.model.Profile;
import app.ui.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class AaaClient extends HttpHelper {

    public AaaClient(String server, int port, String sAaaServerBaseUrl) {

    }

    /**
     * Posts saction get_wifi_info, with the user id sent as decimal text (42 becomes "42"), and
     * parses the reply as wifi settings.
     */
    public Profile getWifiInfo(int userId, String sToken) {
        String urlStr = "https://aaa1.vendor.example:443/AAA/vs/network_info.php";
        Map<String, String> values = new HashMap<>();
        values.put("saction", "get_wifi_info");
        values.put("aaa_user_id", "" + userId);
        values.put("aaa_token", sToken);
        String responseStr = postForm(urlStr, values);
        if (responseStr != null) {
            try {
                return ViewUtils.parseWifiSettings(responseStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same flow against the login endpoint with saction logout; the reply is parsed as a success
     * result.
     */
    public FeatureFlags logout(int userId, String sToken) {
        String urlStr = "https://aaa1.vendor.example:443/AAA/vs/vs_login.php";
        Map<String, String> values = new HashMap<>();
        values.put("saction", "logout");
        values.put("aaa_user_id", "" + userId);
        values.put("aaa_token", sToken);
        String responseStr = postForm(urlStr, values);
        if (responseStr != null) {
            try {
                return ViewUtils.parseSuccess(responseStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
