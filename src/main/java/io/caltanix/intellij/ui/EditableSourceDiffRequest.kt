package io.caltanix.intellij.ui

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.SimpleDiffRequest

internal class EditableSourceDiffRequest(
    title: String,
    left: DiffContent,
    right: DiffContent,
    leftTitle: String,
    rightTitle: String,
    private val baseline: String,
    private val onClosed: () -> Unit,
    private val onEdited: (String) -> Unit,
) : SimpleDiffRequest(title, left, right, leftTitle, rightTitle) {
    override fun onAssigned(isAssigned: Boolean) {
        super.onAssigned(isAssigned)
        if (isAssigned) return

        // Detached from the viewer: pass on the left-side text if it differs from the baseline, then report closing.
        val current = (contents.getOrNull(0) as? DocumentContent)?.document?.text
        if (current != null && isBodyEdited(baseline, current)) onEdited(current)
        onClosed()
    }
}
