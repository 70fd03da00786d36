/*
 * Calls the panel's onDeploy with the current selection and, unlike the deploy closure, a null
 * mode.
 */
package io.caltanix.intellij.ui.panels

internal class ApexTestSelectionPanelNextClosure(
    private val panel: ApexTestSelectionPanel
) : () -> Unit {
    override fun invoke() {
        panel.onDeploy(panel.currentSelection(), null)
    }
}
