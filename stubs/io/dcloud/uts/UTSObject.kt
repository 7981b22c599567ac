// Stand-in for the uni-app x runtime (io.dcloud.uts), which no package registry serves: the base types that the
// compiled UTS plug-ins use, with JavaScript semantics where their callers rely on them. Called members only.
package io.dcloud.uts

/** Marks a property that the UTS compiler declared non-null. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the typed objects the UTS compiler emits; prints as JSON, as console.log shows objects. */
open class UTSObject {
    override fun toString(): String = JSON.stringify(this) ?: ""
}

/** A JavaScript function handed over from the page: called with the arguments the page expects. */
fun interface UTSCallback {
    fun invoke(vararg args: Any?): Any?
}

/** A plain JavaScript object: named fields in insertion order. */
open class UTSJSONObject() {
    internal val fields = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<*, *>) : this() {
        map.forEach { (key, value) -> fields[key.toString()] = value }
    }

    operator fun get(key: String): Any? = fields[key]
    operator fun set(key: String, value: Any?) {
        fields[key] = value
    }
    fun getString(key: String): String? = fields[key] as? String
    fun getNumber(key: String): Number? = fields[key] as? Number
    fun getBoolean(key: String): Boolean? = fields[key] as? Boolean

    override fun toString(): String = JSON.stringify(this) ?: ""
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    pairs.forEach { (key, value) -> obj[key] = value }
    return obj
}

/** A JavaScript array; indexes and length are Numbers. */
open class UTSArray<E>() : ArrayList<E>() {
    val length: Number get() = size
    operator fun get(index: Number): E = get(index.toInt())
    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
    fun join(separator: String = ","): String = joinToString(separator) { it?.toString() ?: "" }
    override fun toString(): String = JSON.stringify(this) ?: ""
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items)
    return array
}

fun <E> _uA(vararg items: E): UTSArray<E> = utsArrayOf(*items)

/** A JavaScript Map built from [key, value] pairs; Number keys match by value (1 and 1.0 are one key). */
class Map<K, V>(entries: List<List<*>>? = null) {
    private val entries = LinkedHashMap<Any?, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { this.entries[keyOf(it[0])] = it[1] as V }
    }

    private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key
    operator fun get(key: K): V? = entries[keyOf(key)]
}
