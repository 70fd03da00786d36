/*
 * No-op callback: each invocation does nothing and simply returns Unit.
 */
package io.caltanix.intellij.ui.panels

internal object ResultsPanelQuickDeployClosure : () -> Unit {
    override fun invoke() = Unit
}
