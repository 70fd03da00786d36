/*
 * Turns selection on or off for every visible object at once by adding or removing its API name in
 * the panel's shared selectedObjectApiNames.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal class OrgObjectSelectionPanelSelectAllVisibleObjectsClosure(
    private val panel: OrgObjectSelectionPanel,
) : (List<SalesforceObject>, Boolean) -> Unit {

    override fun invoke(visible: List<SalesforceObject>, on: Boolean) : Unit {
        // Objects outside the visible list keep their current selection, and an empty list changes
        // nothing.
        for (obj in visible) {
            if (on) {
                panel.selectedObjectApiNames.add(obj.apiName)
            } else {
                panel.selectedObjectApiNames.remove(obj.apiName)
            }
        }
    }

}
