/*
 * Starts a deployment by passing the selected component keys and the optional deploy mode,
 * unchanged, to the panel's startDeployment; a null mode goes through as null.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.DeployMode

internal class CaltanixPanelDifferencesNextClosure(private val panel: CaltanixPanel) :
    (Set<ComponentKey>, DeployMode?) -> Unit {
    override fun invoke(selected: Set<ComponentKey>, mode: DeployMode?) {
        panel.startDeployment(selected, mode)
    }
}
