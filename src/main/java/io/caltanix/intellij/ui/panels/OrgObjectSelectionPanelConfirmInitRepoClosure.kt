/*
 * Asks the user, in a modal question dialog, whether to initialize a repository at the given path,
 * which appears in the localized message. Returns true only when the confirm button is chosen;
 * cancel or closing the dialog gives false.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.openapi.ui.Messages
import io.caltanix.intellij.ui.CaltanixBundle

internal object OrgObjectSelectionPanelConfirmInitRepoClosure : (String) -> Boolean {

    override fun invoke(path: String) : Boolean = Messages.showYesNoDialog(null, CaltanixBundle.message("selection.git.initRepoConfirmMessage", path), CaltanixBundle.message("selection.git.initRepoConfirmTitle"), CaltanixBundle.message("selection.git.initRepoConfirmButton"), CaltanixBundle.message("common.cancel"), Messages.getQuestionIcon()) == Messages.YES

}
