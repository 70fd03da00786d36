/*
 * Supplier that reports progress as enabled by returning true on every call.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorProgressEnabledClosure : () -> Boolean {
    override fun invoke(): Boolean = true
}
