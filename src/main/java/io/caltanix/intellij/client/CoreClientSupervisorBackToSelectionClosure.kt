/*
 * Wraps backToSelection as a singleton function with no captured state.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorBackToSelectionClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.backToSelection()
}
