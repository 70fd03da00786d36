/*
 * Maps an FlsResult to its FlsContainerKind, returned as the typed value rather than as text.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerKind
import io.caltanix.intellij.ui.model.FlsResult

internal object ResultsPanelFlsKindClosure : (FlsResult) -> FlsContainerKind {
    override fun invoke(result: FlsResult) = result.kind
}
