/*
 * Manages one OkHttp WebSocket connection. connect drops any previous socket and opens a new one
 * whose events go to a single UTSWebSocketListener. The send methods write text or bytes to the
 * open socket, and close ends it. The listener is created together with this object and kept
 * across reconnects, so a callback set once with setCallback stays attached to every later
 * connection.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString_number_nullable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

// 监听
public typealias UTSOnMessageFromWS = (res: UTSJSONObject) -> Unit

open class UTSWebSocket {
    open var listener: UTSWebSocketListener = UTSWebSocketListener() // 通讯监听
    open var webSocket: WebSocket? = null // 连接

    // 回调
    open fun setCallback (callback: UTSOnMessageFromWS?) {
        listener.setCallback(callback)
    }

    // 连接
    open fun connect (params: UTSJSONObject) {
        // Closing first means at most one socket is held. A connect call without a url therefore
        // leaves the object disconnected.
        close() // 断开原有连接

        // 结构目标结果
        var url: String = ""
        // 获取url, 没有url时不建立连接
        val valueForUrl = params.get("url")
        if (valueForUrl != null) {
            url = "" + toString_number_nullable(valueForUrl, 10)

            val request = Request.Builder().url(url).build() // 创建请求
            webSocket = OkHttpClient().newWebSocket(request, listener)
        }
    }
    // 发送数据
    open fun sendBytes (data: UTSArray<Number>): Boolean {
        // Each element is narrowed with toByte, which keeps only its low 8 bits, so 255 becomes
        // the byte -1 and 256 becomes 0.
        if (webSocket != null) {
            // 转换为 ByteArray
            var netData = ByteArray(data.length.toInt(), { i -> 
                return@ByteArray data[i].toByte()
            })
            // 转为 ByteString
            return webSocket!!.send(ByteUtils.byteArrayToByteStr(byteArray = netData))
        } else {
            // A false result means no socket is open. A true result from send only means the
            // message was queued.
            return false
        }
    }
    open fun sendTxt (data: String): Boolean {
        if (webSocket != null) {
            return webSocket!!.send(data)
        } else {
            return false
        }
    }
    // 关闭
    open fun close() {
        if (webSocket != null) {
            webSocket?.close(UTSVoipContants.websocket_error_code_manual_close, "close current webSocket")
            // Clearing the field right away makes sendBytes and sendTxt return false, even while
            // the close handshake is still running.
            webSocket = null
        }
    }
}
