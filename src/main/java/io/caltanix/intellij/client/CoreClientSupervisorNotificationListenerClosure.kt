package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import java.util.concurrent.atomic.AtomicReference

/** Routes core notifications to the client, which must have been assigned by then. */
internal class CoreClientSupervisorNotificationListenerClosure(
    private val clientRef: AtomicReference<WorkflowRpcClient?>,
) : (String, JsonNode) -> Unit {
    /**
     * A notification arriving before the client reference is set throws
     * UninitializedPropertyAccessException instead of being dropped silently.
     */
    override fun invoke(method: String, params: JsonNode) {
        val client = clientRef.get()
            ?: throw UninitializedPropertyAccessException("lateinit property client has not been initialized")
        client.handleNotification(method, params)
    }
}
