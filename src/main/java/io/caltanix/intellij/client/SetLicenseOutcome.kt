package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.LicenseInfo

/**
 * What pushing a license key to the running core achieved.
 */
sealed class SetLicenseOutcome {
    /** The core applied the key; the resulting license status, if any, is attached. */
    data class Applied(val license: LicenseInfo?) : SetLicenseOutcome()

    /** No request was sent. */
    object NotSent : SetLicenseOutcome()

    /** The request failed; the cause says why. */
    data class Failed(val cause: Throwable) : SetLicenseOutcome()
}
