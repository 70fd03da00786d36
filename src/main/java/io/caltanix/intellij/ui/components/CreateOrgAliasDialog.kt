/*
 * Any edit to either text field or any radio change calls refreshState, which enables the URL
 * field only for My Domain and enables OK only when newOrgAliasIsComplete accepts the inputs.
 * After OK, showAndGetResult trims the alias and passes the untrimmed URL text, with the chosen
 * target, to instanceUrlFor; on cancel it returns null.
 */
package io.caltanix.intellij.ui.components

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI

import io.caltanix.intellij.ui.CaltanixBundle
import io.caltanix.intellij.ui.model.LoginTarget
import io.caltanix.intellij.ui.model.NewOrgAlias
import io.caltanix.intellij.ui.model.instanceUrlFor
import io.caltanix.intellij.ui.model.newOrgAliasIsComplete

import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JRadioButton
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * "Create org alias" dialog: collects a name, the target org type, and, for My Domain,
 * the instance URL.
 */
class CreateOrgAliasDialog(parent: Component) : DialogWrapper(parent, false) {
    private val aliasField =
        JBTextField().apply {
            name = "newAliasField"
        }
    private val urlField =
        JBTextField().apply {
            name = "newAliasUrlField"
        }
    /**
     * Production starts selected, so a fresh dialog resolves to PRODUCTION and the URL field
     * begins disabled.
     */
    private val production =
        JRadioButton(LoginTarget.PRODUCTION.title, true).apply { name = "newAliasProductionRadio" }
    private val sandbox =
        JRadioButton(LoginTarget.SANDBOX.title).apply { name = "newAliasSandboxRadio" }
    private val myDomain =
        JRadioButton(LoginTarget.MY_DOMAIN.title).apply { name = "newAliasMyDomainRadio" }

    init {
        title = CaltanixBundle.message("selection.org.newAliasTitle")
        // The group keeps the three radios mutually exclusive, which selectedTarget relies on when
        // it checks them in order.
        ButtonGroup().apply {
            add(production)
            add(sandbox)
            add(myDomain)
        }
        listOf(production, sandbox, myDomain).forEach { it.addActionListener { refreshState() } }
        // Every insert, remove or attribute change in either field re-validates, so OK tracks each
        // keystroke.
        listOf(aliasField, urlField).forEach { field ->
            field.document.addDocumentListener(
                object : DocumentListener {
                    override fun insertUpdate(e: DocumentEvent) = refreshState()

                    override fun removeUpdate(e: DocumentEvent) = refreshState()

                    override fun changedUpdate(e: DocumentEvent) = refreshState()
                },
            )
        }
        init()
        // Listeners fire only on later changes, so the starting states are set here once, after
        // init() has built the panel through createCenterPanel.
        refreshState()
    }

    override fun createCenterPanel(): JComponent {
        // Two-column grid: labels in column 0, inputs in column 1; rows 1 to 3 hold the radios
        // with only row 1 labelled, and the hint sits below the URL in row 5.
        val panel = JBPanel<JBPanel<*>>(GridBagLayout())
        panel.add(JBLabel(CaltanixBundle.message("selection.org.newAliasName")), labelConstraints(0))
        panel.add(aliasField, fieldConstraints(0))
        panel.add(JBLabel(CaltanixBundle.message("selection.org.newAliasTarget")), labelConstraints(1))
        panel.add(production, fieldConstraints(1))
        panel.add(sandbox, fieldConstraints(2))
        panel.add(myDomain, fieldConstraints(3))
        panel.add(JBLabel(CaltanixBundle.message("selection.org.newAliasUrl")), labelConstraints(4))
        panel.add(urlField, fieldConstraints(4))
        panel.add(JBLabel(CaltanixBundle.message("selection.org.newAliasHint")), fieldConstraints(5))
        return panel
    }

    override fun getPreferredFocusedComponent(): JComponent = aliasField

    /** The completed request, or null if the operator cancelled. */
    fun showAndGetResult(): NewOrgAlias? {
        // showAndGet returns false when the dialog is cancelled.
        if (!showAndGet()) return null
        val target = selectedTarget()
        return NewOrgAlias(
            alias = aliasField.text.trim(),
            instanceUrl = instanceUrlFor(target, urlField.text),
        )
    }

    /**
     * Falls back to PRODUCTION when neither Sandbox nor My Domain is selected.
     */
    private fun selectedTarget(): LoginTarget =
        when {
            sandbox.isSelected -> LoginTarget.SANDBOX
            myDomain.isSelected -> LoginTarget.MY_DOMAIN
            else -> LoginTarget.PRODUCTION
        }

    /** Enables the instance-URL field only for My Domain, and gates OK on a complete request. */
    private fun refreshState() {
        val target = selectedTarget()
        // Disabled, not cleared: text typed for My Domain stays if the target is switched and
        // back.
        urlField.isEnabled = target == LoginTarget.MY_DOMAIN
        // Gets the raw alias text; trimming happens only in showAndGetResult.
        isOKActionEnabled = newOrgAliasIsComplete(aliasField.text, target, urlField.text)
    }

    /**
     * Label cells sit left-aligned with no extra width, 3 scaled pixels above and below and 8 to
     * the right.
     */
    private fun labelConstraints(y: Int) =
        GridBagConstraints().apply {
            gridx = 0
            gridy = y
            weightx = 0.0
            anchor = GridBagConstraints.WEST
            insets = Insets(JBUI.scale(3), 0, JBUI.scale(3), JBUI.scale(8))
        }

    /**
     * Input cells take all extra width and stretch horizontally.
     */
    private fun fieldConstraints(y: Int) =
        GridBagConstraints().apply {
            gridx = 1
            gridy = y
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.WEST
            insets = Insets(JBUI.scale(3), 0, JBUI.scale(3), 0)
        }
}
