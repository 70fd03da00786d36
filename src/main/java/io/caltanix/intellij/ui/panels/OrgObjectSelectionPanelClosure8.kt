package io.caltanix.intellij.ui.panels

internal class OrgObjectSelectionPanelClosure8(
    private val panel: OrgObjectSelectionPanel,
) : () -> Unit {

    override fun invoke() : Unit = this.panel.updateEnabledState()

}
