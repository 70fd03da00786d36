/*
 * Maps an FlsResult to its PermissionKind, passing the typed value through unchanged.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult
import io.caltanix.intellij.ui.model.PermissionKind

internal object ResultsPanelFlsPermissionClosure : (FlsResult) -> PermissionKind {
    override fun invoke(result: FlsResult) = result.permission
}
