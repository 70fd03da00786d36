package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelClosure4 : () -> Unit {

    override fun invoke() : Unit {
          // no-op
    }

}
