/*
 * Shows a modal yes/no dialog naming the path and returns true only when the user picks the
 * confirm button.
 */
package io.caltanix.intellij.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import io.caltanix.intellij.ui.CaltanixBundle

/**
 * Asks for confirmation before initializing a Git repository at the given path.
 */
internal object EndpointSideControlConfirmInitRepoClosure : (String) -> Boolean {
    /**
     * The project is null, so the dialog has no project parent; cancelling or closing it does not
     * equal YES and yields false.
     */
    override fun invoke(path: String): Boolean =
        Messages.showYesNoDialog(
            null as Project?,
            CaltanixBundle.message("selection.git.initRepoConfirmMessage", path),
            CaltanixBundle.message("selection.git.initRepoConfirmTitle"),
            CaltanixBundle.message("selection.git.initRepoConfirmButton"),
            CaltanixBundle.message("common.cancel"),
            Messages.getQuestionIcon(),
        ) == Messages.YES
}
