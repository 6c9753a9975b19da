// Stand-in for the uni-app runtime's API (io.dcloud.uts): the JSON object, array and map that the
// host hands to a UTS plug-in, and JSON on org.json. Only the members this plug-in calls.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    open fun get(key: String): Any? = values[key]

    open fun set(key: String, value: Any?) {
        values[key] = value
    }

    open fun toMap(): Map<String, Any?> = Map(values)
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        @JvmName("lengthValue") get() = size

    fun getLength(): Number = size
}

// A JS Map: forEach hands (value, key).
open class Map<K, V>(private val entries: kotlin.collections.Map<K, V>) {
    fun forEach(callback: (value: V, key: K) -> Unit) {
        entries.forEach { (key, value) -> callback(value, key) }
    }
}

object JSON {
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    fun stringify(value: Any?): String = toJson(value).toString()

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj.set(it, fromJson(value.get(it))) } }
        is JSONArray -> UTSArray<Any?>().also { array -> (0 until value.length()).forEach { array.add(fromJson(value.get(it))) } }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> JSONObject().also { obj -> value.toMap().forEach { item, key -> obj.put(key, toJson(item)) } }
        is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(toJson(it)) } }
        else -> value
    }
}
