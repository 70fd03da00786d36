/*
 * Marks whether a container already exists or is new.
 */
package io.caltanix.intellij.ui.model

enum class ContainerPresence { EXISTING, NEW }
