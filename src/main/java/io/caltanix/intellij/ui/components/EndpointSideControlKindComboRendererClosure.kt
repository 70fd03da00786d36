package io.caltanix.intellij.ui.components

import com.intellij.ui.components.JBLabel

/** Label renderer for the kind list (plain title text, GitHub shown disabled). */
internal object EndpointSideControlKindComboRendererClosure : (JBLabel, EndpointKindOption?, Int) -> Unit {
    /**
     * A null value renders as empty text; every option except GitHub stays enabled, null included.
     */
    override fun invoke(label: JBLabel, value: EndpointKindOption?, index: Int) {
        label.text = value?.title ?: ""
        label.isEnabled = value != EndpointKindOption.GITHUB
    }
}
