package io.caltanix.intellij.ui.model

/** A selected branch; `create` + `base` describe a new branch to be made from a base branch. */
data class GitBranchRef(
    val name: String,
    val kind: GitBranchKind,
    val isCurrent: Boolean,
    val create: Boolean,
    val base: String?,
)
