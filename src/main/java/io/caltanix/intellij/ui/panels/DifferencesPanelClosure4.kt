package io.caltanix.intellij.ui.panels

internal class DifferencesPanelClosure4(private val receiver: DifferencesPanel) : () -> Unit {
        override fun invoke() {
            receiver.updateEnabledState()
        }
    }
