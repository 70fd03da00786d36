/*
 * Asks the user, in a modal yes/no dialog whose texts come from bundle messages with the path
 * filled into the message, whether to go ahead.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.ui.Messages

internal object CaltanixPanelConfirmInitRepoClosure : (String) -> Boolean {
    /**
     * Only a YES answer yields true; any other result, such as the cancel button, yields false.
     */
    override fun invoke(path: String): Boolean =
        Messages.showYesNoDialog(
            null,
            CaltanixBundle.message("selection.git.initRepoConfirmMessage", path),
            CaltanixBundle.message("selection.git.initRepoConfirmTitle"),
            CaltanixBundle.message("selection.git.initRepoConfirmButton"),
            CaltanixBundle.message("common.cancel"),
            Messages.getQuestionIcon(),
        ) == Messages.YES
}
