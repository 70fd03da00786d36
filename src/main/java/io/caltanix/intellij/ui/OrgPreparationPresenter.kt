/*
 * For a project, either shows a titled report or asks for confirmation and returns the Boolean
 * answer.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.project.Project

interface OrgPreparationPresenter {
    fun showReport(project: Project, title: String, message: String)
    fun confirmPreparation(project: Project, title: String, message: String): Boolean
}
