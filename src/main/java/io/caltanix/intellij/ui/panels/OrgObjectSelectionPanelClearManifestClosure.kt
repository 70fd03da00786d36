/*
 * Supplies a no-argument clear-manifest callback whose invocation does nothing.
 */
package io.caltanix.intellij.ui.panels

internal object OrgObjectSelectionPanelClearManifestClosure : () -> Unit {

    override fun invoke() : Unit {
        // no-op
    }

}
