/*
 * Base class for HTTPS form posting. Class loading installs process-wide HttpsURLConnection
 * defaults: a hostname verifier that requires both a suffix-list match and the platform's own
 * check, and a TLS socket factory. postForm URL-encodes a map with encodeParams, writes it as the
 * POST body and returns the response text. Setup or connect failures return null, and non-200
 * replies return an empty string.
 */
package app.media;

import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpHelper {

    // Captured before the default hostname verifier is replaced below.
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    static {
        // The platform verifier field must stay declared above this block, because static
        // initializers run in text order.
        try {
            TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the system's default trust store.
            defaultTrustManagerFactory.init((KeyStore) null);
            // Only the first trust manager is kept, and it is cast to X509TrustManager.
            X509TrustManager defaultTrustManager = (X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0];

            TrustManager[] trustManagers = new TrustManager[]{new HostTrustManager(defaultTrustManager)};
            // From here on, every HttpsURLConnection without its own verifier uses the suffix-list
            // check.
            HttpsURLConnection.setDefaultHostnameVerifier(new WhitelistHostnameVerifier(null));

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // On API 24 and later the platform trust managers are used directly; older releases
            // use the wrapper, which forwards to the same defaults.
            if (Build.VERSION.SDK_INT >= 24) {
                // Null trust managers select the platform defaults.
                sslContext.init(null, null, new SecureRandom());
            } else {
                sslContext.init(null, trustManagers, new SecureRandom());
            }
            // Connections opened after class load use this factory unless they set their own.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // Any failure is only logged, so the defaults set before the failing step stay in
            // place.
            e.printStackTrace();
        }

    }

    // The following list of host name suffixes represent trusted servers, whose certificates
    // can be accepted.
    public static final String[] ALLOWED_HOSTS = new String[]{
            "vendor.example",
            "partner.example",
            "facebook.com",
            ".facebook.com",
            "google.com",
            ".google.com",
            ".invitemedia.com",
            "g.doubleclick.net",
            "googleads.g.doubleclick.net",
            "googleadservices.com",
            "googlesyndication.com",
            "googletagservices.com",
            "admob.com",
            "gstatic.com",
            "googleapis.com",
            "facebook.com",
            "facebook.net",
            "fbcdn.net",
            "fbsbx.com",
            "m.facebook.com",
            "messenger.com",
            "xx.fbcdn.net",
            "xy.fbcdn.net",
            "xz.fbcdn.net"
    };

    /**
     * Mutable extra suffixes, checked before the fixed list.
     */
    public static List<String> extraHosts = new ArrayList<>();

    /**
     * Matches by suffix with endsWith: "aaa1.vendor.example" ends with "vendor.example", so it
     * passes. A host passes if any entry in either list matches.
     */
    public static boolean isAllowedHost(String host) {
        if (extraHosts != null) {
            if (extraHosts.size() > 0) {
                for (int i = 0; i < extraHosts.size(); i++) {
                    if (host.endsWith(extraHosts.get(i))) {
                        return true;
                    }
                }
            }
        }
        for (int i = 0; i < ALLOWED_HOSTS.length; i++) {
            if (host.endsWith(ALLOWED_HOSTS[i])) {
                return true;
            }
        }
        return false;
    }

    public static class WhitelistHostnameVerifier implements HostnameVerifier {

        public WhitelistHostnameVerifier(HostTrustManager trustManager) {
        }

        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            // A host outside both lists fails before the certificate is examined.
            if (!isAllowedHost(hostname)) {
                return false;
            }
            // The certificate must also match the host name.
            return platformHostnameVerifier.verify(hostname, session);
        }
    }

    /**
     * Joins URL-encoded pairs with "&" in the map's iteration order, which for a HashMap is
     * unspecified. For {saction=logout} the result is "saction=logout", a space in a value becomes
     * "+", and an empty map gives "".
     */
    public final String encodeParams(final Map<String, String> values) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Post params to an URL using HttpsUrlConnection
     *
     * @param sUrl   the URL to be posted to
     * @param values the form values
     */
    public String postForm(String sUrl, Map<String, String> values) {
        URL url = null;
        try {
            // A malformed URL returns null before any connection is made.
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            e.getMessage();
            return null;
        }

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) url.openConnection();
            // Set per connection as well, so this request is checked by the whitelist whatever the
            // global default is.
            conn.setHostnameVerifier(new WhitelistHostnameVerifier(null));
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            String params = encodeParams(values);
            // A body is written only when there are parameters, and getOutputStream opens the
            // connection.
            if (params != null && params.length() > 0) {
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            if (conn != null) {
                conn.disconnect();
            }
            // Any setup or write failure disconnects and returns null, not an empty string.
            return null;
        }

        try {
            // Ignored if getOutputStream already connected; otherwise this opens the connection.
            conn.connect();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            conn.disconnect();
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            int resCode = conn.getResponseCode();
            // Only a 200 reply is read; any other status leaves the builder empty, so the caller
            // gets "" rather than null.
            if (resCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Every line gets "\r\n" appended, so a body "ok" returns "ok\r\n".
                    builder.append(line + "\r\n");
                }
                br.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            // Runs on every path after connect, including the success path.
            conn.disconnect();
        }
        return builder.toString();
    }

}
