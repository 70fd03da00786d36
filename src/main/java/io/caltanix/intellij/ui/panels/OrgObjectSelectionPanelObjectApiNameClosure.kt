/*
 * Maps a Salesforce object to its API name, the key the panel's selection set stores.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal object OrgObjectSelectionPanelObjectApiNameClosure : (SalesforceObject) -> String {

    override fun invoke(obj: SalesforceObject) : String = obj.apiName

}
