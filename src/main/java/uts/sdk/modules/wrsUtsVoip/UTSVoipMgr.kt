/*
 * Keeps the plugin's process-wide state in a companion object: one message handle, a log switch,
 * at most one business websocket and at most one phone-state listener. setHandleBusiness saves the
 * business record as JSON in private shared preferences. Depending on the record's code it then
 * connects the websocket or starts the call-state listener. Both sources feed callback, which logs
 * when enabled and passes each response to the handle. cancelHandleBusiness undoes both and
 * deletes the record. The other methods read process importance and permission states, open
 * settings pages, and place or end calls, answering with success/error objects.
 */
package uts.sdk.modules.wrsUtsVoip

import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.toString_number_nullable

/**
 * Core behind UTSVoipMgrByJs: app state, permission pages, phone state and background business.
 */
open class UTSVoipMgr {

    companion object {
        /**
         * Every response from callback goes here; registering again replaces the earlier handle.
         */
        var handle: UTSOnMessage? = null // 定义监听回调句柄
        /**
         * Nullable, but isEnableLog() compares with true, so null reads as disabled.
         */
        var isEnableLog: Boolean? = false // 是否启用日志

        /**
         * Set only while a websocket business is active; cancelHandleBusiness closes it and resets
         * it to null.
         */
        private var webSocket: UTSWebSocket? = null // 业务 websocket
        /**
         * Non-null means call-state events are already registered; initPhoneStateListener checks
         * this to avoid registering twice.
         */
        private var phoneStateListener: PhoneStateListener? = null // 电话状态监听
        private val spName = "UTSVoipMgr" // 业务存储
        private val spKeyHandBusiness = "handBusiness"
        /**
         * Op code passed by reflection to checkOpNoThrow in isAutoStartEnabled.
         */
        private val opAutoStart = 10008 // 厂商系统的自启动 app-op

        private fun appContext (): Context {
            // Precondition: the host must have provided the application context, or the non-null
            // assertion throws.
            return UTSAndroid.getAppContext()!!
        }

        /**
         * A caller may pass another context of the same app, and getHandBusiness does so to read
         * the record through that context.
         */
        private fun businessPreferences (context: Context = appContext()): SharedPreferences {
            return context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        }

        private fun telephonyManager (): TelephonyManager {
            return appContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }

        // 从 app 上下文打开页面
        private fun startPage (action: String, withPackage: Boolean) {
            val context = appContext()
            val intent = Intent(action)
            // Package data makes the settings page open for this app rather than a general list.
            if (withPackage) {
                intent.data = Uri.parse("package:" + context.packageName)
            }
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun result (success: Boolean): UTSJSONObject {
            val resp = UTSJSONObject()
            resp.set("success", success)
            return resp
        }

        /**
         * Produces {success: false, error}; the error can be null, for example when an exception
         * carries no message.
         */
        private fun failure (error: String?): UTSJSONObject {
            val resp = result(false)
            resp.set("error", error)
            return resp
        }

        // 检查是否在后台运行
        fun isRunBackground (): Boolean {
            // A null importance, from a missing process entry, also counts as background, since
            // null never equals the foreground constant.
            return getAppImportance() != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        // 获取app进程状态
        fun getAppImportance (): Int? {
            val activityManager = appContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // runningAppProcesses may be null; that case and a list without this pid both give
            // null.
            val processes = activityManager.runningAppProcesses ?: return null
            return processes.firstOrNull { it.pid == Process.myPid() }?.importance
        }

        // 检查悬浮窗权限
        fun canDrawOverlays (): Boolean {
            return Settings.canDrawOverlays(appContext())
        }

        // 跳到悬浮窗设置
        fun goToOpenOverlaysSetting () {
            startPage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true)
        }

        // 自动启动权限检查
        fun isAutoStartEnabled (): Boolean {
            val context = appContext()
            try {
                val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // checkOpNoThrow with an int op code is looked up by reflection, and any failure
                // in the lookup or the call yields false.
                val method = AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
                val mode = method.invoke(appOps, opAutoStart, Process.myUid(), context.packageName) as Int
                // Only MODE_ALLOWED counts; MODE_IGNORED or MODE_ERRORED give false.
                return mode == AppOpsManager.MODE_ALLOWED
            } catch (e: Throwable) {
                return false
            }
        }

        // 后台弹窗 权限检查
        fun isAccessibilityServiceEnabled (): Boolean {
            val context = appContext()
            // The setting is a colon-separated list of package/service entries, and a missing
            // setting means nothing is enabled.
            val services = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            // The package part before the slash must match exactly: for package p,
            // p.other/.Service does not count, while other/.Service:p/.PopupService does.
            return services.split(":").any { it.substringBefore("/") == context.packageName }
        }

        // 前往无障碍 页面
        fun goToAccessibilitySettings () {
            startPage(Settings.ACTION_ACCESSIBILITY_SETTINGS, false)
        }

        // 跳转当前 app 设置
        fun goToAppSettings () {
            startPage(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true)
        }

        // 初始化电话状态监听
        fun initPhoneStateListener () {
            // Idempotent, so a second call keeps the first listener and each call-state change is
            // reported only once.
            if (phoneStateListener != null) {
                return
            }
            val listener = object : PhoneStateListener() {
                override fun onCallStateChanged (state: Int, phoneNumber: String?) {
                    val resp = UTSJSONObject()
                    resp.set("code", UTSVoipContants.handBusiness_code_listener_tel)
                    resp.set("state", state)
                    // A null number is reported as an empty string.
                    resp.set("phone", phoneNumber ?: "")
                    UTSVoipMgr.callback(resp)
                }
            }
            phoneStateListener = listener
            // LISTEN_CALL_STATE subscribes to onCallStateChanged; cancelHandleBusiness
            // unsubscribes with LISTEN_NONE.
            telephonyManager().listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }

        // 处理业务
        fun setHandleBusiness (info: UTSJSONObject) {
            // The record is saved before its code is checked, so even a record with an unknown
            // code is stored and returned by getHandBusiness.
            businessPreferences().edit().putString(spKeyHandBusiness, JSON.stringify(info)).apply()
            // The code is accepted as any Number and truncated, so a JSON number 2.0 becomes 2; a
            // missing or non-numeric code matches neither branch.
            val code = (info.get("code") as? Number)?.toInt()
            if (code == UTSVoipContants.handBusiness_code_websocket) {
                // An existing UTSWebSocket is reused, and connect is called on it again rather
                // than on a second instance.
                val socket = webSocket ?: UTSWebSocket()
                // Each websocket event is tagged with the business code so the handle can tell it
                // apart from phone-state events.
                socket.setCallback({ res: UTSJSONObject ->
                    res.set("code", UTSVoipContants.handBusiness_code_websocket)
                    callback(res)
                })
                socket.connect(info)
                webSocket = socket
            } else if (code == UTSVoipContants.handBusiness_code_listener_tel) {
                initPhoneStateListener()
            }
        }

        // 取消处理业务
        fun cancelHandleBusiness () {
            // Forgetting the socket after closing it makes the next websocket business create a
            // new one.
            webSocket?.close()
            webSocket = null
            val listener = phoneStateListener
            if (listener != null) {
                telephonyManager().listen(listener, PhoneStateListener.LISTEN_NONE)
                phoneStateListener = null
            }
            // With the record removed, getHandBusiness returns an empty object afterwards.
            businessPreferences().edit().remove(spKeyHandBusiness).apply()
        }

        // 获取业务
        fun getHandBusiness (context: Context?): UTSJSONObject {
            // A null context falls back to the app context, and with no stored record a new empty
            // object is returned.
            val info = businessPreferences(context ?: appContext()).getString(spKeyHandBusiness, null) ?: return UTSJSONObject()
            return JSON.parse(info) as UTSJSONObject
        }

        // 设置 日志 启用
        fun setEnableLog (enable: Boolean) {
            isEnableLog = enable
        }

        // 是否 启用 日志
        fun isEnableLog (): Boolean {
            return isEnableLog == true
        }

        // 设置回调
        fun onCallback (callback: UTSOnMessage) {
            handle = callback
        }

        // 触发回调
        fun callback (resp: UTSJSONObject) {
            // Logging happens before delivery and only when the switch is on.
            if (isEnableLog()) {
                console.log("UTSVoipMgr callback:", JSON.stringify(resp))
            }
            // The same object is handed on, and with no handle registered the response is dropped.
            handle?.invoke(resp)
        }

        // 启动外呼
        fun startCall (params: UTSJSONObject): UTSJSONObject {
            val phoneObj = params.get("phone")
            // Any non-null value is turned into text, so a numeric phone works too; a missing or
            // empty phone fails before any intent is built.
            val phone = if (phoneObj != null) "" + phoneObj.toString_number_nullable(10) else ""
            if (phone.isEmpty()) {
                return failure("phone is null")
            }
            try {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // ACTION_CALL dials at once and needs the CALL_PHONE permission; a denial throws
                // SecurityException, which comes back as a failure.
                appContext().startActivity(intent)
                return result(true)
            } catch (e: SecurityException) {
                return failure(e.message)
            }
        }

        // 结束外呼
        fun endCall (params: UTSJSONObject, callback: UTSOnMessage) {
            try {
                val telecomManager = appContext().getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                // The result goes to the callback passed in, not to the global handle: success
                // mirrors endCall's boolean, and a SecurityException becomes {success: false,
                // error}.
                val success = telecomManager.endCall()
                callback(result(success))
            } catch (e: SecurityException) {
                callback(failure(e.message))
            }
        }
    }
}
