/*
 * Builds a ComponentSourceResult from a JSON node. Both labels must be text. The four text fields
 * may be missing or null, but any other non-text value throws StateParseException.
 */
package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.JsonNode

object ComponentSourceParser {
    fun parse(node: JsonNode): ComponentSourceResult = ComponentSourceResult(
        optionalText(node, "sourceText"),
        optionalText(node, "targetText"),
        text(node, "sourceLabel"),
        text(node, "targetLabel"),
        optionalText(node, "sourceMetadataText"),
        optionalText(node, "targetMetadataText"),
    )
    private fun text(node: JsonNode, name: String): String {
        val value = node.get(name)
        // A missing, null, or non-textual value all fail here, so labels are never null.
        if (value == null || value.isNull || !value.isTextual) throw StateParseException("Field '$name' must be text")
        return value.asText()
    }
    private fun optionalText(node: JsonNode, name: String): String? {
        // An absent field or JSON null gives null; only present, non-null values are type-checked.
        val value = node.get(name)?.takeUnless(JsonNode::isNull) ?: return null
        if (!value.isTextual) throw StateParseException("Field '$name' must be text")
        return value.asText()
    }
}
