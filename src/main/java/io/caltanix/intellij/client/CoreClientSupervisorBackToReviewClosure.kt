/*
 * Wraps backToReview as a singleton function with no captured state.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorBackToReviewClosure : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) = it.backToReview()
}
