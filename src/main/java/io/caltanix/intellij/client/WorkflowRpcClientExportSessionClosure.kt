/*
 * Stateless singleton mapping a session-export JSON reply to Unit; no field is read.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

/** Ignores the export-session reply. */
internal object WorkflowRpcClientExportSessionClosure : Function1<JsonNode, Unit> {
    override fun invoke(it: JsonNode) {}
}
