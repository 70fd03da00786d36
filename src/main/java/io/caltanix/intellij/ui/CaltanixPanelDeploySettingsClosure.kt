/*
 * Takes a fresh deploySnapshot from the settings singleton on each call, since this stateless
 * object keeps no copy.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.settings.DeploySettingsSnapshot
import io.caltanix.intellij.settings.CaltanixSettings

internal object CaltanixPanelDeploySettingsClosure : () -> DeploySettingsSnapshot {
    override fun invoke(): DeploySettingsSnapshot = CaltanixSettings.getInstance().deploySnapshot()
}
