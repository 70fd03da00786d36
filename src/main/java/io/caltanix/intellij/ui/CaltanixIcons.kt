/*
 * Loads the tool window icon from a classpath SVG resource, resolved relative to this object's
 * class.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object CaltanixIcons {
    @JvmField
    val ToolWindow: Icon = IconLoader.getIcon("/icons/caltanix-toolwindow.svg", CaltanixIcons::class.java)
}
