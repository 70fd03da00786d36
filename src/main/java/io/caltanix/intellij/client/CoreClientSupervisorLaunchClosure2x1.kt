package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.WorkflowState

internal class CoreClientSupervisorLaunchClosure2x1(
    private val receiver: CoreClientSupervisor,
) : (WorkflowState) -> Unit {
    override fun invoke(state: WorkflowState) = receiver.deliver(state)
}
