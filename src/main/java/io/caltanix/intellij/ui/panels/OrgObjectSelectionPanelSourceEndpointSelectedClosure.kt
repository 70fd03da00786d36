/*
 * Forwards a source endpoint choice to onSourceSelected, but ignores it while the panel's binding
 * flag is true.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.DeployEndpoint

internal class OrgObjectSelectionPanelSourceEndpointSelectedClosure(
    private val panel: OrgObjectSelectionPanel,
) : (DeployEndpoint) -> Unit {

    override fun invoke(endpoint: DeployEndpoint) : Unit {
        if (!this.panel.binding) this.panel.onSourceSelected(endpoint)
    }

}
