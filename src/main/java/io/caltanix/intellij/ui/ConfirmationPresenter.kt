package io.caltanix.intellij.ui

import com.intellij.openapi.project.Project

/**
 * Asks the user to confirm a deploy. Returns true when the user confirms the deploy.
 */
fun interface ConfirmationPresenter {
    fun confirm(project: Project, confirmation: DeploymentConfirmation): Boolean
}
