package io.caltanix.intellij.ui.panels

import io.caltanix.intellij.ui.model.GitRepoInspection
import java.util.concurrent.CompletableFuture

internal class OrgObjectSelectionPanelSourceSideClosure2(
    private val panel: OrgObjectSelectionPanel,
) : (String) -> CompletableFuture<GitRepoInspection> {

    override fun invoke(it: String) : CompletableFuture<GitRepoInspection> = this.panel.onInspectRepo(it)

}
