/*
 * Callback that asks the owning panel to recompute which of its controls are enabled.
 */
package io.caltanix.intellij.ui.panels

internal class OrgObjectSelectionPanelUpdateEnabledStateClosure(
    private val panel: OrgObjectSelectionPanel,
) : () -> Unit {

    override fun invoke() : Unit = this.panel.updateEnabledState()

}
