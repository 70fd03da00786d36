package io.caltanix.intellij.ui.panels

internal object ResultsPanelClosure : () -> Unit {
    override fun invoke() = Unit
}
