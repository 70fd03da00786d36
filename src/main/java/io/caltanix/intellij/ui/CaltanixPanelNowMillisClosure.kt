/*
 * Supplies the current wall-clock time in epoch milliseconds on every invocation.
 */
package io.caltanix.intellij.ui

internal object CaltanixPanelNowMillisClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
