package io.caltanix.intellij.settings

import io.caltanix.intellij.ui.model.FlsMode

/** Saved deployment settings. */
data class DeploySettingsSnapshot(
    val flsMode: FlsMode,
)
