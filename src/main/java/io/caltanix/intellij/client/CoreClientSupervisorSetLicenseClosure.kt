/*
 * Acts as the completion callback for a setLicense request. A failure is logged and reported as
 * Failed. Otherwise the result is parsed, passed to the owner and reported as Applied.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode
import io.caltanix.intellij.ui.model.LicenseParser
import java.util.concurrent.CompletableFuture

/** Records workflow/setLicense completion using the owning supervisor's license callback. */
internal class CoreClientSupervisorSetLicenseClosure(
    private val outcome: CompletableFuture<SetLicenseOutcome>,
    private val owner: CoreClientSupervisor,
) : (JsonNode?, Throwable?) -> Unit {

    override fun invoke(result: JsonNode?, failure: Throwable?) {
        // On failure the owner is not notified, but the future is still completed with the error.
        if (failure != null) {
            CoreClientSupervisor.LOG.warn("workflow/setLicense failed", failure)
            outcome.complete(SetLicenseOutcome.Failed(failure))
            return
        }
        val license = LicenseParser.parse(result)
        owner.onLicense(license)
        outcome.complete(SetLicenseOutcome.Applied(license))
    }
}
