/*
 * Wraps another X509TrustManager and passes each client and server check, and the accepted-issuer
 * list, to it unchanged, so the wrapped manager makes every certificate decision.
 */
package app.media;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class HostTrustManager implements X509TrustManager {

    public final X509TrustManager delegate;

    /**
     * The delegate must not be null, since each method calls it.
     */
    public HostTrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegate to the wrapped trust manager.
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
