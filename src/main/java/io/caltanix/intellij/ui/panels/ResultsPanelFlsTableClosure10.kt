package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult
import io.caltanix.intellij.ui.model.FlsStatus

internal object ResultsPanelFlsTableClosure10 : (FlsResult) -> FlsStatus {
    override fun invoke(it: FlsResult) = it.status
}
