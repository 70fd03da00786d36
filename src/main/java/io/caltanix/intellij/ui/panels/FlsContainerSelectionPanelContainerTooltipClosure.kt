/*
 * Returns a choice's blockReason as tooltip text; the result is null whenever blockReason is null.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsContainerChoice

internal object FlsContainerSelectionPanelContainerTooltipClosure : (FlsContainerChoice) -> String? {
        override fun invoke(choice: FlsContainerChoice) = choice.blockReason
    }
