/*
 * Tells local Git branches from remote ones; each GitBranchInfo takes one of these two values as
 * its kind.
 */
package io.caltanix.intellij.ui.model

enum class GitBranchKind { LOCAL, REMOTE }
