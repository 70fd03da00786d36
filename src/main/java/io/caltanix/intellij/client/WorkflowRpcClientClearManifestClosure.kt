/*
 * Discards the JSON reply by doing nothing, so the caller receives only Unit.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

/** Ignores the clear-manifest reply. */
internal object WorkflowRpcClientClearManifestClosure : Function1<JsonNode, Unit> {
    override fun invoke(it: JsonNode) {}
}
