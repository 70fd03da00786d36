package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.ComponentKey
import io.caltanix.intellij.ui.model.FlsContainerChoice
import io.caltanix.intellij.ui.model.FlsMode

/**
 * Every field is optional, so `SessionExportRequest()` leaves them all unset.
 */
data class SessionExportRequest(
    val currentSelection: Set<String>? = null,
    val selected: Set<ComponentKey>? = null,
    val flsMode: FlsMode? = null,
    val tests: List<String>? = null,
    val containers: Collection<FlsContainerChoice>? = null,
)
