package io.caltanix.intellij.ui.panels

import com.intellij.ide.BrowserUtil

internal object TargetHealthPanelFindingTableClosure17 : (String) -> Unit {
    override fun invoke(url: String) {
        BrowserUtil.browse(url)
    }
}
