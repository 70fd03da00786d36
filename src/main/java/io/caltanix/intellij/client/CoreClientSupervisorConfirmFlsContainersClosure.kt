/*
 * Holds the chosen FLS container entries and a deploy mode, and forwards both to
 * confirmFlsContainers when invoked with a WorkflowRpcClient.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class CoreClientSupervisorConfirmFlsContainersClosure(
    private val containers: Collection<FlsContainerChoice>,
    private val deployMode: DeployMode,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.confirmFlsContainers(containers, deployMode)
    }
}
