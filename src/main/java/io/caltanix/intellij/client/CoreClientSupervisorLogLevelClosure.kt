/*
 * Supplier that always returns the wire identifier of the standard log level.
 */
package io.caltanix.intellij.client

import io.caltanix.intellij.settings.LogLevel

internal object CoreClientSupervisorLogLevelClosure : () -> String {
    override fun invoke(): String = LogLevel.STANDARD.wireId
}
