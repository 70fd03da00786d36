/*
 * Stores an endpoint side, an alias and an instance URL, and forwards them in that order to
 * createOrgAlias when invoked.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.EndpointSide

internal class CoreClientSupervisorCreateOrgAliasClosure(
    private val side: EndpointSide,
    private val alias: String,
    private val instanceUrl: String,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.createOrgAlias(side, alias, instanceUrl)
    }
}
