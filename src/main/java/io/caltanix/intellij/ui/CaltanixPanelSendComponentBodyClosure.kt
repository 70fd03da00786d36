package io.caltanix.intellij.ui

/**
 * No-op callback extracted from sendComponentBody()
 */
@Suppress("ClassName")
internal object CaltanixPanelSendComponentBodyClosure : () -> Unit {
    override fun invoke() {}
}
