/*
 * Selection-change callback that has the differences panel recompute which of its controls are
 * enabled.
 */
package io.caltanix.intellij.ui.panels

internal class DifferencesPanelSelectionChangedClosure(private val panel: DifferencesPanel) : () -> Unit {
        override fun invoke() {
            panel.updateEnabledState()
        }
    }
