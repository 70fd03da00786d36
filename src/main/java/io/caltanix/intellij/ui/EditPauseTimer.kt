/*
 * Handle to a timer that callers can either restart or stop.
 */
package io.caltanix.intellij.ui

interface EditPauseTimer {
    fun restart()
    fun stop()
}
