/*
 * Selects or deselects a single object by adding or removing its API name in the panel's shared
 * selectedObjectApiNames, the one-row counterpart of the bulk toggle.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal class OrgObjectSelectionPanelSetObjectSelectedClosure(
    private val panel: OrgObjectSelectionPanel,
) : (SalesforceObject, Boolean) -> Unit {

    override fun invoke(obj: SalesforceObject, on: Boolean) : Unit {
        if (on) this.panel.selectedObjectApiNames.add(obj.apiName) else this.panel.selectedObjectApiNames.remove(obj.apiName)
    }

}
