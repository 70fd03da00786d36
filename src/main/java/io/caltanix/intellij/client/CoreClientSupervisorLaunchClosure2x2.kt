package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.ProgressUpdate

internal class CoreClientSupervisorLaunchClosure2x2(
    private val receiver: CoreClientSupervisor,
) : (ProgressUpdate) -> Unit {
    override fun invoke(update: ProgressUpdate) = receiver.deliverProgress(update)
}
