/*
 * Adapts a ComponentSourceParser to the Function1<JsonNode, ComponentSourceResult> shape, so a
 * JSON reply node maps straight to a parsed result.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import io.caltanix.intellij.ui.model.ComponentSourceParser
import io.caltanix.intellij.ui.model.ComponentSourceResult

/** Parses the component-source reply with [parser]. */
internal class WorkflowRpcClientComponentSourceClosure(
    private val parser: ComponentSourceParser,
) : Function1<JsonNode, ComponentSourceResult> {
    /**
     * Delegates wholly to the parser, with no checks of its own; any exception the parser throws
     * propagates to the caller.
     */
    override fun invoke(node: JsonNode): ComponentSourceResult = parser.parse(node)
}
