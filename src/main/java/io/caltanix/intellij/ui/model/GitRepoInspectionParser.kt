/*
 * Builds a GitRepoInspection from a JSON node, reading each field leniently: missing flags become
 * false, non-text strings become null, and an absent branch array becomes an empty list.
 */
package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.JsonNode

/** Parses a git repository inspection JSON result. Uses no IDE types. */
object GitRepoInspectionParser {

    /**
     * A branch's kind is REMOTE only when its kind text is exactly "remote"; any other value, or
     * none, gives LOCAL.
     */
    fun parse(node: JsonNode): GitRepoInspection = GitRepoInspection(
        valid = node.get("valid")?.asBoolean() ?: false,
        reason = node.get("reason")?.takeIf { it.isTextual }?.asText(),
        sfdxProject = node.get("sfdxProject")?.asBoolean() ?: false,
        currentBranch = node.get("currentBranch")?.takeIf { it.isTextual }?.asText(),
        branches = node.get("branches")?.map { branch ->
            GitBranchInfo(
                name = branch.get("name").asText(),
                kind = if (branch.get("kind")?.asText() == "remote") GitBranchKind.REMOTE else GitBranchKind.LOCAL,
                remote = branch.get("remote")?.takeIf { it.isTextual }?.asText(),
                isCurrent = branch.get("isCurrent")?.asBoolean() ?: false,
            )
        }.orEmpty(),
        canInitialize = node.get("canInitialize")?.asBoolean() ?: false,
    )
}
