/*
 * Captures a session id, a tests collection and a deploy mode so that confirmTests can be issued
 * later against any WorkflowRpcClient that is supplied.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.DeployMode

internal class CoreClientSupervisorConfirmTestsClosure(
    private val sessionId: Long,
    private val tests: Collection<String>,
    private val deployMode: DeployMode,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.confirmTests(sessionId, tests, deployMode)
    }
}
