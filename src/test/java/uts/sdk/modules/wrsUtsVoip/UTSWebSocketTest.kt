/*
 * Drives UTSWebSocket against an OkHttp MockWebServer and checks what it reports through its
 * callback. The server's listener sends one text frame and one binary frame on open, and queues
 * what it receives, plus the close code, in atServer so the test can poll it with a timeout.
 * Callback events are consumed in order through Received.next, keyed by the operation constants. A
 * second case points the socket at a shut-down server and expects a connect-fail event carrying an
 * error text.
 */
package uts.sdk.modules.wrsUtsVoip

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UTSWebSocketTest {
    @Test
    fun exchangesTextAndBytesThenClosesManually() {
        val server = MockWebServer()
        val atServer = LinkedBlockingQueue<Any>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("hi")
                webSocket.send(byteArrayOf(1, -1).toByteString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                atServer.add(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                atServer.add(bytes)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                atServer.add(code)
                // Echoing the close with the same code completes the close handshake, which the
                // client needs before it reports the onClosed event checked further down.
                webSocket.close(code, reason)
            }
        }))
        val received = Received()
        val socket = UTSWebSocket()
        socket.setCallback(received)
        socket.connect(obj("url" to server.url("/").toString().replace("http", "ws")))

        received.next(UTSVoipContants.opt_onConnectSuc)
        val text = received.next(UTSVoipContants.opt_onMessage)
        assertEquals("hi", text.get(UTSVoipContants.websocket_receive_data_key))
        assertEquals(UTSVoipContants.websocket_receive_data_type_text, text.get(UTSVoipContants.websocket_receive_data_type_key))
        val bytes = received.next(UTSVoipContants.opt_onMessage)
        assertEquals(listOf<Byte>(1, -1), bytes.get(UTSVoipContants.websocket_receive_data_key))
        assertEquals(UTSVoipContants.websocket_receive_data_type_bytes, bytes.get(UTSVoipContants.websocket_receive_data_type_key))

        assertTrue(socket.sendTxt("to server"))
        assertEquals("to server", atServer.poll(10, TimeUnit.SECONDS))
        // 255 does not fit a signed byte and wraps to -1, so the server sees the bytes -1, 1.
        assertTrue(socket.sendBytes(arr<Number>(255, 1)))
        assertEquals(byteArrayOf(-1, 1).toByteString(), atServer.poll(10, TimeUnit.SECONDS))

        socket.close()
        assertEquals(UTSVoipContants.websocket_error_code_manual_close, atServer.poll(10, TimeUnit.SECONDS))
        assertEquals(UTSVoipContants.websocket_error_code_manual_close, received.next(UTSVoipContants.opt_onClosed).get("code"))
        // Once closed, both send methods return false instead of delivering anything.
        assertFalse(socket.sendTxt("late"))
        assertFalse(socket.sendBytes(arr<Number>(1)))
        server.shutdown()
    }

    @Test
    fun refusedConnectionReportsConnectFail() {
        val server = MockWebServer()
        server.start()
        val url = server.url("/").toString().replace("http", "ws")
        // The URL is taken before shutdown, so it names a port that nothing listens on and the
        // connection is refused.
        server.shutdown()
        val received = Received()
        val socket = UTSWebSocket()
        socket.setCallback(received)
        socket.connect(obj("url" to url))
        val resp = received.next(UTSVoipContants.opt_onConnectFail)
        assertTrue(resp.get("error").toString().isNotEmpty())
    }
}
