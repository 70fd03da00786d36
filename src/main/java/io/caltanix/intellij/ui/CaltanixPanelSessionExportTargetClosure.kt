/*
 * Opens a save-file dialog for the project, titled and described from bundle messages and limited
 * to the json extension, and returns the file the user picks.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper

internal class CaltanixPanelSessionExportTargetClosure(private val project: Project) : () -> VirtualFileWrapper? {
    /**
     * session.json is offered as the default name; save returns null when the user cancels, so
     * callers must handle a null target.
     */
    override fun invoke(): VirtualFileWrapper? =
        FileChooserFactory.getInstance()
            .createSaveFileDialog(
                FileSaverDescriptor(
                    CaltanixBundle.message("session.export.title"),
                    CaltanixBundle.message("session.export.description"),
                    "json",
                ),
                project,
            )
            .save("session.json")
}
