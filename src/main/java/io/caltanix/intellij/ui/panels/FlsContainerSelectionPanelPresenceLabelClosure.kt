/*
 * Maps a choice to display text by passing its presence to the panel's presenceLabel; it keeps the
 * panel reference for its whole lifetime.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelPresenceLabelClosure(private val panel: FlsContainerSelectionPanel) : (FlsContainerChoice) -> String {
        override fun invoke(choice: FlsContainerChoice): String = panel.presenceLabel(choice.presence)
    }
