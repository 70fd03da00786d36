/*
 * Shows an already prepared simple diff request for the given project through the platform
 * DiffManager, adding no logic of its own, so one shared stateless instance serves every caller.
 */
package io.caltanix.intellij.ui

import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project

internal object CaltanixPanelDiffPresenterClosure : (Project, SimpleDiffRequest) -> Unit {
    override fun invoke(project: Project, request: SimpleDiffRequest) {
        DiffManager.getInstance().showDiff(project, request)
    }
}
