package io.caltanix.intellij.ui.panels

internal object ApexTestSelectionPanelClosure : (Set<String>) -> Unit {
    override fun invoke(@Suppress("unused") it: Set<String>) {
        // Ignores selection changes.
    }
}
