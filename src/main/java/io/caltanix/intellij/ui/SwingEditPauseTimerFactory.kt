/*
 * Builds one-shot Swing timers for EditPauseTimer: each restart resets the full delay, so the
 * action runs only once calls pause that long.
 */
package io.caltanix.intellij.ui

import javax.swing.Timer

object SwingEditPauseTimerFactory : EditPauseTimerFactory {
    override fun create(delayMillis: Int, action: () -> Unit): EditPauseTimer {
        val timer =
            Timer(delayMillis) {
                action()
            }.apply {
                // Non-repeating, so each restart yields at most one action call.
                isRepeats = false
            }
        return object : EditPauseTimer {
            override fun restart() {
                timer.restart()
            }

            override fun stop() {
                timer.stop()
            }
        }
    }
}
