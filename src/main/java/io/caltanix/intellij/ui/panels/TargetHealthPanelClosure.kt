package io.caltanix.intellij.ui.panels

internal object TargetHealthPanelClosure : () -> Unit {
    override fun invoke() {}
}
