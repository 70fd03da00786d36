/*
 * Builds a ProgressUpdate from a JSON params node and throws StateParseException on any type
 * mismatch. operationId, stage and message must be present. current, total and detail may be
 * absent or JSON null and then become Kotlin null.
 */
package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.JsonNode

object ProgressParser {

    fun parse(params: JsonNode): ProgressUpdate = ProgressUpdate(
        operationId = params.long("operationId"),
        stage = params.text("stage"),
        current = params.optionalInt("current"),
        total = params.optionalInt("total"),
        detail = params.optionalText("detail"),
        message = params.text("message"),
    )

    /**
     * Missing fields and non-numbers both throw, so a numeric string such as "42" is rejected.
     */
    private fun JsonNode.long(name: String): Long =
        get(name)?.takeIf { it.isNumber }?.asLong() ?: throw StateParseException("Field '$name' must be a number")

    private fun JsonNode.optionalInt(name: String): Int? = get(name)?.takeIf { !it.isNull }?.let {
        if (!it.isNumber) throw StateParseException("Field '$name' must be a number")
        it.asInt()
    }

    private fun JsonNode.text(name: String): String =
        get(name)?.takeIf { !it.isNull && it.isTextual }?.asText() ?: throw StateParseException("Field '$name' must be text")

    /**
     * Present values must be JSON text, so a number such as 5 throws instead of becoming "5".
     */
    private fun JsonNode.optionalText(name: String): String? = get(name)?.takeIf { !it.isNull }?.let {
        if (!it.isTextual) throw StateParseException("Field '$name' must be text")
        it.asText()
    }
}
