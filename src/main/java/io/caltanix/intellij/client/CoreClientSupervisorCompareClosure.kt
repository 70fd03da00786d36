/*
 * Captures a selection, a layout mode and two flags when it is constructed, then replays them
 * unchanged into compare on whichever WorkflowRpcClient it is invoked with.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.settings.LayoutMode

/**
 * The set is stored by reference, not copied here.
 */
internal class CoreClientSupervisorCompareClosure(
    private val currentSelection: Set<String>,
    private val layoutMode: LayoutMode,
    private val allowBestEffortOnProduction: Boolean,
    private val retryUnexpectedErrorsAlone: Boolean,
) : (WorkflowRpcClient) -> Unit {
    override fun invoke(it: WorkflowRpcClient) {
        it.compare(currentSelection, layoutMode, allowBestEffortOnProduction, retryUnexpectedErrorsAlone)
    }
}
