/*
 * Maps a Salesforce object to its label text, exposed as a function value.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal object OrgObjectSelectionPanelObjectLabelClosure : (SalesforceObject) -> String {

    override fun invoke(obj: SalesforceObject) : String = obj.label

}
