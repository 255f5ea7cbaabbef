/*
 * Serves the async shared_preferences API twice, once for each channel suffix, and each closure
 * captures onStore to pick its backend: the process-wide DataStore or the SharedPreferences file
 * that preferencesFor picks from the options. Every channel shares one WorkQueue. Writes and reads
 * on DataStore, and string writes on both backends, block the calling thread with runBlocking.
 * Bulk reads keep only values Dart can hold, and getAll decodes prefixed strings. The context
 * field, set on attach, must be assigned before any handler runs, because both preferencesFor and
 * dataStore need it. setDouble picks its backend from options.useDataStore, not from the channel.
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.preference.PreferenceManager
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar.Companion.DOUBLE_PREFIX
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar.Companion.JSON_LIST_PREFIX
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar.Companion.LIST_PREFIX
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import unnamed.BackgroundDispatcher
import unnamed.DelegatedPairTask
import unnamed.EnginePlugin
import unnamed.ListMessageCodec
import unnamed.NexoroVpnHelper
import unnamed.PigeonChannels
import unnamed.PluginBinding
import unnamed.PreferencesFactory
import unnamed.PutStringCoroutine
import unnamed.ValueStep
import unnamed.WorkQueue

/**
 * shared_preferences' async API, once per backend: message channel suffix "data_store" keeps
 * values in the DataStore file "FlutterSharedPreferences", suffix "shared_preferences" in the
 * SharedPreferences file the options name (the default file when none). Doubles and platform
 * encoded string lists are prefixed strings, as in the legacy API.
 */
class SharedPreferencesAsyncApiRegistrar : EnginePlugin, PreferencesFactory, BackgroundDispatcher {
    /**
     * lateinit: any call to preferencesFor or dataStore made before onAttachedToEngine throws.
     */
    private lateinit var context: Context

    @JvmField
    val listCodec = NexoroVpnHelper(0)

