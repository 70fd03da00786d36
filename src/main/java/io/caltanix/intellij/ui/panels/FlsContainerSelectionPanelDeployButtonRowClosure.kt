package io.caltanix.intellij.ui.panels

internal object FlsContainerSelectionPanelDeployButtonRowClosure : () -> Unit {
        override fun invoke() {}
    }
