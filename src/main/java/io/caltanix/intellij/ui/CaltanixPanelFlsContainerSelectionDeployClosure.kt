/*
 * Forwards the chosen FLS containers and deploy mode unchanged to the panel's confirmation, so the
 * panel can be passed where a two-argument callback is expected.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.DeployMode
import io.caltanix.intellij.ui.model.FlsContainerChoice

/**
 * Method reference: `panel::confirmFlsContainers` → `(Set<FlsContainerChoice>, DeployMode) -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelFlsContainerSelectionDeployClosure(private val panel: CaltanixPanel) : (Set<FlsContainerChoice>, DeployMode) -> Unit {
    override fun invoke(containers: Set<FlsContainerChoice>, mode: DeployMode) {
        panel.confirmFlsContainers(containers, mode)
    }
}
