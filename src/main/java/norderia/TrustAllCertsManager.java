/*
 * X509TrustManager whose two check methods return without inspecting the certificates and which
 * reports null accepted issuers. Main.trustAllSsl installs it in the SSL context it makes the
 * process default.
 */
package norderia;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertsManager implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }
}
