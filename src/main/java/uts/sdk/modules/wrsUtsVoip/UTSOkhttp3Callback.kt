/*
 * Adapts OkHttp's Callback to two settable Kotlin lambdas: onFailure goes to the fail handle and
 * onResponse to the response handle. An outcome whose handle was never set is silently dropped, so
 * both handles belong in place before the call is enqueued.
 */
package uts.sdk.modules.wrsUtsVoip

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class UTSOkhttp3Callback : Callback {
    private var failHandle: ((call: Call, e: IOException) -> Unit)? = null // 失败回调
    private var responseHandle: ((call: Call, response: Response) -> Unit)? = null // 响应回调

    open fun setFailHandle (handle: (call: Call, e: IOException) -> Unit) {
        failHandle = handle
    }

    open fun setResponseHandle (handle: (call: Call, response: Response) -> Unit) {
        responseHandle = handle
    }

    override fun onFailure (call: Call, e: IOException) {
        failHandle?.invoke(call, e)
    }

    override fun onResponse (call: Call, response: Response) {
        responseHandle?.invoke(call, response)
    }
}
