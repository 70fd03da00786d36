/*
 * Callback that asks the held registration to deliver its edit each time it is invoked.
 */
package io.caltanix.intellij.ui

internal class CaltanixPanelOpenDiffRegistrationPauseTimerClosure(private val registration: CaltanixPanel.OpenDiffRegistration) : () -> Unit {
    override fun invoke() {
        registration.deliverEdit()
    }
}
