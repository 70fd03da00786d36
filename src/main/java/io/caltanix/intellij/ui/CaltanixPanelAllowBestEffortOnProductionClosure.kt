/*
 * Reads the allowBestEffortOnProduction setting from the settings singleton anew on every call.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelAllowBestEffortOnProductionClosure : () -> Boolean {
    override fun invoke(): Boolean = CaltanixSettings.getInstance().allowBestEffortOnProduction
}
