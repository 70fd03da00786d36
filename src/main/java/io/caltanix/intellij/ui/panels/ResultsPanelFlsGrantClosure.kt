/*
 * Maps an FlsResult to its grant string, returned as stored.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult

internal object ResultsPanelFlsGrantClosure : (FlsResult) -> String {
    override fun invoke(result: FlsResult) = result.grant
}
