// Stand-in for the uni-app runtime's API (io.dcloud.uts): JS numbers and their conversion to
// text. Only the members this plug-in calls.
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

// As JS prints it: a whole number without a fraction, anything else its own toString.
@JvmName("toStringNumberNullable")
fun toString_number_nullable(value: Any?, radix: Number? = 10): String {
    if (value is Number && value.toDouble() % 1.0 == 0.0) {
        return java.lang.Long.toString(value.toLong(), radix?.toInt() ?: 10)
    }
    return value.toString()
}

fun Any?.toString_number_nullable(radix: Number? = 10): String = toString_number_nullable(this, radix)

fun Any.toString(radix: Number): String = toString_number_nullable(this, radix)
