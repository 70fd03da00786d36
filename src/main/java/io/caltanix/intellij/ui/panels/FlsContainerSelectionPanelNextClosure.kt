/*
 * Next callback with no state that does nothing when invoked.
 */
package io.caltanix.intellij.ui.panels

internal object FlsContainerSelectionPanelNextClosure : () -> Unit {
        override fun invoke() {}
    }
