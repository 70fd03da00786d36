/*
 * Reports whether an object is selected by checking its API name against the panel's shared
 * selectedObjectApiNames; the label plays no part.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal class OrgObjectSelectionPanelObjectSelectedClosure(
    private val panel: OrgObjectSelectionPanel,
) : (SalesforceObject) -> Boolean {

    override fun invoke(obj: SalesforceObject) : Boolean = this.panel.selectedObjectApiNames.contains(obj.apiName)

}
