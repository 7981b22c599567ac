// Stand-in for the uni-app x runtime (io.dcloud.uts): the JavaScript globals and the Number and String
// operations that the compiled UTS plug-ins call, with JavaScript semantics. Called members only.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import kotlin.math.abs

/** The JavaScript value of a double: integral values come back as Int (or Long), so they print as 1, not 1.0. */
internal fun jsNumber(value: Double): Number = when {
    value % 1.0 != 0.0 || value.isInfinite() || value.isNaN() -> value
    value >= Int.MIN_VALUE && value <= Int.MAX_VALUE -> value.toInt()
    abs(value) < 9.007199254740992E15 -> value.toLong()
    else -> value
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())
operator fun Number.inc(): Number = this + 1
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Number.prototype.toString(radix); any other value prints as itself. */
fun Any.toString(radix: Number): String {
    if (this !is Number) return toString()
    val value = jsNumber(toDouble())
    if (value is Double) return if (value.isNaN()) "NaN" else if (value.isInfinite()) (if (value > 0) "Infinity" else "-Infinity") else value.toString()
    return java.lang.Long.toString(value.toLong(), radix.toInt())
}

fun parseFloat(text: String): Number {
    val match = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)").find(text.trimStart()) ?: return Double.NaN
    val sign = if (match.value.startsWith("-")) -1.0 else 1.0
    return jsNumber(if (match.value.endsWith("Infinity")) sign * Double.POSITIVE_INFINITY else match.value.toDouble())
}

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

fun String.split(separator: String): UTSArray<String> = utsArrayOf(*split(separator, ignoreCase = false, limit = 0).toTypedArray())
fun String.toLowerCase(): String = lowercase()

/** A JavaScript RegExp; flag "g" makes replace change every match. */
class UTSRegExp(pattern: String, val flags: String = "") {
    val regex = Regex(pattern)
}

fun String.replace(pattern: UTSRegExp, replacement: String): String {
    val literal = Regex.escapeReplacement(replacement)
    return if (pattern.flags.contains("g")) pattern.regex.replace(this, literal) else pattern.regex.replaceFirst(this, literal)
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun warn(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object JSON {
    fun stringify(value: Any?): String? = when (value) {
        null -> "null"
        is String -> quote(value)
        is Number, is Boolean -> value.toString(10)
        is UTSJSONObject -> value.fields.entries.joinToString(",", "{", "}") { quote(it.key) + ":" + stringify(it.value) }
        is kotlin.collections.Map<*, *> -> value.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + stringify(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) ?: "null" }
        is Function<*> -> null
        is UTSObject -> fieldsOf(value).entries.joinToString(",", "{", "}") { quote(it.key) + ":" + stringify(it.value) }
        else -> quote(value.toString())
    }

    /** The object's own fields, base class first (an overriding class's value wins), leaving out functions, as JavaScript does. */
    private fun fieldsOf(value: Any): kotlin.collections.Map<String, Any?> =
        generateSequence<Class<*>>(value.javaClass) { it.superclass }.toList().reversed().flatMap { type ->
            type.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .map { field -> field.isAccessible = true; field.name to field.get(value) }
        }.toMap().filterValues { it !is Function<*> }

    private fun quote(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
}

private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 1
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs the callback once on the main looper after delay milliseconds; answers the timer id. */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = nextTimerId++
    val runnable = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = runnable
    mainHandler.postDelayed(runnable, delay.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.let(mainHandler::removeCallbacks)
}
