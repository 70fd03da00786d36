/*
 * Builds a notice label and four buttons once and adds them in a fixed order; after that, render
 * only changes their visibility, the Deploy tooltip and the notice text for the current screen and
 * target kind. Next clicks call onNext, and each deploy-style button calls onDeploy with its own
 * DeployMode. Enabled state is kept apart in enabledByScreen and reapplied after every render, so
 * a render never re-enables buttons the screen has disabled.
 */
package io.caltanix.intellij.ui.components

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.DeployMode
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JButton

/**
 * Deploy's bottom button row.
 *
 * Non-final screens show only the Next button. Org-target Review uses distinct
 * Validate, Best-effort, and Deploy actions; Git-target Review keeps a single
 * Deploy action.
 */
internal class DeployButtonRow(
    idPrefix: String,
    private val onNext: () -> Unit,
    private val onDeploy: (DeployMode) -> Unit,
) : JBPanel<DeployButtonRow>(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)) {

    private val nextButton = button("${idPrefix}NextButton", CaltanixBundle.message("common.next"), null) { onNext() }
    private val validateButton = button(
        name = "${idPrefix}ValidateButton",
        label = CaltanixBundle.message("review.deployButton.validate"),
        tooltip = CaltanixBundle.message("review.deployButton.validate.tooltip"),
        accessibleName = CaltanixBundle.message("review.deployMode.validateOnly"),
    ) { onDeploy(DeployMode.VALIDATE_ONLY) }
    private val deployButton = button(
        name = "${idPrefix}DeployButton",
        label = CaltanixBundle.message("review.deployButton.deploy"),
        tooltip = CaltanixBundle.message("review.deployButton.deploy.tooltip"),
        accessibleName = CaltanixBundle.message("review.deployMode.allOrNothing"),
    ) { onDeploy(DeployMode.ALL_OR_NOTHING) }
    private val bestEffortButton = button(
        name = "${idPrefix}BestEffortButton",
        label = CaltanixBundle.message("review.deployButton.bestEffort"),
        tooltip = CaltanixBundle.message("review.deployButton.bestEffort.tooltip"),
        accessibleName = CaltanixBundle.message("review.deployMode.bestEffort"),
    ) { onDeploy(DeployMode.BEST_EFFORT) }

    private val noticeLabel =
        JBLabel().apply {
            name = "${idPrefix}DeployModeNotice"
            isVisible = false
        }

    private var targetIsGit: Boolean = false
    private var enabledByScreen: Boolean = true

    init {
        isOpaque = false

        add(noticeLabel)
        add(validateButton)
        add(deployButton)
        add(bestEffortButton)
        add(nextButton)
        // Starts in the non-final org state, so only Next is visible and the notice is empty and
        // hidden.
        render(isFinalScreen = false, targetIsGit = false, bestEffortAllowed = true)
    }

    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        // FlowLayout skips hidden components, so the row can shrink to the short notice label.
        // This happens on org Review when records require best-effort and it is not allowed.
        // Taking Next's height keeps the row from collapsing in that case.
        return Dimension(base.width, maxOf(base.height, nextButton.preferredSize.height))
    }

    /**
     * Sets which buttons are visible for the current screen and target kind,
     * and updates the Deploy tooltip and the mode notice.
     *
     * Validate and Best-effort are org-target actions only. Validate hides when
     * records require best-effort; Best-effort hides when it is not allowed.
     * Git-target exports keep only the Deploy action.
     */
    fun render(
        isFinalScreen: Boolean,
        targetIsGit: Boolean,
        bestEffortAllowed: Boolean,
        recordsRequireBestEffort: Boolean = false,
    ) {
        this.targetIsGit = targetIsGit

        // Example: final screen with a Git target gives orgModes false, so Validate, Best-effort
        // and the notice stay hidden and Deploy shows whatever the records flag is.
        val orgModes = isFinalScreen && !targetIsGit
        nextButton.isVisible = !isFinalScreen
        validateButton.isVisible = orgModes && !recordsRequireBestEffort
        bestEffortButton.isVisible = orgModes && bestEffortAllowed
        // Example: on a final org screen with recordsRequireBestEffort true, Validate and Deploy
        // hide. Best-effort shows only if bestEffortAllowed. If it is not allowed, no button is
        // left and only the notice remains.
        deployButton.isVisible = isFinalScreen && (!orgModes || !recordsRequireBestEffort)

        noticeLabel.text = when {
            !orgModes -> ""
            recordsRequireBestEffort && !bestEffortAllowed ->
                CaltanixBundle.message("review.deployMode.recordsNeverProduction")
            recordsRequireBestEffort ->
                CaltanixBundle.message("review.deployMode.recordsBestEffortOnly")
            else -> ""
        }
        // An empty notice is hidden so it takes no room in the flow layout.
        noticeLabel.isVisible = noticeLabel.text.isNotEmpty()

        // Reset on every call because the target kind can change between renders.
        deployButton.toolTipText = if (targetIsGit) {
            CaltanixBundle.message("review.deployButton.git.tooltip")
        } else {
            CaltanixBundle.message("review.deployButton.deploy.tooltip")
        }

        applyEnabled()
        // Visibility changes alter the layout, so revalidate is needed before repainting.
        revalidate()
        repaint()
    }

    /** Enables or disables all buttons. */
    fun setButtonsEnabled(enabled: Boolean) {
        // Stored so that later render calls reapply the same enabled state.
        enabledByScreen = enabled
        applyEnabled()
    }

    private fun applyEnabled() {
        nextButton.isEnabled = enabledByScreen
        validateButton.isEnabled = enabledByScreen
        deployButton.isEnabled = enabledByScreen
        bestEffortButton.isEnabled = enabledByScreen
    }

    private fun button(
        name: String,
        label: String,
        tooltip: String?,
        accessibleName: String? = null,
        onClick: () -> Unit,
    ): JButton {
        val button = JButton(label)
        button.name = name
        // Keeps the button from becoming the root pane's default button, so Enter does not trigger
        // a deploy.
        button.isDefaultCapable = false
        // A null tooltip or accessible name leaves the JButton's own value unchanged.
        if (tooltip != null) button.toolTipText = tooltip
        if (accessibleName != null) button.accessibleContext.accessibleName = accessibleName
        button.addActionListener { onClick() }
        return button
    }

}
