/*
 * Function value that takes an optional log path and ignores it, null included.
 */
package io.caltanix.intellij.client

internal object CoreClientSupervisorLogPathClosure : (String?) -> Unit {
    override fun invoke(it: String?) = Unit
}
