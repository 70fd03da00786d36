package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelClosure2 : (Set<String>) -> Unit {

    override fun invoke(it: Set<String>) : Unit {
          // no-op
    }

}
