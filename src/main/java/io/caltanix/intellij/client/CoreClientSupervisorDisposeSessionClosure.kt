/*
 * Forcibly terminates the given process handle and discards the boolean result of destroyForcibly.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorDisposeSessionClosure : (ProcessHandle) -> Unit {
    override fun invoke(it: ProcessHandle) {
        it.destroyForcibly()
    }
}
