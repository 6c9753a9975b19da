/*
 * Accepts every hostname: verify returns true for any host and session, so the certificate's host
 * names are not matched.
 */
package uts.sdk.modules.wrsUtsVoip

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

// 忽略 https 域名校验
open class UTSHostnameVerifier : HostnameVerifier {
    override fun verify (hostname: String?, session: SSLSession?): Boolean {
        return true
    }
}
