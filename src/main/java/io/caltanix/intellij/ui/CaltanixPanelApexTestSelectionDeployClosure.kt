/*
 * Forwards the selected string set and the nullable deploy mode, unchanged, to the panel's
 * confirmTests.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.DeployMode

internal class CaltanixPanelApexTestSelectionDeployClosure(private val panel: CaltanixPanel) : (Set<String>, DeployMode?) -> Unit {
    override fun invoke(selected: Set<String>, mode: DeployMode?) {
        panel.confirmTests(selected, mode)
    }
}
