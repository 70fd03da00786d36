/*
 * Captures the selected component keys together with the FLS and deploy modes, then calls deploy
 * with them on the client passed at invocation.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.FlsMode

internal class CoreClientSupervisorDeployClosure(
    private val selected: Set<ComponentKey>,
    private val flsMode: FlsMode,
    private val deployMode: DeployMode,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.deploy(selected, flsMode, deployMode)
    }
}
