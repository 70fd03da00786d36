/*
 * Export-session callback that accepts a set of object API names and ignores it.
 */
package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelExportSessionClosure : (Set<String>) -> Unit {

    override fun invoke(objectApiNames: Set<String>) : Unit {
        // no-op
    }

}
