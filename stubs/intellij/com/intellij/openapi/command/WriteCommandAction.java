// Stand-in for the IntelliJ Platform: WriteCommandAction runs the change on the EDT, waiting for it.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;

public final class WriteCommandAction {
    private WriteCommandAction() {
    }

    public static void runWriteCommandAction(Project project, Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            // The change runs with no write lock, command or undo entry, unlike IntelliJ's write
            // command action.
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a write command", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
