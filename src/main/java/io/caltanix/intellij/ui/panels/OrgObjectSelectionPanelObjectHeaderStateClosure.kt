/*
 * Computes the header checkbox state for a list of objects by delegating to the owning panel's
 * headerStateFor, which holds the selection logic.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.model.SalesforceObject

internal class OrgObjectSelectionPanelObjectHeaderStateClosure(
    private val panel: OrgObjectSelectionPanel,
) : (List<SalesforceObject>) -> HeaderSelectionState {

    override fun invoke(objects: List<SalesforceObject>) : HeaderSelectionState = this.panel.headerStateFor(objects)

}
