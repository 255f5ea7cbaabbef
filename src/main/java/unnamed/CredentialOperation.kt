/*
 * Runs one of three operations chosen by variant: registering a public-key credential, fetching
 * one for sign-in, or logging a legacy select command. The two credential paths turn a JSON
 * request from the payload into a request object, then wrap the provider's callback API in
 * suspendCancellableCoroutine. The continuation is handed to ResumingCallback, which both the
 * provider and the early error paths report to. The returned response is narrowed to its
 * public-key JSON.
 */
package unnamed

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import java.util.concurrent.Executor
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
     * Variant 0 creates, 1 gets, and any other value selects; selectLegacy takes secondArg as the
     * device name and firstArg as the host.
     */
    suspend operator fun invoke(): Any? = when (variant.toInt()) {
        0 -> createCredential(firstArg as PlatformViewHost, secondArg as CodecPayload)
        1 -> getCredential(firstArg as PlatformViewHost, secondArg as CodecPayload)
        else -> selectLegacy(secondArg as String, firstArg as String)
    }

    private suspend fun createCredential(host: PlatformViewHost, option: CodecPayload): Any? {
        // The non-null assertion throws if no JSON can be built from the option, before any
        // provider is looked up.
        val requestJson = PlatformViewHost.requestJson(option)!!
        val manager = host.third as CredentialProvider
        val activity: Context = host.first as MainActivity
        val request = CreatePublicKeyCredentialRequest(requestJson)
        return suspendCancellableCoroutine<CreateCredentialResponse> { continuation ->
            val cancellationSignal = CancellationSignal()
            // Cancelling the coroutine cancels the signal passed to the provider, so the provider
            // can abort a pending request.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            val callback = ResumingCallback<CreateCredentialResponse, CreateCredentialException>(continuation)
            // This executor runs each callback directly on whatever thread the provider calls it
            // from.
            val executor = Executor(Runnable::run)
            // The provider is looked up from the manager's context, while the activity is used for
            // the device check and for the provider call itself.
            val providerService = ProviderLookup.bestAvailable(manager.context)
            if (providerService == null) {
                // With no provider, the error goes through the same callback and the provider is
                // never called.
                callback.onError(CreateProviderConfigException("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"))
                return@suspendCancellableCoroutine
            }
            // This check runs after the lookup, so on a watch with no provider the configuration
            // error is reported instead.
            if (activity.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                callback.onError(CreateCredentialUnsupportedException("createCredential is not supported on this device"))
                return@suspendCancellableCoroutine
            }
            providerService.onCreateCredential(activity, request, cancellationSignal, executor, callback)
        }.let { result ->
            if (result is CreatePublicKeyCredentialResponse) {
                // Only a public-key response yields its registration JSON; any other response type
                // goes to the error helper.
                result.registrationResponseJson
            } else {
                ThrowHelper.throwIllegalStateMessage("Unexpected credential response")
                null
            }
        }
    }

    private suspend fun getCredential(host: PlatformViewHost, option: CodecPayload): Any? {
        val requestJson = PlatformViewHost.requestJson(option)!!
        val activity = host.first as MainActivity
        // The request carries exactly one option, a public-key option built from the JSON.
        val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))
        return suspendCancellableCoroutine<GetCredentialResponse> { continuation ->
            val cancellationSignal = CancellationSignal()
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            val callback = ResumingCallback<GetCredentialResponse, GetCredentialException>(continuation)
            val executor = Executor(Runnable::run)
            // Unlike the create path, the lookup here uses the activity as its context.
            val credentialService = ProviderLookup.bestAvailable(activity)
            if (credentialService == null) {
                callback.onError(GetCredentialProviderConfigurationException("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"))
                return@suspendCancellableCoroutine
            }
            credentialService.onGetCredential(activity, request, cancellationSignal, executor, callback)
        }.let { response ->
            when (val credentialType = response.credential) {
                is PublicKeyCredential -> credentialType.authenticationResponseJson
                else -> {
                    ThrowHelper.throwIllegalStateMessage("Unexpected credential type")
                    null
                }
            }
        }
    }

    private fun selectLegacy(deviceName: String, host: String): Any? {
        // The host is passed first and the device name second.
        NexoroVpnHelper.logLegacyCommand(host, deviceName)
        // The selection outcome is fixed to false, so this always reports a failure.
        val success = false
        return if (success) {
            LogResult(null)
        } else {
            // The error carries both the device name and the host in its message.
            CommandError("VPN_SELECT_FAILED", "Failed to select $deviceName in $host", null)
        }
    }
}
