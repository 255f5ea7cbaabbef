package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import st.nexoro.vpn.MainActivity

/**
 * Runs one `nexoro/vpn` command's work (a suspend block giving a CommandResult) and answers the
 * command with it; a failure is answered by the completion handler MainActivity.runCommand sets.
 */
class VpnCommandTask(
    private val work: suspend () -> Any?,
    private val activity: MainActivity,
    private val command: VpnCommand,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.finishCommand(command, work() as CommandResult)
    }
}
