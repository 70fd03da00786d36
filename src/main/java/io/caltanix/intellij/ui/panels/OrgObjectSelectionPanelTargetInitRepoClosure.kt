/*
 * Forwards a local path to the panel's onInitRepo and returns that call's CompletableFuture of
 * GitRepoInspection as is.
 */
package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.GitRepoInspection
import java.util.concurrent.CompletableFuture

internal class OrgObjectSelectionPanelTargetInitRepoClosure(private val panel: OrgObjectSelectionPanel) : (String) -> CompletableFuture<GitRepoInspection> {
    override fun invoke(localPath: String) = panel.onInitRepo(localPath)
}
