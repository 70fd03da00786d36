/*
 * Import-session callback with no arguments whose invocation performs no action.
 */
package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelImportSessionClosure : () -> Unit {

    override fun invoke() : Unit {
        // no-op
    }

}
