/*
 * Binds a path and forwards it to importSession on the given client.
 */
package io.caltanix.intellij.client

internal class CoreClientSupervisorImportSessionClosure(private val path: String) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.importSession(path)
}
