/*
 * Stateless singleton mapping a manifest-export JSON reply to Unit without reading any of its
 * fields.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

/** Ignores the export-manifest reply. */
internal object WorkflowRpcClientExportManifestClosure : Function1<JsonNode, Unit> {
    override fun invoke(it: JsonNode) {}
}
