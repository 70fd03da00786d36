package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

/** Reads `edited` from the set-component-body reply; a missing field yields false. */
internal object WorkflowRpcClientSetComponentBodyClosure : Function1<JsonNode, Boolean> {
    override fun invoke(result: JsonNode): Boolean = result.get("edited")?.asBoolean() ?: false
}
