package io.caltanix.intellij.ui.components

object FilterableTableClosure : (Any?) -> List<Nothing> {
    override fun invoke(it: Any?): List<Nothing> = emptyList()
}
