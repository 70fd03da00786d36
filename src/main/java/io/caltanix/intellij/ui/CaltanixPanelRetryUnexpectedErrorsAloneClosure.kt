/*
 * Reads the retryUnexpectedErrorsAlone setting from the settings singleton afresh on each
 * invocation.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelRetryUnexpectedErrorsAloneClosure : () -> Boolean {
    override fun invoke(): Boolean = CaltanixSettings.getInstance().retryUnexpectedErrorsAlone
}
