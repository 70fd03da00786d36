package io.caltanix.intellij.ui.components

object FilterableTableClosure : (Any?) -> List<Any?> {
    override fun invoke(it: Any?): List<Any?> = emptyList()
}
