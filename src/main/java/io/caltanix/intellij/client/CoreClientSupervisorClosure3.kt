package io.caltanix.intellij.client

internal object CoreClientSupervisorClosure3 : () -> String {
    override fun invoke(): String = "standard"
}
