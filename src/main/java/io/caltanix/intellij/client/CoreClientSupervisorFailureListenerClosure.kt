/*
 * On a transport failure message, marks the shared liveness flag false and then publishes an error
 * workflow state through the owner.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.WorkflowState

import java.util.concurrent.atomic.AtomicBoolean

/** Reports transport termination through the workflow state. */
internal class CoreClientSupervisorFailureListenerClosure(
    private val alive: AtomicBoolean,
    private val owner: CoreClientSupervisor,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // Cleared first, so the flag already reads false when the error state is delivered.
        alive.set(false)
        owner.deliver(
            WorkflowState.Error(
                "The Salesforce core process terminated.",
                owner.transportFailureDetails(message),
            ),
        )
    }
}
