/*
 * Models a deploy side as either an org alias or a Git path with a branch, each giving a display
 * label.
 */
package io.caltanix.intellij.ui.model

sealed interface DeployEndpoint {
    val label: String
    data class Org(val org: OrgAlias) : DeployEndpoint {
        override val label: String get() = org.alias
    }
    data class Git(val path: String, val branch: GitBranchRef) : DeployEndpoint {
        override val label: String get() = "${directoryName(path)}@${branch.name}"
    }
    companion object {
        /**
         * For example, "/work/app/" trims to "/work/app" and gives "app", while "/" or "" gives
         * "repository".
         */
        fun directoryName(path: String): String =
            path.trimEnd('/').substringAfterLast('/').ifEmpty { "repository" }
    }
}
