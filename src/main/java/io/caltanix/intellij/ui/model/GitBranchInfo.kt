/*
 * Holds one Git branch's name, kind, nullable remote and current flag, compared by value as a data
 * class.
 */
package io.caltanix.intellij.ui.model

data class GitBranchInfo(val name: String, val kind: GitBranchKind, val remote: String?, val isCurrent: Boolean)
