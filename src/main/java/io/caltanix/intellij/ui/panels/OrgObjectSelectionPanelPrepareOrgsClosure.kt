/*
 * Prepare-orgs callback that takes no arguments; invoking it does nothing.
 */
package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelPrepareOrgsClosure : () -> Unit {

    override fun invoke() : Unit {
        // no-op
    }

}
