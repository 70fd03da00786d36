package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsResult

internal object ResultsPanelFlsGrantClosure : (FlsResult) -> String {
    override fun invoke(it: FlsResult) = it.grant
}
