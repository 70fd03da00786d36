/*
 * Turns the supervisor's deliverProgress into a plain function value, passing each progress update
 * on unchanged.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.ProgressUpdate

internal class CoreClientSupervisorDeliverProgressClosure(
    private val receiver: CoreClientSupervisor,
) : (ProgressUpdate) -> Unit {
    override fun invoke(update: ProgressUpdate) = receiver.deliverProgress(update)
}
