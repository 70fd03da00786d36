package io.caltanix.intellij.ui.model

/** A status kind plus its message arguments. */
data class LicenseStatus(val kind: LicenseStatusKind, val arguments: List<String>)
