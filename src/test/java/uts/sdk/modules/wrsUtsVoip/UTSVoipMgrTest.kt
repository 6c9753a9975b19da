/*
 * Exercises UTSVoipMgrByJs against Robolectric shadows. @Before registers a JS callback that feeds
 * a Received, and @After cancels any business and turns logging off, so the static state of
 * UTSVoipMgr does not leak into the next test. The tests set shadow process lists, settings,
 * app-ops and call state. They then check the facade's answers, the intents it started, and the
 * events that reach the callback. A custom TelecomManager shadow makes endCall throw to cover the
 * permission failure path. A local MockWebServer plays the websocket peer.
 */
package uts.sdk.modules.wrsUtsVoip

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class UTSVoipMgrTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val received = Received()

    @Before
    fun registerCallback() {
        UTSVoipMgrByJs.onCallbackByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                received(args[0] as UTSJSONObject)
            }
        })
    }

    @After
    fun cancelBusiness() {
        // Without this, a listener or socket left over from one test would keep delivering events
        // into the next test's queue.
        UTSVoipMgrByJs.cancelHandleBusinessByJs()
        UTSVoipMgrByJs.setEnableLogByJs(false)
    }

    private fun setImportance(importance: Int?) {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null importance leaves the process list empty, which getAppImportance turns into null.
        val processes = listOfNotNull(importance?.let {
            val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
            info.importance = it
            info
        })
        shadowOf(activityManager).setProcesses(processes)
    }

    @Test
    fun appStateFollowsTheProcessImportance() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, UTSVoipMgrByJs.getAppImportanceByJs())
        assertFalse(UTSVoipMgrByJs.isRunBackgroundByJs())

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED, UTSVoipMgrByJs.getAppImportanceByJs())
        assertTrue(UTSVoipMgrByJs.isRunBackgroundByJs())

        setImportance(null)
        assertNull(UTSVoipMgrByJs.getAppImportanceByJs())
        // A process missing from the list counts as background.
        assertTrue(UTSVoipMgrByJs.isRunBackgroundByJs())
    }

    private fun assertStarted(action: String, data: String?) {
        // nextStartedActivity pops recorded starts oldest first, so each assertion consumes one
        // intent in order.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(data, intent.dataString)
        // The new-task flag is needed for starts from the application context.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun settingsPagesOpenForThisApp() {
        UTSVoipMgrByJs.goToOpenOverlaysSettingByJs()
        assertStarted(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + app.packageName)
        UTSVoipMgrByJs.goToAccessibilitySettingsByJs()
        // The accessibility page opens without package data.
        assertStarted(Settings.ACTION_ACCESSIBILITY_SETTINGS, null)
        UTSVoipMgrByJs.goToAppSettingsByJs()
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.packageName)
    }

    @Test
    fun permissionChecks() {
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(UTSVoipMgrByJs.canDrawOverlaysByJs())
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(UTSVoipMgrByJs.canDrawOverlaysByJs())

        // With no mode set for the op, the check is expected to pass.
        assertTrue(UTSVoipMgrByJs.isAutoStartEnabledByJs())
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // 10008 is the op code isAutoStartEnabled queries, and MODE_IGNORED flips its answer to
        // false.
        shadowOf(appOps).setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(UTSVoipMgrByJs.isAutoStartEnabledByJs())

        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        assertFalse(UTSVoipMgrByJs.isAccessibilityServiceEnabledByJs())
        // A package that merely starts with this app's name must not count, since the whole part
        // before the slash is compared.
        Settings.Secure.putString(app.contentResolver, key, app.packageName + ".other/.Service")
        assertFalse(UTSVoipMgrByJs.isAccessibilityServiceEnabledByJs())
        Settings.Secure.putString(app.contentResolver, key, "other/.Service:" + app.packageName + "/.PopupService")
        assertTrue(UTSVoipMgrByJs.isAccessibilityServiceEnabledByJs())
    }

    private fun ring(number: String) {
        val telephonyManager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Setting the shadow call state with a number is what the test relies on to reach
        // registered listeners.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, number)
    }

    /**
     * Skips any event whose state is not ringing.
     */
    private fun nextRinging(): UTSJSONObject {
        while (true) {
            val resp = received.next()
            if (resp.get("state") == TelephonyManager.CALL_STATE_RINGING) return resp
        }
    }

    @Test
    fun ringingCallReachesTheCallbackOnce() {
        UTSVoipMgrByJs.initPhoneStateListenerByJs()
        // The second call must be a no-op: with two listeners, each ring would arrive twice, and
        // the 10010 check would read the duplicate 10086 instead.
        UTSVoipMgrByJs.initPhoneStateListenerByJs()
        ring("10086")
        val resp = nextRinging()
        assertEquals(UTSVoipContants.handBusiness_code_listener_tel, resp.get("code"))
        assertEquals("10086", resp.get("phone"))
        ring("10010")
        assertEquals("10010", nextRinging().get("phone"))
    }

    @Test
    fun phoneBusinessListensUntilCancelled() {
        // The listener_tel code makes setHandleBusiness start the call-state listener.
        UTSVoipMgrByJs.setHandleBusinessByJs(obj("code" to UTSVoipContants.handBusiness_code_listener_tel))
        ring("10086")
        assertEquals("10086", nextRinging().get("phone"))
        UTSVoipMgrByJs.cancelHandleBusinessByJs()
        // After cancel these rings must produce nothing, so the marker sent through callbackByJs
        // has to be the very next item.
        ring("10010")
        ring("10000")
        UTSVoipMgrByJs.callbackByJs(obj("end" to true))
        assertEquals(true, received.next().get("end"))
    }

    @Test
    fun websocketBusinessReportsAndCancelCloses() {
        val server = MockWebServer()
        // Records the close codes the server sees, so the test can check the code that cancel
        // sends.
        val closeCodes = java.util.concurrent.LinkedBlockingQueue<Int>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send("hello")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closeCodes.add(code)
                webSocket.close(code, reason)
            }
        }))
        val url = server.url("/biz").toString().replace("http", "ws")
        UTSVoipMgrByJs.setHandleBusinessByJs(obj("code" to UTSVoipContants.handBusiness_code_websocket, "url" to url))

        // next(opt) skips other events, and every websocket event must carry the business code
        // added by UTSVoipMgr.
        assertEquals(UTSVoipContants.handBusiness_code_websocket, received.next(UTSVoipContants.opt_onConnectSuc).get("code"))
        val message = received.next(UTSVoipContants.opt_onMessage)
        assertEquals("hello", message.get("data"))
        assertEquals(UTSVoipContants.handBusiness_code_websocket, message.get("code"))
        // A package context of the same app reads the same preferences file, so the record is
        // found through the passed context as well.
        val other = app.createPackageContext(app.packageName, 0)
        assertEquals(url, UTSVoipMgrByJs.getHandBusinessByJs(other).get("url"))
        assertEquals(UTSVoipContants.handBusiness_code_websocket, UTSVoipMgrByJs.getHandBusinessByJs(null).get("code"))

        UTSVoipMgrByJs.cancelHandleBusinessByJs()
        // Cancel must close the socket with the manual-close code, observed from the server side.
        assertEquals(UTSVoipContants.websocket_error_code_manual_close, closeCodes.poll(10, java.util.concurrent.TimeUnit.SECONDS))
        // After cancel the stored record is gone, so url reads as null.
        assertNull(UTSVoipMgrByJs.getHandBusinessByJs(null).get("url"))
        server.shutdown()
    }

    @Test
    fun logSwitchLogsEachResponse() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured, and the test expects the console.log lines to appear there.
        System.setOut(PrintStream(out, true))
        try {
            UTSVoipMgrByJs.callbackByJs(obj("n" to 1))
            UTSVoipMgrByJs.setEnableLogByJs(true)
            assertTrue(UTSVoipMgrByJs.isEnableLogByJs())
            UTSVoipMgrByJs.callbackByJs(obj("n" to 2))
        } finally {
            System.setOut(stdout)
        }
        // Only the response sent after logging was enabled may be logged.
        assertFalse(out.toString().contains("\"n\":1"))
        assertTrue(out.toString().contains("\"n\":2"))
    }

    @Test
    fun callbackByJsHandsTheResponseOnUnchanged() {
        val resp = obj("k" to "v")
        UTSVoipMgrByJs.callbackByJs(resp)
        // The facade must pass on the very object given, not a copy.
        assertSame(resp, received.next())
    }

    @Test
    fun startCallDialsThePhone() {
        assertEquals(true, UTSVoipMgrByJs.startCallByJs(obj("phone" to "10086")).get("success"))
        assertStarted(Intent.ACTION_CALL, "tel:10086")

        // A missing phone and an empty one both fail with the same error.
        for (params in listOf(obj(), obj("phone" to ""))) {
            val resp = UTSVoipMgrByJs.startCallByJs(params)
            assertEquals(false, resp.get("success"))
            assertEquals("phone is null", resp.get("error"))
        }
        // None of the failing calls started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun endCall(): UTSJSONObject {
        val answers = Received()
        // endCall answers through its own callback, separate from the shared one registered in
        // @Before.
        UTSVoipMgrByJs.endCallByJs(obj(), object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                answers(args[0] as UTSJSONObject)
            }
        })
        return answers.next()
    }

    @Test
    fun endCallAnswersThroughTheCallback() {
        // Under the default shadow endCall returns false without throwing, so success is false and
        // no error is set.
        val resp = endCall()
        assertEquals(false, resp.get("success"))
        assertNull(resp.get("error"))
    }

    /**
     * Replaces TelecomManager.endCall with one that throws SecurityException, standing in for a
     * missing permission.
     */
    @Implements(TelecomManager::class)
    class DeniedTelecomManager {
        @Implementation
        fun endCall(): Boolean = throw SecurityException("no ANSWER_PHONE_CALLS")
    }

    @Test
    @Config(shadows = [DeniedTelecomManager::class])
    fun endCallWithoutPermissionFails() {
        // The exception message has to come back as the error field.
        val resp = endCall()
        assertEquals(false, resp.get("success"))
        assertEquals("no ANSWER_PHONE_CALLS", resp.get("error"))
    }
}
