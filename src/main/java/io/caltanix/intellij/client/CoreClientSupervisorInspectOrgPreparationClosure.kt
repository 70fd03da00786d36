/*
 * Wraps inspectOrgPreparation as a singleton function with no captured state.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorInspectOrgPreparationClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.inspectOrgPreparation()
}
