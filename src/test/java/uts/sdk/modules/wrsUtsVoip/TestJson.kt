/*
 * Test helpers: obj and arr build UTSJSONObject and UTSArray literals from pairs and items.
 * Received is a blocking queue that any callback thread can feed while the test thread waits for
 * each response in turn.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

fun obj(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val result = UTSJSONObject()
    pairs.forEach { result.set(it.first, it.second) }
    return result
}

fun <E> arr(vararg items: E): UTSArray<E> {
    val result = UTSArray<E>()
    result.addAll(items)
    return result
}

// Collects what a callback receives, from any thread.
class Received : (UTSJSONObject) -> Unit {
    private val queue = LinkedBlockingQueue<UTSJSONObject>()

    override fun invoke(resp: UTSJSONObject) {
        queue.add(resp)
    }

    /**
     * Waits up to ten seconds and fails the test with "nothing received" on timeout.
     */
    fun next(): UTSJSONObject = queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing received")

    /**
     * Discards responses until one with the given opt arrives; the skipped ones are consumed and
     * lost.
     */
    fun next(opt: String): UTSJSONObject {
        while (true) {
            val resp = next()
            if (resp.get("opt") == opt) return resp
        }
    }
}
