/*
 * Restarts the registration's pause timer on every change event from a document this listener is
 * attached to, and keeps no other state.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

internal class CaltanixPanelOpenDiffRegistrationDocumentListenerClosure(
    private val registration: CaltanixPanel.OpenDiffRegistration,
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        registration.pauseTimer.restart()
    }
}
