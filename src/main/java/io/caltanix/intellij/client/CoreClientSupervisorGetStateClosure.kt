package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import io.caltanix.intellij.ui.model.StateParser

internal class CoreClientSupervisorGetStateClosure(
    private val client: WorkflowRpcClient,
    private val owner: CoreClientSupervisor,
) : (JsonNode?, Throwable?) -> Unit {
    /**
     * The failure argument is not read.
     */
    override fun invoke(stateResult: JsonNode?, failure: Throwable?) {
        stateResult?.get("state")?.let(StateParser::parse)?.let(owner::deliver)
        // Runs on every call, including when the result is null or has no "state" field.
        client.loadOrgs()
    }
}
