/*
 * Always answers true, so progress details are shown without consulting any setting.
 */
package io.caltanix.intellij.ui

internal object CaltanixPanelShowProgressDetailsClosure : () -> Boolean {
    override fun invoke(): Boolean = true
}
