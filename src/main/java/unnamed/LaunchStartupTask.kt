package unnamed

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PrepareGetCredentialResponse
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import st.nexoro.vpn.MainActivity

/**
 * Mode 1 of ActivityStartupTask, run on the main thread: shows the credential selector for the
 * prepared lookup; when nothing was prepared for the option's type, asks with the option itself.
 */
class LaunchStartupTask(
    private val activity: MainActivity,
    private val option: CredentialOption,
    private val prepared: PrepareGetCredentialResponse,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> GetCredentialResponse {
    override suspend fun invoke(scope: CoroutineScope): GetCredentialResponse {
        val manager = CredentialManager.create(activity)
        val handle = prepared.pendingGetCredentialHandle
        return if (handle != null && prepared.hasCredentialResults(option.type)) {
            manager.getCredential(activity, handle)
        } else {
            manager.getCredential(activity, GetCredentialRequest(listOf(option)))
        }
    }
}
