/*
 * Implements an X509TrustManager that throws CertificateException for a null or empty chain or a
 * null auth type. Otherwise it passes the certificate check to the platform's default trust
 * manager, and it reports no accepted issuers.
 */
package uts.sdk.modules.wrsUtsVoip

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

open class UTSX509TrustManager : X509TrustManager {
    // 系统默认的证书校验
    private val defaultTrustManager: X509TrustManager by lazy {
        // Built lazily on the first check. Initializing with a null KeyStore loads the system
        // default trust store, and the first X509TrustManager the factory returns does the
        // validation. If the factory returns none, first() throws.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf<X509Certificate>()
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain == null || chain.isEmpty() || authType == null) {
            throw CertificateException("Empty certificate chain or auth type")
        }
        defaultTrustManager.checkClientTrusted(chain, authType)
    }
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        if (chain == null || chain.isEmpty() || authType == null) {
            throw CertificateException("Empty certificate chain or auth type")
        }
        defaultTrustManager.checkServerTrusted(chain, authType)
    }
}
