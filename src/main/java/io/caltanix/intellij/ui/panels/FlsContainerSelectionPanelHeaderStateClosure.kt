/*
 * Passes the given rows to panel.headerStateFor, so the panel alone decides how a list of rows
 * maps to a HeaderSelectionState for the header checkbox.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.components.HeaderSelectionState
import io.caltanix.intellij.ui.model.FlsContainerChoice

internal class FlsContainerSelectionPanelHeaderStateClosure(private val panel: FlsContainerSelectionPanel) : (List<FlsContainerChoice>) -> HeaderSelectionState {
        override fun invoke(rows: List<FlsContainerChoice>): HeaderSelectionState = panel.headerStateFor(rows)
    }
