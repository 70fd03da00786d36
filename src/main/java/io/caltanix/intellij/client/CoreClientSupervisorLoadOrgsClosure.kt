/*
 * Wraps loadOrgs as a singleton function that needs no captured arguments.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorLoadOrgsClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.loadOrgs()
}
