package io.caltanix.intellij.settings

/** Combo-box entry pairing a [LogLevel] with a human-readable label. */
internal data class LogLevelItem(val level: LogLevel, val label: String) {
    override fun toString(): String = label
}
