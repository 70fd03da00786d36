package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.SalesforceObject

internal object OrgObjectSelectionPanelObjectTableClosure6 : (SalesforceObject) -> String {

    override fun invoke(obj: SalesforceObject) : String = obj.label

}
