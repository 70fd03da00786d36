package io.caltanix.intellij.ui

internal object CaltanixPanelClosure : () -> Boolean {
    override fun invoke(): Boolean = true
}
