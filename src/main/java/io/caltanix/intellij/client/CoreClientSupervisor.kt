package io.caltanix.intellij.client

/** Status line explaining why the license key was not applied; null when it was applied. */
fun reasonFor(outcome: SetLicenseOutcome): String? = when (outcome) {
    is SetLicenseOutcome.Applied -> null
    is SetLicenseOutcome.NotSent ->
        "The license key was not applied: the core process was not running."
    is SetLicenseOutcome.Failed ->
        "The license key was not applied: the core did not confirm the request."
}
