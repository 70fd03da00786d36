package io.caltanix.intellij.ui.panels

internal object ResultsPanelClosure2 : () -> Unit {
    override fun invoke() = Unit
}
