/*
 * Wraps the client's applyOrgPreparation call as a stateless function value that can be handed a
 * WorkflowRpcClient later.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorApplyOrgPreparationClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.applyOrgPreparation()
}
