/*
 * Forwards a metadata type name and its selected names unchanged to the workflow client, fitting
 * the two-argument selection callback shape.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.client.WorkflowClient

/**
 * Method reference: `client::selectMetadataType` → `(String, Set<String>) -> Unit`.
 */
@Suppress("ClassName")
internal class CaltanixPanelSelectionMetadataTypeSelectedClosure(private val client: WorkflowClient) : (String, Set<String>) -> Unit {
    override fun invoke(typeName: String, names: Set<String>) {
        client.selectMetadataType(typeName, names)
    }
}
