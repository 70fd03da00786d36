/*
 * Wraps a GitRepoInspectionParser as a Function1, so the git repository init reply is turned into
 * a GitRepoInspection.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.GitRepoInspectionParser

/** Parses the git repository init reply with [parser]. */
internal class WorkflowRpcClientInitGitRepoClosure(
    private val parser: GitRepoInspectionParser,
) : Function1<JsonNode, GitRepoInspection> {
    /**
     * Holds no state of its own; each call hands the node straight to the parser and returns its
     * result.
     */
    override fun invoke(node: JsonNode): GitRepoInspection = parser.parse(node)
}
