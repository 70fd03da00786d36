/*
 * Opens the given URL in a browser through the platform's BrowserUtil.
 */
package io.caltanix.intellij.ui.panels

import com.intellij.ide.BrowserUtil

internal object TargetHealthPanelOpenRecordUrlClosure : (String) -> Unit {
    override fun invoke(url: String) {
        BrowserUtil.browse(url)
    }
}
