/*
 * Function value that takes license information and discards it, returning Unit even for null.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.ui.model.LicenseInfo

internal object CoreClientSupervisorLicenseClosure : (LicenseInfo?) -> Unit {
    override fun invoke(it: LicenseInfo?) = Unit
}
