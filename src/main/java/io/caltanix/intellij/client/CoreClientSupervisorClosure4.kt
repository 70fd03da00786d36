package io.caltanix.intellij.client

internal object CoreClientSupervisorClosure4 : (String?) -> Unit {
    override fun invoke(it: String?) = Unit
}
