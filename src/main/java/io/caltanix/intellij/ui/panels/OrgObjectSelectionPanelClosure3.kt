package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelClosure3 : () -> Unit {

    override fun invoke() : Unit {
          // no-op
    }

}
