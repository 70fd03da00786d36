/*
 * Wraps the client's cancel call as a reusable singleton function value.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorCancelClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.cancel()
}
