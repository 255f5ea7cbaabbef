package unnamed

import android.content.Context
import android.os.CancellationSignal
import kotlinx.coroutines.suspendCancellableCoroutine
import st.nexoro.vpn.MainActivity

/**
 * Runs one of three operations, chosen by [variant]: creating a credential,
 * getting a credential, or selecting an entry through [NexoroVpnHelper].
 */
class CredentialOperation(
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val variant: Byte,
) {
    /**
     * Variant 0 creates a credential, 1 gets one, and any other value selects. The argument casts
     * throw ClassCastException when the arguments do not match the variant.
     */
    suspend operator fun invoke(): Any? = when (variant.toInt()) {
        0 -> createCredential(firstArg as PlatformViewHost, secondArg as CredentialArgs)
        1 -> getCredential(firstArg as PlatformViewHost, secondArg as CredentialArgs)
        else -> selectLegacy(secondArg as String, firstArg as String)
    }

    private suspend fun createCredential(host: PlatformViewHost, option: CredentialArgs): Any? {
        val requestJson = PlatformViewHost.validateRequestJson(option)
        val manager = host.bridge as nt
        val activity: Context = host.state as MainActivity
        val request = nd(requestJson)
        return suspendCancellableCoroutine<bd> { continuation ->
            val cancellationSignal = CancellationSignal()
            // Cancelling the coroutine cancels the signal handed to the provider, so the provider
            // call can be abandoned too.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            val callback = jb0(continuation, 5)
            val executor = rd()
            val providerService = jt0.c(jt0(manager.a, 3), request)
            // With no provider, the error goes through the callback and the provider is never
            // called.
            if (providerService == null) {
                callback.c(xc("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"))
                return@suspendCancellableCoroutine
            }
            // Watch devices get an error through the callback before any provider is called.
            if (activity.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                callback.c(cd("createCredential is not supported on this device"))
                return@suspendCancellableCoroutine
            }
            providerService.onCreateCredential(activity, request, cancellationSignal, executor, callback)
        }.let { result ->
            if (result is od) {
                result.a
            } else {
                CoroutineState.throwIllegalStateMessage("Unexpected credential response")
                null
            }
        }
    }

    private suspend fun getCredential(host: PlatformViewHost, option: CredentialArgs): Any? {
        val requestJson = PlatformViewHost.validateRequestJson(option)
        val activity = host.state as MainActivity
        val request = us(pg.A(ys(requestJson)))
        return suspendCancellableCoroutine<vs> { continuation ->
            val cancellationSignal = CancellationSignal()
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            val callback = un(continuation, 5)
            val executor = rd()
            val credentialService = jt0.c(jt0(activity, 3), request)
            if (credentialService == null) {
                callback.c(ts("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"))
                return@suspendCancellableCoroutine
            }
            credentialService.onGetCredential(activity, request, cancellationSignal, executor, callback)
        }.let { response ->
            when (val credentialType = response.a) {
                is u80 -> credentialType.h
                else -> {
                    CoroutineState.throwIllegalStateMessage("Unexpected credential type")
                    null
                }
            }
        }
    }

    /**
     * invoke passes secondArg as deviceName and firstArg as host, the reverse of the constructor
     * order.
     */
    private fun selectLegacy(deviceName: String, host: String): Any? {
        NexoroVpnHelper.logLegacyCommand(host, deviceName)
        // The selection outcome is fixed to false, so this always reports a failure.
        val success = false
        return if (success) {
            LogResult(null)
        } else {
            SelectFailureResult("VPN_SELECT_FAILED", "Failed to select $deviceName in $host", null)
        }
    }
}
