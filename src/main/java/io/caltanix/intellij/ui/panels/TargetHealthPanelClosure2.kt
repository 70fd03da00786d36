package io.caltanix.intellij.ui.panels

internal class TargetHealthPanelClosure2(private val panel: TargetHealthPanel) : () -> Unit {
    override fun invoke() {
        panel.updateFixEnabled()
    }
}
