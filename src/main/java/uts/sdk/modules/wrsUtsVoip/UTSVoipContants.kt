/*
 * Holds the event names, payload keys and numeric codes that the VoIP module's callbacks,
 * WebSocket handling and business mapping read by name, all as mutable fields of one companion
 * object.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSJSONObject

// 定义类型
public typealias UTSOnMessage = (resp: UTSJSONObject) -> Unit

/**
 * The fields are var, so any caller can reassign one at runtime, and every later reader sees the
 * new value.
 */
open class UTSVoipContants {
    companion object {
        // 事件选项结果
        var opt_onConnectSuc: String = "onConnectSuc"   // 连接成功
        var opt_onClosed: String = "onClosed"           // 连接关闭
        var opt_onConnectFail: String = "onConnectFail" // 连接错误
        var opt_onMessage: String = "onMessage"         // 消息回调

        // websocket 主动关闭错误码
        var websocket_error_code_manual_close = 1001 // websocket 主动关闭错误码

        // 接收到数据的类型
        var websocket_receive_data_type_text = "text"
        var websocket_receive_data_type_bytes = "bytes"

        // 接收到数据对象的key
        var websocket_receive_data_key = "data"
        var websocket_receive_data_type_key = "dataType"
        
        // 业务方映射码 key
        var handBusiness_code_listener_tel = 0      // 监听来电
        var handBusiness_code_websocket = 1   // websocket
    }
}
