package io.caltanix.intellij.ui.model

/** UI-friendly result of inspecting the checked-out repository. */
data class GitRepoInspection(
    val valid: Boolean,
    val reason: String?,
    val sfdxProject: Boolean,
    val currentBranch: String?,
    val branches: List<GitBranchInfo>,
    val canInitialize: Boolean = false,
)
