/*
 * Holds a metadata type and the current selection, and forwards both to the client's
 * selectMetadataType when invoked.
 */
package io.caltanix.intellij.client

/** Metadata type edits for the setup form. */
internal class CoreClientSupervisorSelectMetadataTypeClosure(
    private val metadataType: String,
    private val currentSelection: Set<String>,
) : (WorkflowRpcClient) -> Unit {

    override fun invoke(client: WorkflowRpcClient) {
        client.selectMetadataType(metadataType, currentSelection)
    }
}
