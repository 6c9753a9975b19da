/*
 * Wraps a byte array in an okio ByteString through the Kotlin extension toByteString.
 */
package uts.sdk.modules.wrsUtsVoip

import okio.ByteString
import okio.ByteString.Companion.toByteString

open class ByteUtils {
    companion object {
        // ByteArray 转 ByteString
        fun byteArrayToByteStr (byteArray: ByteArray): ByteString {
            return byteArray.toByteString()
        }
    }
}
