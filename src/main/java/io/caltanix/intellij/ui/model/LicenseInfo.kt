package io.caltanix.intellij.ui.model

/** License details: tier, holder e-mail, expiry, trial days, enforcement flag and rejection reason. */
data class LicenseInfo(
    val tier: String,
    val email: String?,
    val expiryUnix: Long?,
    val trialDaysLeft: Long?,
    val enforcement: Boolean,
    val rejection: String?,
)
