package io.caltanix.intellij.ui.components

import io.caltanix.intellij.ui.model.GitRepoInspection
import javax.swing.SwingUtilities

/**
 * Handles the result of a branch refresh. The request id is checked on the
 * EDT: a result from a superseded inspection is dropped.
 */
internal class EndpointSideControlRefreshBranchesClosure(
    private val requestId: Long,
    private val control: EndpointSideControl,
) : (GitRepoInspection?, Throwable?) -> Unit {
    override fun invoke(inspection: GitRepoInspection?, failure: Throwable?) {
        SwingUtilities.invokeLater {
            if (requestId != control.inspectionGeneration) return@invokeLater
            control.inspecting = false
            control.applyInspectionResult(inspection, failure)
            control.emitGitEndpoint()
        }
    }
}
