/*
 * Lets the user pick a single json file within the project, with the dialog's title and
 * description taken from bundle messages.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class CaltanixPanelSessionImportSourceClosure(private val project: Project) : () -> VirtualFile? {
    /**
     * The null third argument preselects no file; the result is null if the user cancels the
     * chooser.
     */
    override fun invoke(): VirtualFile? = FileChooser.chooseFile(
        FileChooserDescriptorFactory.createSingleFileDescriptor("json")
            .withTitle(CaltanixBundle.message("session.import.title"))
            .withDescription(CaltanixBundle.message("session.import.description")),
        project,
        null,
    )
}
