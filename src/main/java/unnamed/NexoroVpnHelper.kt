/*
 * Bridges app code to the running VPN service and carries several small helper roles chosen by a
 * byte `kind`. The static functions find the live service through `NexoroVpnService.ownerRegistry`
 * and return null, false or a failure outcome when none is registered. Persistent flags and
 * notification text come from the private preferences file "nexoro_vpn_state", and the code falls
 * back to built-in defaults. `startControlCatalogChecked` takes a route snapshot before the native
 * call and compares it again afterwards, so a start that overlaps a state change is cancelled and
 * reported as stale. The instance methods handle profile-installer logging, a list preference
 * summary and Base64 list serialization.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import androidx.preference.ListPreference
import androidx.preference.Preference
import st.nexoro.vpn.NexoroVpnService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * `kind` is fixed at construction and selects behaviour per call: 13 silences installer logging,
 * and 6 makes the list codec wrap checked exceptions and keep every element type.
 */
class NexoroVpnHelper(@JvmField val kind: Byte) : InstallDiagnostics, RequestHandler, Preference.SummaryProvider<Preference> {

    companion object {
        @JvmField
        var instance: NexoroVpnHelper? = null

        @JvmField
        var legacyInstance: NexoroVpnHelper? = null

        @JvmStatic
        fun getRunningService(): NexoroVpnService? {
            // A null registry entry means no service owns the registry, so every caller below
            // treats that as "not running".
            val entry = NexoroVpnService.ownerRegistry.value
            return entry?.service
        }

        @JvmStatic
        fun getActiveTunnelId(): Long? {
            val record = NexoroVpnService.statusSnapshot
            val source = getRunningService()?.currentSession
            // Only a source that belongs to the current state generation counts.
            if (source != null && source.generation == record.generation) {
                val state = record.status
                if (state is ConnectedState || state is WaitingState) {
                    return source.generation
                }
            }
            return null
        }

        @JvmStatic
        fun shouldAutoReconnect(context: Context): Boolean {
            // If this task throws, the function returns false without reading preferences, and
            // `hasPendingConfig` does the same.
            if (runCatching { PlatformTask(6).invoke() }.isFailure) {
                return false
            }
            val prefs = context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
            val userStopped = prefs.getBoolean("user_stopped", false)
            val hasPendingConfig = hasPendingConfig(context)
            // A missing "user_stopped" key counts as not stopped, so only a pending config blocks
            // reconnecting on a fresh install.
            return !userStopped && hasPendingConfig
        }

        @JvmStatic
        fun hasPendingConfig(context: Context): Boolean {
            if (runCatching { PlatformTask(6).invoke() }.isFailure) {
                return false
            }
            val staging = ConfigFiles.store(context)
            val currentConfig = staging.tunnelFile as File
            val validConfig = staging.pendingFile as File
            // A pending config needs a regular, non-empty tunnel file and no pending file. A
            // 0-byte tunnel file gives false, and so does an existing pending file even when the
            // tunnel file is valid.
            if (validConfig.exists() || !currentConfig.isFile || currentConfig.length() <= 0) {
                return false
            }
            return true
        }

        @JvmStatic
        fun buildNotificationState(context: Context): NotificationContent {
            val prefs = context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
            // This `when` is an expression with no else, so it must cover every state subtype; a
            // new state type will not compile until it gets a branch here.
            val defaultStatus = when (NexoroVpnService.currentStatus) {
                is ConnectingState -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_connecting", "Connecting..."),
                    state = SignalState.BUSY
                )
                is ConnectedState -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_connected", "Protection active"),
                    state = SignalState.ON
                )
                is StoppingState -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_stopping", "Disconnecting..."),
                    state = SignalState.BUSY
                )
                is WaitingState -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_waiting", "No network"),
                    state = SignalState.BUSY
                )
                is RendererError -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_error", "Needs attention"),
                    state = SignalState.ALERT
                )
                is DisconnectedState -> NotificationContent(
                    title = getNotificationTitle(context),
                    status = prefs.getStringOrDefault("notification_disconnected", "VPN off"),
                    state = SignalState.OFF
                )
            }
            return defaultStatus
        }

        /**
         * The live service's refreshed value comes first. The cached "always_on_vpn" preference is
         * read only when there is no service or the refresh gives null, and "unknown" is the final
         * fallback.
         */
        @JvmStatic
        fun getAlwaysOnState(context: Context): String =
            getRunningService()?.refreshAlwaysOnState()
                ?: context
                    .getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                    .getString("always_on_vpn", null)
                ?: "unknown"

        @JvmStatic
        fun isAlwaysOnEnabled(context: Context): Boolean {
            // Below Android 10 this always returns false, whatever value is stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            return getAlwaysOnState(context) == "on"
        }

        @JvmStatic
        fun getNotificationTitle(context: Context): String {
            val prefs = context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
            return prefs.getStringOrDefault("notification_title", "Nexoro VPN")
        }

        /**
         * Missing, empty and whitespace-only values all give the default; for example, a stored "
         * " yields "Nexoro VPN" as the title.
         */
        fun SharedPreferences.getStringOrDefault(
            key: String,
            defaultValue: String,
        ): String = getString(key, null)?.takeIf { it.isNotBlank() } ?: defaultValue

        @JvmStatic
        fun markUserStopped(context: Context) {
            // The ktx `edit` block applies asynchronously by default. The flag is queued before
            // the keep-alive is cancelled, so `shouldAutoReconnect` reads true-stopped afterwards.
            context.getSharedPreferences("nexoro_vpn_state", Context.MODE_PRIVATE)
                .edit {
                    putBoolean("user_stopped", true)
                }
            CompatHelper.cancelKeepAlive(context)
        }

        @JvmStatic
        fun requestStop(context: Context): Boolean =
            runCatching {
                // `startService` can throw, for example under background-start limits. Success
                // here only means the intent was handed over; it does not mean the service has
                // stopped.
                context.startService(Intent(context, NexoroVpnService::class.java).setAction("st.nexoro.vpn.STOP"))
            }.onFailure { error ->
                Log.e("NexoroVpn", "stop request refused", error)
            }.isSuccess

        @JvmStatic
        fun logLegacyCommand(source: String, action: String?) {
            // Only logs; the command is not forwarded anywhere.
            Log.w("NexoroVpn", "legacy selector command ignored: $source -> ${action ?: "null"}")
        }

        @JvmStatic
        fun applyStateIfCurrent(service: NexoroVpnService, owner: OwnerToken, next: VpnState) {
            val registry = NexoroVpnService.ownerRegistry
            // The callback is built outside the lock, but it is dispatched inside it. That keeps
            // the ownership check and the transition atomic against other code that locks the
            // registry.
            val callback = ReducerCallback(next, owner, service, 1.toByte())
            synchronized(registry) {
                val current = registry.value
                // Only the service that still owns the registry may apply the transition.
                if (current == null || current.service !== service || current.token != owner) return
                callback.dispatch()
            }
        }

        @JvmStatic
        fun startControlCatalogChecked(
            lifecycleGeneration: Int,
            authority: ByteArray,
            sealedCatalog: ByteArray,
            aad: ByteArray,
            installationSalt: ByteArray,
            backupKey: ByteArray,
            restrictedMode: Boolean,
            authorityGeneration: Long,
        ): StartReceipt? {
            // Secret buffers are wiped when nothing can take them.
            val service = getRunningService() ?: run {
                authority.fill(0)
                sealedCatalog.fill(0)
                aad.fill(0)
                installationSalt.fill(0)
                backupKey.fill(0)
                return null
            }
            // With no live route there is nothing to bind the catalog to, so the buffers are wiped
            // as in the no-service case.
            val snapshot = service.liveRoute() ?: run {
                authority.fill(0)
                sealedCatalog.fill(0)
                aad.fill(0)
                installationSalt.fill(0)
                backupKey.fill(0)
                return null
            }
            // On this path the buffers go to the native core and are not wiped here afterwards.
            val receipt = service.nativeCore().startControlCatalog(
                snapshot.generation,
                lifecycleGeneration,
                authority,
                sealedCatalog,
                aad,
                installationSalt,
                backupKey,
                restrictedMode,
                authorityGeneration,
            )
            // Equality with the earlier snapshot means no route change raced the call, and the
            // native receipt is returned whatever its result.
            if (service.liveRoute() == snapshot) return receipt
            // The state changed while starting: undo an accepted start and report it as stale.
            if (receipt.result == StatusCode.ACCEPTED) {
                service.nativeCore().cancelControlCatalog(receipt.requestId, receipt.lifecycleGeneration)
            }
            // A stale receipt keeps the request id and lifecycle generation but forces
            // STALE_AUTHORITY, even when the native result was already a rejection.
            return StartReceipt(
                receipt.requestId,
                receipt.lifecycleGeneration,
                StatusCode.STALE_AUTHORITY,
            )
        }
    }

    suspend fun applyPolicy(policy: ByteArray): OperationOutcome {
        // Without a running service the result is RUNTIME_FAILED with a null payload. Both
        // outcomes are logged before returning.
        val result = getRunningService()?.applyPolicy(policy) ?: OperationOutcome(ErrorCode.RUNTIME_FAILED, null)
        DebugLogger.logLine("apply policy", result)
        return result
    }

    suspend fun replaceRoutes(routes: ByteArray, dns: String, dns6: ByteArray?): OperationOutcome {
        // `dns6` may be null and is passed through unchanged; a missing service gives the same
        // failure outcome as `applyPolicy`.
        val result = getRunningService()?.applyRoute(routes, dns, dns6) ?: OperationOutcome(ErrorCode.RUNTIME_FAILED, null)
        DebugLogger.logLine("replace routes", result)
        return result
    }

    override fun handle(request: Any?, sink: RouteHook) {
        // The request is ignored, and the sink is completed at once with null.
        sink.invoke(null)
    }

    // Kind 13 ignores profile installer callbacks.
    override fun onCompressedProfile() {
        when (kind.toInt()) {
            13 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        val listPreference = preference as ListPreference
        // `isEmpty` also covers a null entry, so an unselected list shows the resource string. A
        // preference that is not a ListPreference throws ClassCastException.
        return if (TextUtils.isEmpty(listPreference.entry)) listPreference.context.getString(2131624010) else listPreference.entry
    }

    override fun onResult(code: Int, data: Any?) {
        when (kind.toInt()) {
            13 -> {}
            else -> {
                // Codes 9 and any unlisted code map to an empty message, which is still logged.
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6 to 8 are the failure codes and log at error level with `data` as the
                // throwable. A null `data` is allowed, but a non-Throwable value throws
                // ClassCastException.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    fun decodeList(encoded: String): List<*> {
        when (kind.toInt()) {
            6 -> try {
                // Flag 0 is Base64.DEFAULT. The list is returned as stored, with elements of any
                // type.
                val value = ObjectInputStream(ByteArrayInputStream(Base64.decode(encoded, 0))).readObject()
                return value as List<*>
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(e)
            }
            else -> {
                // In this branch IOException and ClassNotFoundException propagate unwrapped. A
                // stored list such as ["a", 1, "b"] comes back as ["a", "b"].
                val bytes = Base64.decode(encoded, 0)
                val value = ObjectInputStream(ByteArrayInputStream(bytes)).readObject()
                // Keeps only the string entries of the stored list.
                return (value as List<*>).filterIsInstance<String>()
            }
        }
    }

    /**
     * Both branches write the same bytes, and the output round-trips through `decodeList`. A
     * non-serializable element raises NotSerializableException, an IOException, which only kind 6
     * wraps.
     */
    fun encodeList(list: List<*>): String {
        when (kind.toInt()) {
            6 -> try {
                val stream = ByteArrayOutputStream()
                val objectStream = ObjectOutputStream(stream)
                objectStream.writeObject(list)
                objectStream.flush()
                return Base64.encodeToString(stream.toByteArray(), 0)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
            else -> {
                val stream = ByteArrayOutputStream()
                val objectStream = ObjectOutputStream(stream)
                objectStream.writeObject(list)
                objectStream.flush()
                return Base64.encodeToString(stream.toByteArray(), 0)
            }
        }
    }

    /**
     * Always rejects, whatever the text.
     */
    fun accepts(text: CharSequence): Boolean = false
}
