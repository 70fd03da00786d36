/*
 * Stores an endpoint side and endpoint when built and, when invoked with a client, passes both to
 * that client's selectEndpoint call.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.DeployEndpoint
import io.caltanix.intellij.ui.model.EndpointSide

/** Typed endpoint selection for the setup form. */
internal class CoreClientSupervisorSelectEndpointClosure(
    private val side: EndpointSide,
    private val endpoint: DeployEndpoint,
) : (WorkflowRpcClient) -> Unit {

    override fun invoke(client: WorkflowRpcClient) {
        client.selectEndpoint(side, endpoint)
    }
}
