package io.caltanix.intellij.client

internal object CoreClientSupervisorClosure2 : () -> Boolean {
    override fun invoke(): Boolean = true
}
