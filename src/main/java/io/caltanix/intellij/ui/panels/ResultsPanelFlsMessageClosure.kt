/*
 * Maps an FlsResult to its message string, returned without formatting.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult

internal object ResultsPanelFlsMessageClosure : (FlsResult) -> String {
    override fun invoke(result: FlsResult) = result.message
}
