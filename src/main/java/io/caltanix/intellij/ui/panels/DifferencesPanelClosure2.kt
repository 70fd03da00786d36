package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsMode

internal object DifferencesPanelClosure2 : (FlsMode) -> Unit {
        override fun invoke(mode: FlsMode) {}
    }
