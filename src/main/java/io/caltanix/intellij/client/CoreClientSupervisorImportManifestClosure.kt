/*
 * Binds a path and forwards it to importManifest on the given client.
 */
package io.caltanix.intellij.client

internal class CoreClientSupervisorImportManifestClosure(private val path: String) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.importManifest(path)
}
