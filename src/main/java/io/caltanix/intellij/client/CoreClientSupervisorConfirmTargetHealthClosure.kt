/*
 * Binds an action string and a list of integer findings, then passes both to confirmTargetHealth
 * on the client supplied at invocation.
 */
package io.caltanix.intellij.client

internal class CoreClientSupervisorConfirmTargetHealthClosure(
    private val action: String,
    private val findings: List<Int>,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.confirmTargetHealth(action, findings)
    }
}
