package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelClosure : () -> Unit {

    override fun invoke() : Unit {
          // no-op
    }

}
