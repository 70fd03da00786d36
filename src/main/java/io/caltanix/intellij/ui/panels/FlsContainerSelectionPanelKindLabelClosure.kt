/*
 * Maps a choice to display text by passing its kind to the panel's kindLabel; it keeps a reference
 * to the panel.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelKindLabelClosure(private val panel: FlsContainerSelectionPanel) : (FlsContainerChoice) -> String {
        override fun invoke(choice: FlsContainerChoice): String = panel.kindLabel(choice.kind)
    }
