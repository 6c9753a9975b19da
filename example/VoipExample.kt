/*
 * Runs the plugin end to end under Robolectric, the way a host page would. It queues a WebSocket
 * upgrade and then a JSON body on a MockWebServer, registers a JS callback, and prints the
 * app-state and permission checks. It then points the websocket business at the server and waits
 * on a latch for the first message. After that it dials and hangs up, cancels the business and
 * reads the stored record back. Finally it sends an HTTP request whose completion releases a
 * second latch before shutdown. MockWebServer serves queued responses in order, so the WebSocket
 * connection has to come first and the /user request second.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the uni-app host's part: a page script calls the JS facade and UTSNetworkUtils, and a
 * MockWebServer on loopback stands in for the business server. Run: mvn -B test -Dtest=VoipExample
 */
@RunWith(RobolectricTestRunner::class)
class VoipExample {
    @Test
    fun run() {
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("hello from the business server")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the client's close frame with the same code and reason lets the close
                // handshake finish from the server side.
                webSocket.close(code, reason)
            }
        }))
        server.enqueue(MockResponse().setBody("{\"user\":\"demo\",\"online\":true}"))
        server.start()

        val greeted = CountDownLatch(1)
        UTSVoipMgrByJs.onCallbackByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val resp = args[0] as UTSJSONObject
                println("JS callback: " + JSON.stringify(resp))
                // Only a message event releases the latch; the connect event and any others are
                // just printed.
                if (resp.get("opt") == UTSVoipContants.opt_onMessage) greeted.countDown()
            }
        })
        println("isRunBackground: " + UTSVoipMgrByJs.isRunBackgroundByJs())
        println("appImportance: " + UTSVoipMgrByJs.getAppImportanceByJs())
        println("canDrawOverlays: " + UTSVoipMgrByJs.canDrawOverlaysByJs())
        println("isAutoStartEnabled: " + UTSVoipMgrByJs.isAutoStartEnabledByJs())
        println("isAccessibilityServiceEnabled: " + UTSVoipMgrByJs.isAccessibilityServiceEnabledByJs())
        UTSVoipMgrByJs.setEnableLogByJs(true)
        println("isEnableLog: " + UTSVoipMgrByJs.isEnableLogByJs())

        val info = UTSJSONObject()
        info.set("code", UTSVoipContants.handBusiness_code_websocket)
        // MockWebServer hands out an http URL, and swapping the scheme prefix turns it into a ws
        // URL for the business socket.
        info.set("url", server.url("/business").toString().replace("http", "ws"))
        UTSVoipMgrByJs.setHandleBusinessByJs(info)
        // The wait is capped at ten seconds and its boolean result is ignored, so the run goes on
        // even if no greeting arrived.
        greeted.await(10, TimeUnit.SECONDS)
        println("handBusiness: " + JSON.stringify(UTSVoipMgrByJs.getHandBusinessByJs(null)))

        val call = UTSJSONObject()
        call.set("phone", "10086")
        println("startCall: " + JSON.stringify(UTSVoipMgrByJs.startCallByJs(call)))
        UTSVoipMgrByJs.endCallByJs(UTSJSONObject(), object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                println("endCall: " + JSON.stringify(args[0]))
            }
        })
        UTSVoipMgrByJs.cancelHandleBusinessByJs()
        // Cancelling removes the stored record, so getHandBusiness now returns an empty object.
        println("handBusiness after cancel: " + JSON.stringify(UTSVoipMgrByJs.getHandBusinessByJs(null)))

        val done = CountDownLatch(1)
        val params = UTSJSONObject()
        params.set("url", server.url("/user").toString())
        params.set("dataType", "json")
        UTSNetworkUtils.request(params, { response ->
            println("request: " + JSON.stringify(response))
            done.countDown()
        })
        done.await(10, TimeUnit.SECONDS)
        server.shutdown()
    }
}
