/*
 * Handles a diff closing by first delivering the held registration's edit and then unregistering
 * that registration from the panel.
 */
package io.caltanix.intellij.ui

import java.util.concurrent.atomic.AtomicReference

/**
 * Lambda extracted from presentDiff()
 */
@Suppress("ClassName")
internal class CaltanixPanelDiffClosedClosure(private val registration: AtomicReference<CaltanixPanel.OpenDiffRegistration?>, private val panel: CaltanixPanel) : () -> Unit {
    override fun invoke() {
        val open = registration.get()
        // With no registration set, closing does nothing.
        if (open != null) {
            open.deliverEdit()
            panel.unregisterOpenDiff(open)
        }
    }
}
