/*
 * Enum of log levels, each paired with a lowercase wireId string.
 */
package io.caltanix.intellij.settings

/** Host-side log verbosity. */
enum class LogLevel(val wireId: String) {
    OFF("off"),
    STANDARD("standard"),
    DETAILED("detailed"),
}