    override fun onAttachedToEngine(binding: PluginBinding) {
        context = binding.applicationContext
        val queue = WorkQueue()
        // Both suffixes register the same method names on the same queue; onStore is fixed per
        // loop pass, so each closure stays bound to its own backend.
        for (suffix in listOf("data_store", "shared_preferences")) {
            val onStore = suffix == "data_store"
            fun api(method: String, body: (List<Any?>) -> Any?) = PigeonChannels.register(
                binding.binaryMessenger,
                "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesAsyncApi.$method.$suffix",
                ListMessageCodec.instance, queue, body,
            )
            // The options are always the last argument whatever the call's arity: setBool receives
            // [key, value, options], and clear receives [allowList, options].
            fun options(args: List<Any?>) = args.last() as SharedPreferencesPigeonOptions
            api("setBool") { write(onStore, options(it), it[0] as String, it[1] as Boolean) }
            api("setString") { setString(onStore, options(it), it[0] as String, it[1] as String) }
            api("setInt") { write(onStore, options(it), it[0] as String, (it[1] as Number).toLong()) }
            // Unlike the other setters, this one ignores onStore and lets setDouble choose its
            // backend from options.useDataStore.
            api("setDouble") { runBlocking { setDouble(it[0] as String, it[1] as Double, options(it)) } }
            // Stored as a plain string, the same way as setString; getStringList later sorts it by
            // its prefix.
            api("setEncodedStringList") { setString(onStore, options(it), it[0] as String, it[1] as String) }
            api("setDeprecatedStringList") {
                setString(onStore, options(it), it[0] as String, LIST_PREFIX + listCodec.encodeList(it[1] as List<*>))
            }
            // Mode 2 reads through a string key, and `as? String` turns a value of any other type
            // into null.
            api("getString") { read(onStore, options(it), it[0] as String, 2) as? String }
            api("getBool") { read(onStore, options(it), it[0] as String, 0) as? Boolean }
            api("getInt") { read(onStore, options(it), it[0] as String, 1) as? Long }
            // A string without DOUBLE_PREFIX gives null instead of an error: "abc" gives null, and
            // DOUBLE_PREFIX + "2.5" gives 2.5.
            api("getDouble") { (read(onStore, options(it), it[0] as String, 2) as? String)?.takeIf { v -> v.startsWith(DOUBLE_PREFIX) }?.substring(DOUBLE_PREFIX.length)?.toDouble() }
            api("getPlatformEncodedStringList") {
                val value = read(onStore, options(it), it[0] as String, 2) as? String
                // The JSON check is needed because JSON_LIST_PREFIX also starts with LIST_PREFIX;
                // a JSON list must not be passed to decodeList.
                if (value != null && value.startsWith(LIST_PREFIX) && !value.startsWith(JSON_LIST_PREFIX)) {
                    listCodec.decodeList(value.substring(LIST_PREFIX.length))
                } else {
                    null
                }
            }
            api("getStringList") {
                // Mode 3 also reads through a string key (the else branch), but ValueStep receives
                // 3, not 2.
                when (val value = read(onStore, options(it), it[0] as String, 3)) {
                    null -> null
                    is String -> when {
                        // Only the JSON form returns its value, with the prefix kept. The platform
                        // form reports only its type; getPlatformEncodedStringList returns its
                        // items.
                        value.startsWith(JSON_LIST_PREFIX) -> StringListResult(value, StringListLookupResultType.JSON_ENCODED)
                        value.startsWith(LIST_PREFIX) -> StringListResult(null, StringListLookupResultType.PLATFORM_ENCODED)
                        else -> StringListResult(null, StringListLookupResultType.UNEXPECTED_STRING)
                    }
                    else -> StringListResult(null, StringListLookupResultType.UNEXPECTED_STRING)
                }
            }
            api("clear") { clear(onStore, options(it), it[0] as List<*>?) }
            // Only getAll decodes values; getKeys applies the same filter and returns just the
            // names.
            api("getAll") { all(onStore, options(it), it[0] as List<*>?).mapValues { (_, v) -> decode(v) } }
            api("getKeys") { all(onStore, options(it), it[0] as List<*>?).keys.toList() }
        }
    }

    /**
     * A null fileName selects the app's default SharedPreferences; any other name opens that
     * private file.
     */
    override fun preferencesFor(options: SharedPreferencesPigeonOptions): SharedPreferences {
        val fileName = options.fileName
        return if (fileName == null) {
            PreferenceManager.getDefaultSharedPreferences(context)
        } else {
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        }
    }

    override suspend fun update(key: String, value: String) {
        // Suspends until DataStore has finished the edit; the value always goes under a string
        // key.
        dataStore(context).edit { it[stringPreferencesKey(key)] = value }
    }

