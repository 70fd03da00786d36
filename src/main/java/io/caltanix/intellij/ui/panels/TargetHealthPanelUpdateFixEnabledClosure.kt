/*
 * Forwards to the panel's updateFixEnabled, so callers can trigger it as a plain function.
 */
package io.caltanix.intellij.ui.panels

internal class TargetHealthPanelUpdateFixEnabledClosure(private val panel: TargetHealthPanel) : () -> Unit {
    override fun invoke() {
        panel.updateFixEnabled()
    }
}
