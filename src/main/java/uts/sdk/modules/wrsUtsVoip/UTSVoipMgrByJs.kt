/*
 * Exposes UTSVoipMgr's static operations to the JavaScript side. Each companion function passes
 * its arguments straight to the UTSVoipMgr member with the matching name and returns that member's
 * result unchanged. The two functions that take a UTSCallback wrap it in a Kotlin lambda, which
 * receives each UTSJSONObject response and passes it on to the callback. Apart from two companion
 * fields, the class keeps no state of its own.
 */
package uts.sdk.modules.wrsUtsVoip

import android.content.Context
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSVoipMgrByJs : UTSVoipMgr() {

    // 静态代码块
    companion object {
        /**
         * Read from UTSVoipMgr.handle once, when this companion object is first initialized. Later
         * changes to UTSVoipMgr.handle do not show up here, and assigning this field does not
         * change UTSVoipMgr.
         */
        var handle: UTSOnMessage? = UTSVoipMgr.handle // 定义监听回调句柄
        /**
         * This flag is the same one-time snapshot as handle. isEnableLogByJs does not read it and
         * instead asks UTSVoipMgr for the current value.
         */
        var isEnableLog: Boolean? = UTSVoipMgr.isEnableLog // 是否启用日志

        // 检查是否在后台运行
        fun isRunBackgroundByJs (): Boolean {
            return UTSVoipMgr.isRunBackground()
        }

        // 获取app进程状态
        fun getAppImportanceByJs (): Int? {
            return UTSVoipMgr.getAppImportance()
        }

        // 检查悬浮窗权限
        fun canDrawOverlaysByJs (): Boolean {
            return UTSVoipMgr.canDrawOverlays()
        }

        // 跳到悬浮窗设置
        fun goToOpenOverlaysSettingByJs () {
            UTSVoipMgr.goToOpenOverlaysSetting()
        }

        // 自动启动权限检查
        fun isAutoStartEnabledByJs (): Boolean {
            return UTSVoipMgr.isAutoStartEnabled()
        }

        // 后台弹窗 权限检查
        fun isAccessibilityServiceEnabledByJs (): Boolean {
            return UTSVoipMgr.isAccessibilityServiceEnabled()
        }

        // 前往无障碍 页面
        fun goToAccessibilitySettingsByJs () {
            UTSVoipMgr.goToAccessibilitySettings()
        }

        // 跳转当前 app 设置
        fun goToAppSettingsByJs () {
            UTSVoipMgr.goToAppSettings()
        }

        // 初始化电话状态监听
        fun initPhoneStateListenerByJs () {
            UTSVoipMgr.initPhoneStateListener()
        }

        // 处理业务
        fun setHandleBusinessByJs (info: UTSJSONObject) {
            UTSVoipMgr.setHandleBusiness(info = info)
        }

        // 取消处理业务
        fun cancelHandleBusinessByJs () {
            UTSVoipMgr.cancelHandleBusiness()
        }

        // 设置 日志 启用
        fun setEnableLogByJs (enable: Boolean) {
            UTSVoipMgr.setEnableLog(enable = enable)
        }

        // 是否 启用 日志
        fun isEnableLogByJs (): Boolean {
            return UTSVoipMgr.isEnableLog()
        }

        // 获取业务
        fun getHandBusinessByJs (context: Context?): UTSJSONObject {
            // A null context is passed through unchanged, so UTSVoipMgr decides how to handle it.
            return UTSVoipMgr.getHandBusiness(context = context)
        }

        // 设置回调
        fun onCallbackByJs (callback: UTSCallback) {
            // The JavaScript callback is wrapped in a lambda, so each response that UTSVoipMgr
            // delivers reaches it as the same UTSJSONObject.
            UTSVoipMgr.onCallback(callback = { resp: UTSJSONObject ->
                callback.invoke(resp)
            })
        }

        // 触发回调
        fun callbackByJs (resp: UTSJSONObject) {
            UTSVoipMgr.callback(resp = resp)
        }

        // 启动外呼
        fun startCallByJs (params: UTSJSONObject): UTSJSONObject {
            return UTSVoipMgr.startCall(params = params)
        }

        // 结束外呼
        fun endCallByJs (params: UTSJSONObject, callback: UTSCallback) {
            // The callback is wrapped the same way as in onCallbackByJs, so the response to ending
            // the call reaches JavaScript through this lambda.
            UTSVoipMgr.endCall(params = params, callback = { resp: UTSJSONObject ->
                callback.invoke(resp)
            })
        }
    }
}
