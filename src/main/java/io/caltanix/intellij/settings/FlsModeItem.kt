package io.caltanix.intellij.settings

import io.caltanix.intellij.ui.model.FlsMode

/** Combo-box entry pairing an [FlsMode] with a human-readable label. */
internal data class FlsModeItem(val mode: FlsMode, val label: String) {
    override fun toString(): String = label
}
