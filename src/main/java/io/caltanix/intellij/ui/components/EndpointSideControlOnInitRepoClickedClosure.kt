package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.GitRepoInspection
import javax.swing.SwingUtilities

/**
 * Handles the result of initializing a repository. The request id is checked
 * on the EDT: a result from a superseded inspection is dropped.
 */
internal class EndpointSideControlOnInitRepoClickedClosure(
    private val requestId: Long,
    private val control: EndpointSideControl,
) : (GitRepoInspection?, Throwable?) -> Unit {
    override fun invoke(inspection: GitRepoInspection?, failure: Throwable?) {
        SwingUtilities.invokeLater {
            if (requestId != control.inspectionGeneration) return@invokeLater
            control.inspecting = false
            control.applyInspectionResult(
                inspection,
                failure,
                CaltanixBundle.message("selection.git.initRepoError"),
            )
            control.emitGitEndpoint()
        }
    }
}
