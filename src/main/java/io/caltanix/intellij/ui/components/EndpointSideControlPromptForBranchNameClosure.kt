package io.caltanix.intellij.ui.components

import com.intellij.openapi.ui.Messages
import io.caltanix.intellij.ui.CaltanixBundle
import java.awt.Component

/**
 * "New branch…" prompt: collects a branch name via IntelliJ's input dialog.
 * Returns null when the dialog is cancelled.
 */
internal object EndpointSideControlPromptForBranchNameClosure : (Component, String) -> String? {
    /**
     * The fourth argument is the icon; null shows the dialog without one.
     */
    override fun invoke(parent: Component, message: String): String? =
        Messages.showInputDialog(
            parent,
            message,
            CaltanixBundle.message("selection.git.newBranchTitle"),
            null,
        )
}
