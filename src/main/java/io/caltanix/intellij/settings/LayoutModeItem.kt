package io.caltanix.intellij.settings

/** Combo-box entry pairing a [LayoutMode] with a human-readable label. */
internal data class LayoutModeItem(val mode: LayoutMode, val label: String) {
    override fun toString(): String = label
}
