/*
 * Turns OkHttp WebSocket events into UTSJSONObject reports. Each report starts with an opt field,
 * gets its event details added, and then goes to the one settable callback. Text and binary
 * messages share opt_onMessage and differ by a type field. Close and failure events add a code and
 * reason, or an error. Close frames from the server are answered so the socket can finish closing.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

open class UTSWebSocketListener : WebSocketListener() {
    private var callback: UTSOnMessageFromWS? = null // 事件回调

    // 回调
    open fun setCallback (callback: UTSOnMessageFromWS?) {
        this.callback = callback
    }

    // 上报事件
    private fun report (opt: String, fill: (res: UTSJSONObject) -> Unit = {}) {
        val res = UTSJSONObject()
        res.set("opt", opt)
        // The details are filled in before the callback runs, so it always receives a complete
        // object; with no callback set the report is built and dropped.
        fill(res)
        callback?.invoke(res)
    }

    override fun onOpen (webSocket: WebSocket, response: Response) {
        report(UTSVoipContants.opt_onConnectSuc)
    }

    override fun onMessage (webSocket: WebSocket, text: String) {
        report(UTSVoipContants.opt_onMessage) { res ->
            res.set(UTSVoipContants.websocket_receive_data_key, text)
            res.set(UTSVoipContants.websocket_receive_data_type_key, UTSVoipContants.websocket_receive_data_type_text)
        }
    }

    override fun onMessage (webSocket: WebSocket, bytes: ByteString) {
        report(UTSVoipContants.opt_onMessage) { res ->
            val data = UTSArray<Number>()
            // Each Kotlin Byte is signed, so byte 0xFF arrives as -1 in the array.
            bytes.toByteArray().forEach { data.add(it) }
            res.set(UTSVoipContants.websocket_receive_data_key, data)
            res.set(UTSVoipContants.websocket_receive_data_type_key, UTSVoipContants.websocket_receive_data_type_bytes)
        }
    }

    // 服务端发起关闭时应答
    override fun onClosing (webSocket: WebSocket, code: Int, reason: String) {
        // Replying with the same code and reason completes the close handshake, after which
        // onClosed reports opt_onClosed.
        webSocket.close(code, reason)
    }

    override fun onClosed (webSocket: WebSocket, code: Int, reason: String) {
        report(UTSVoipContants.opt_onClosed) { res ->
            res.set("code", code)
            res.set("reason", reason)
        }
    }

    override fun onFailure (webSocket: WebSocket, t: Throwable, response: Response?) {
        report(UTSVoipContants.opt_onConnectFail) { res ->
            res.set("error", t.message)
        }
    }
}
