/*
 * No-op default for the scenario FLS-mode callback; it ignores the mode it is given.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.FlsMode

internal object DifferencesPanelApplyScenarioFlsModeClosure : (FlsMode) -> Unit {
        override fun invoke(mode: FlsMode) {}
    }
