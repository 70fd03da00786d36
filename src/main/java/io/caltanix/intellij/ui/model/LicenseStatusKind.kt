package io.caltanix.intellij.ui.model

/** Which license status line to show. */
enum class LicenseStatusKind {
    UNKNOWN, REJECTED, EARLY_ACCESS, FREE, TRIAL, LICENSED, LICENSED_NO_EXPIRY,
}
