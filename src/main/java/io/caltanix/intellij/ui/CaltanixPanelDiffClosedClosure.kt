package io.caltanix.intellij.ui

import java.util.concurrent.atomic.AtomicReference

/**
 * Lambda extracted from presentDiff()
 */
@Suppress("ClassName")
internal class CaltanixPanelDiffClosedClosure(private val registration: AtomicReference<CaltanixPanel.OpenDiffRegistration?>, private val panel: CaltanixPanel) : () -> Unit {
    override fun invoke() {
        val it = registration.get()
        if (it != null) {
            it.deliverEdit()
            panel.unregisterOpenDiff(it)
        }
    }
}
