package io.caltanix.intellij.client

internal object CoreClientSupervisorLogLevelClosure : () -> String {
    override fun invoke(): String = "standard"
}
