/*
 * Chooses how edited diff text is handled, based on the shared registration reference.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ui.model.ComponentKey
import java.util.concurrent.atomic.AtomicReference

/**
 * Lambda extracted from presentDiff()
 */
@Suppress("ClassName")
internal class CaltanixPanelDiffEditedClosure(private val registration: AtomicReference<CaltanixPanel.OpenDiffRegistration?>, private val panel: CaltanixPanel, private val sessionId: Long, private val key: ComponentKey) : (String) -> Unit {
    override fun invoke(text: String) {
        val open = registration.get()
        if (open == null) {
            // With no registration held, the text goes straight to the panel as the component body
            // for this session and key.
            panel.sendComponentBody(sessionId, key, text)
        } else {
            open.deliverEdit()
        }
    }
}
