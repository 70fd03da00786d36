/*
 * Maps an FlsResult to its FlsStatus, returning the status value rather than any text.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult
import io.caltanix.intellij.ui.model.FlsStatus

internal object ResultsPanelFlsStatusClosure : (FlsResult) -> FlsStatus {
    override fun invoke(result: FlsResult) = result.status
}