    /** The backend is the one the options name (Dart sends useDataStore matching the channel). */
    suspend fun setDouble(key: String, value: Double, options: SharedPreferencesPigeonOptions) {
        // When useDataStore is false, the value goes to the SharedPreferences file and apply
        // writes it in the background.
        if (options.useDataStore) {
            update(key, DOUBLE_PREFIX + value)
        } else {
            preferencesFor(options).edit().putString(key, DOUBLE_PREFIX + value).apply()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setString(onStore: Boolean, options: SharedPreferencesPigeonOptions, key: String, value: String) {
        // Blocks the channel thread until the chosen coroutine task returns.
        runBlocking {
            if (onStore) {
                DelegatedPairTask(this@SharedPreferencesAsyncApiRegistrar, key, value, 0)()
            } else {
                (PutStringCoroutine(this@SharedPreferencesAsyncApiRegistrar, options, key, value, null, 0)
                    as suspend CoroutineScope.() -> Unit)(this)
            }
        }
    }

    /**
     * The value must be a Boolean or a Long; any other type fails the Long cast with
     * ClassCastException. The SharedPreferences path uses apply and returns before the write is
     * done, while the DataStore path waits for the edit.
     */
    private fun write(onStore: Boolean, options: SharedPreferencesPigeonOptions, key: String, value: Any) {
        if (!onStore) {
            val editor = preferencesFor(options).edit()
            if (value is Boolean) editor.putBoolean(key, value) else editor.putLong(key, value as Long)
            editor.apply()
            return
        }
        runBlocking {
            dataStore(context).edit {
                if (value is Boolean) it[booleanPreferencesKey(key)] = value else it[longPreferencesKey(key)] = value as Long
            }
        }
    }

    /** One value; on DataStore read through a ValueStep of the key's type (0 Boolean, 1 Long, 2 String, 3 any). */
    private fun read(onStore: Boolean, options: SharedPreferencesPigeonOptions, key: String, mode: Byte): Any? {
        // The SharedPreferences path ignores mode and returns whatever type is stored under the
        // key.
        if (!onStore) return preferencesFor(options).all[key]
        // Mode picks the key type: 0 boolean, 1 long, and both 2 and 3 a string key.
        val typedKey = when (mode.toInt()) {
            0 -> booleanPreferencesKey(key)
            1 -> longPreferencesKey(key)
            else -> stringPreferencesKey(key)
        }
        // The result is the first value the inner flow emits; if the flow ends without emitting,
        // the result is null.
        return runBlocking { flow<Any?> { dataStore(context).data.collect(ValueStep(this, typedKey, mode)) }.firstOrNull() }
    }

    /** Values Dart can hold (booleans, longs, strings, doubles), limited to allowList when given. */
    private fun all(onStore: Boolean, options: SharedPreferencesPigeonOptions, allowList: List<*>?): Map<String, Any?> {
        // DataStore keys become their names, so both backends give a Map keyed by String.
        val values: Map<String, Any?> = if (onStore) {
            runBlocking { dataStore(context).data.first() }.asMap().mapKeys { it.key.name }
        } else {
            preferencesFor(options).all
        }
        // Values of any other type, such as a string set in a SharedPreferences file, are dropped
        // from the result; a null allowList keeps every key.
        return values.filter { (key, value) ->
            (allowList == null || allowList.contains(key)) &&
                (value is Boolean || value is Long || value is String || value is Double)
        }
    }

    private fun clear(onStore: Boolean, options: SharedPreferencesPigeonOptions, allowList: List<*>?) {
        // Only keys that all() returns are removed, so values of other types survive even when
        // allowList is null.
        val keys = all(onStore, options, allowList).keys
        if (!onStore) {
            val editor = preferencesFor(options).edit()
            keys.forEach { editor.remove(it) }
            editor.apply()
            return
        }
        runBlocking {
            // DataStore keys are matched by name, so a key is removed whatever its stored type.
            dataStore(context).edit { prefs ->
                prefs.asMap().keys.filter { it.name in keys }.forEach { prefs.remove(it) }
            }
        }
    }

    private fun decode(value: Any?): Any? {
        // Unlike the legacy transform, BigInteger-prefixed strings are returned unchanged.
        if (value !is String) return value
        return when {
            // JSON is tested before the list prefix because JSON_LIST_PREFIX starts with
            // LIST_PREFIX.
            value.startsWith(JSON_LIST_PREFIX) -> value
            value.startsWith(LIST_PREFIX) -> listCodec.decodeList(value.substring(LIST_PREFIX.length))
            value.startsWith(DOUBLE_PREFIX) -> value.substring(DOUBLE_PREFIX.length).toDouble()
            else -> value
        }
    }

    companion object {
        /**
         * Created on the first dataStore call and reused after that; the file path comes from the
         * context passed on that first call.
         */
        private var store: DataStore<Preferences>? = null

        /** One DataStore per process for the file, as DataStore requires. */
        @Synchronized
        fun dataStore(context: Context): DataStore<Preferences> = store ?: PreferenceDataStoreFactory.create(
            produceFile = { File(context.filesDir, "datastore/FlutterSharedPreferences.preferences_pb") },
        ).also { store = it }
    }
}
