/*
 * Adapts a NewOrgAlias callback into a call to the panel's onCreateOrgAlias, always passing
 * EndpointSide.TARGET as the side.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.EndpointSide
import io.caltanix.intellij.ui.model.NewOrgAlias

internal class OrgObjectSelectionPanelTargetCreateOrgAliasClosure(private val panel: OrgObjectSelectionPanel) : (NewOrgAlias) -> Unit {
    override fun invoke(newOrg: NewOrgAlias) {
        panel.onCreateOrgAlias(EndpointSide.TARGET, newOrg)
    }
}
