/*
 * Wraps a GitRepoInspectionParser as a Function1 over JsonNode, with the same parser type and
 * output as the init-repo closure.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import io.caltanix.intellij.ui.model.GitRepoInspection
import io.caltanix.intellij.ui.model.GitRepoInspectionParser

/** Parses local git repository inspection replies. */
internal class WorkflowRpcClientInspectGitRepoClosure(
    private val parser: GitRepoInspectionParser,
) : Function1<JsonNode, GitRepoInspection> {
    /**
     * Each call returns the parser's result for the node unchanged, and parser errors propagate.
     */
    override fun invoke(node: JsonNode): GitRepoInspection = parser.parse(node)
}
