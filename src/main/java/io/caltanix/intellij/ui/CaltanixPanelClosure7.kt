package io.caltanix.intellij.ui

internal object CaltanixPanelClosure7 : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
