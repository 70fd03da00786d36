package io.caltanix.intellij.client

/** Runs a quick deployment on the workflow client. */
internal object CoreClientSupervisorQuickDeployClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(client: WorkflowRpcClient) {
        client.quickDeploy()
    }
}
