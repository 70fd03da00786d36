/*
 * Turns the supervisor's deliver into a function value, passing each workflow state on unchanged.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.WorkflowState

internal class CoreClientSupervisorDeliverStateClosure(
    private val receiver: CoreClientSupervisor,
) : (WorkflowState) -> Unit {
    override fun invoke(state: WorkflowState) = receiver.deliver(state)
}
