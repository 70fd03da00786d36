/*
 * Reads the panel's currentSelection at the time of invocation and passes it, with the chosen
 * mode, to panel.onDeploy.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.DeployMode

internal class FlsContainerSelectionPanelDeployClosure(private val panel: FlsContainerSelectionPanel) : (DeployMode) -> Unit {
        override fun invoke(mode: DeployMode) {
            panel.onDeploy(panel.currentSelection(), mode)
        }
    }
