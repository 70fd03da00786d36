/*
 * Forwards a target endpoint choice to onTargetSelected, except while the panel's binding flag is
 * true, just as the source-side handler does.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.DeployEndpoint

internal class OrgObjectSelectionPanelTargetEndpointSelectedClosure(
    private val panel: OrgObjectSelectionPanel,
) : (DeployEndpoint) -> Unit {

    override fun invoke(endpoint: DeployEndpoint) : Unit {
        if (!this.panel.binding) this.panel.onTargetSelected(endpoint)
    }

}
