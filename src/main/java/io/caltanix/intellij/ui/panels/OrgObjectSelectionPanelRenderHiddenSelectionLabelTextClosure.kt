package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.HiddenTypeSelection

internal object OrgObjectSelectionPanelRenderHiddenSelectionLabelTextClosure : (HiddenTypeSelection) -> CharSequence {

    override fun invoke(it: HiddenTypeSelection) : CharSequence = CaltanixBundle.message("selection.manifestSummary.entry", it.type.label, it.count)

}
