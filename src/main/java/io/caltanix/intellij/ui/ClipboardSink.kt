/*
 * Receives strings to be copied, hiding how the copy is carried out.
 */
package io.caltanix.intellij.ui

interface ClipboardSink {
    fun copy(value: String)
}
