package io.caltanix.intellij.ui.model

/**
 * Permission containers the FLS container dialog can row over: Permission Set vs. Profile.
 */
enum class FlsContainerKind { PERMISSION_SET, PROFILE }
