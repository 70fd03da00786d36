/*
 * Formats one hidden-type selection as localized text from the type's label and count. It uses the
 * same message key as each line of the hidden-selection confirmation summary.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.HiddenTypeSelection

internal object OrgObjectSelectionPanelRenderHiddenSelectionLabelTextClosure : (HiddenTypeSelection) -> CharSequence {

    override fun invoke(selection: HiddenTypeSelection) : CharSequence = CaltanixBundle.message("selection.manifestSummary.entry", selection.type.label, selection.count)

}
