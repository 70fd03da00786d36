/*
 * Asks the user, through a modal yes/no warning dialog, whether to go on while selections still
 * exist in hidden types, and returns true only when the confirm button is pressed.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.openapi.ui.Messages
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.HiddenTypeSelection

internal object OrgObjectSelectionPanelConfirmHiddenSelectionClosure : (List<HiddenTypeSelection>) -> Boolean {

    override fun invoke(hidden: List<HiddenTypeSelection>) : Boolean {
        // Builds one localized line per hidden type from its label and count, joined by newlines;
        // an empty list yields an empty summary.
        val summary: String = hidden.joinToString(separator = "\n") { CaltanixBundle.message("selection.manifestSummary.entry", it.type.label, it.count) }
        // Cancel or closing the dialog returns something other than YES, so both give false.
        return Messages.showYesNoDialog(null, CaltanixBundle.message("selection.hiddenSelection.confirmMessage", summary), CaltanixBundle.message("selection.hiddenSelection.confirmTitle"), CaltanixBundle.message("selection.hiddenSelection.confirmButton"), CaltanixBundle.message("common.cancel"), Messages.getWarningIcon()) == Messages.YES
    }

}
