/*
 * Registers the legacy shared_preferences message channels on one SharedPreferences file, and
 * every channel runs its handler through the same WorkQueue. Each handler takes positional
 * arguments from the decoded list. Most writes commit synchronously. setString and
 * setEncodedStringList run a StringStorageTask on the IO dispatcher, and getAll reads on the IO
 * dispatcher; all three block the calling thread with runBlocking until they finish. Reads turn
 * prefixed strings back into lists, BigIntegers and doubles, and rewrite old string sets into the
 * prefixed list form as they go. onAttachedToEngine must run first, because it assigns the prefs
 * field that every handler and getPreferences read.
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import unnamed.EnginePlugin
import unnamed.ListMessageCodec
import unnamed.NexoroVpnHelper
import unnamed.PigeonChannels
import unnamed.PluginBinding
import unnamed.PrefsHolder
import unnamed.StringStorageTask
import unnamed.WorkQueue

/**
 * shared_preferences' legacy API on the "FlutterSharedPreferences" file. Values Dart cannot store
 * natively are strings with a type prefix: string lists (platform-encoded, or JSON with the list
 * prefix plus "!"), BigIntegers in radix 36, doubles.
 */
class SharedPreferencesApiRegistrar : EnginePlugin, PrefsHolder {
    /**
     * Assigned only in onAttachedToEngine; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val listEncoder = NexoroVpnHelper(6)

    override fun getPreferences(): SharedPreferences = prefs

    override fun onAttachedToEngine(binding: PluginBinding) {
        prefs = binding.applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val messenger = binding.binaryMessenger
        val queue = WorkQueue()
        // Each method's channel name differs only in its last segment, and all of them share the
        // list codec and this one queue.
        fun api(method: String, body: (List<Any?>) -> Any?) = PigeonChannels.register(
            messenger, "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.$method",
            ListMessageCodec.instance, queue, body,
        )
        api("remove") { prefs.edit().remove(it[0] as String).commit() }
        api("setBool") { prefs.edit().putBoolean(it[0] as String, it[1] as Boolean).commit() }
        api("setString") { runBlocking { setString(it[0] as String, it[1] as String) } }
        // Any Number is widened to a long, so a value that decodes as an Integer is stored the
        // same way as a Long.
        api("setInt") { prefs.edit().putLong(it[0] as String, (it[1] as Number).toLong()).commit() }
        // Doubles are kept as prefixed strings; 1.5 is stored as DOUBLE_PREFIX followed by "1.5",
        // and transform parses that back to 1.5.
        api("setDouble") { prefs.edit().putString(it[0] as String, DOUBLE_PREFIX + (it[1] as Double)).commit() }
        api("setEncodedStringList") { runBlocking { setEncodedStringList(it[0] as String, it[1] as String) } }
        api("setDeprecatedStringList") {
            // The encoder's output follows LIST_PREFIX with no "!", so transform decodes it into a
            // list instead of returning it as JSON.
            prefs.edit().putString(it[0] as String, LIST_PREFIX + listEncoder.encodeList(it[1] as List<*>)).commit()
        }
        api("clear") { clear(it[0] as String, it[1] as List<*>?) }
        api("getAll") { runBlocking { getAll(it[0] as String, it[1] as List<*>?) } }
    }

    /** Refuses a value that starts with one of the type prefixes, as it would read back as that type. */
    @Suppress("UNCHECKED_CAST")
    suspend fun setString(key: String, value: String): Boolean =
        withContext(Dispatchers.IO, StringStorageTask(value, this, key, null) as suspend CoroutineScope.() -> Boolean)

    @Suppress("UNCHECKED_CAST")
    private suspend fun setEncodedStringList(key: String, value: String): Boolean =
        withContext(Dispatchers.IO, StringStorageTask(this, key, value, null) as suspend CoroutineScope.() -> Boolean)

    /**
     * Gathers all removals from one snapshot of the keys into a single editor and commits once,
     * returning commit's result. A null allowList removes every key with the prefix, and an empty
     * allowList removes nothing.
     */
    private fun clear(prefix: String, allowList: List<*>?): Boolean {
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key.startsWith(prefix) && (allowList == null || allowList.contains(key))) editor.remove(key)
        }
        return editor.commit()
    }

    /** The values under keys with the prefix (and in allowList when given), prefixed strings decoded. */
    suspend fun getAll(prefix: String, allowList: List<*>?): Map<String, Any?> = withContext(Dispatchers.IO) {
        val result = HashMap<String, Any?>()
        for ((key, value) in prefs.all) {
            if (key.startsWith(prefix) && (allowList == null || allowList.contains(key))) {
                result[key] = transform(key, value)
            }
        }
        result
    }

    private fun transform(key: String, value: Any?): Any? {
        if (value is String) {
            return when {
                // The JSON check must come first because JSON_LIST_PREFIX begins with LIST_PREFIX;
                // in the other order a JSON list would be handed to decodeList.
                value.startsWith(JSON_LIST_PREFIX) -> value
                value.startsWith(LIST_PREFIX) -> listEncoder.decodeList(value.substring(LIST_PREFIX.length))
                // The digits after the prefix are in radix 36 (Character.MAX_RADIX); "z" reads as
                // 35 and "10" as 36.
                value.startsWith(BIG_INTEGER_PREFIX) -> BigInteger(value.substring(BIG_INTEGER_PREFIX.length), Character.MAX_RADIX)
                value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
                else -> value
            }
        }
        if (value is Set<*>) {
            // A string set from older versions is rewritten as a platform-encoded list.
            val list = ArrayList(value)
            // apply writes the rewrite in the background, so the list is returned without waiting
            // for the file to change.
            prefs.edit().remove(key).putString(key, LIST_PREFIX + listEncoder.encodeList(list)).apply()
            return list
        }
        return value
    }

    companion object {
        /**
         * Both registrars use these constants, and the start of a stored string decides how it is
         * read back.
         */
        const val LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
        const val JSON_LIST_PREFIX = LIST_PREFIX + "!"
        const val BIG_INTEGER_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy"
        const val DOUBLE_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu"
    }
}
