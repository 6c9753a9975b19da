/*
 * Wraps a MultipartBody so that writing it also reports upload progress. Content type and length
 * come straight from the wrapped body. writeTo pushes the bytes through a counting sink that
 * reports the fraction written so far.
 */
package uts.sdk.modules.wrsUtsVoip

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

// 带上传进度的 MultipartBody
open class ProgressMultipartBody(private val body: MultipartBody) : RequestBody() {
    private var progressCallback: ((progress: Double) -> Unit)? = null // 进度回调

    open fun setProgressCallback (callback: (progress: Double) -> Unit) {
        progressCallback = callback
    }

    override fun contentType (): MediaType? {
        return body.contentType()
    }

    override fun contentLength (): Long {
        return body.contentLength()
    }

    override fun writeTo (sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write (source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // The fraction is cumulative bytes over the total; a 2000-byte body written as two
                // 1000-byte chunks reports 0.5, then 1.0.
                progressCallback?.invoke(written * 1.0 / total)
            }
        }.buffer()
        body.writeTo(countingSink)
        // The buffered wrapper holds back an incomplete segment, so flush drives the last write
        // and therefore the final progress report.
        countingSink.flush()
    }
}
