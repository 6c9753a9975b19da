/*
 * Supplies request cookies from a stored array of name/value objects. setCookiesArray replaces the
 * array, and loadForRequest builds one cookie per entry, scoped to the request's host. Cookies
 * sent back in responses are dropped.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString_number_nullable
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

open class UTSCookieJar : CookieJar {
    private var cookiesArray: UTSArray<UTSJSONObject>? = null // [{name, value}]

    open fun setCookiesArray (cookies: UTSArray<UTSJSONObject>) {
        cookiesArray = cookies
    }

    // 每个请求都带上 cookie, 域名取请求的域名
    override fun loadForRequest (url: HttpUrl): List<Cookie> {
        val cookies = ArrayList<Cookie>()
        // Entries lacking a name or value are skipped, and with no array set the list stays empty;
        // an entry {name: sid, value: 42} goes out as sid=42.
        cookiesArray?.forEach { dic ->
            val nameObj = dic.get("name")
            val valueObj = dic.get("value")
            if (nameObj != null && valueObj != null) {
                cookies.add(Cookie.Builder()
                    .name("" + nameObj.toString_number_nullable(10))
                    .value("" + valueObj.toString_number_nullable(10))
                    .domain(url.host)
                    .build())
            }
        }
        return cookies
    }

    override fun saveFromResponse (url: HttpUrl, cookies: List<Cookie>) {}
}
