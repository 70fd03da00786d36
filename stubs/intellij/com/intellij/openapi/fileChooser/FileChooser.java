// Stand-in for the IntelliJ Platform: FileChooser showing a JFileChooser.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public final class FileChooser {
    private FileChooser() {
    }

    /** Lets the user choose one file or folder as the descriptor says; null when cancelled. */
    public static @Nullable VirtualFile chooseFile(FileChooserDescriptor descriptor, @Nullable Project project,
                                                   @Nullable VirtualFile toSelect) {
        // This stub ignores the project argument and shows a Swing JFileChooser over the active
        // window, while the platform's chooseFile passes the project on to its own chooser dialog.
        return onEdt(() -> {
            JFileChooser chooser = createChooser(descriptor);
            if (toSelect != null) {
                File file = new File(toSelect.getPath());
                if (file.isDirectory() && !descriptor.chooseFolders) chooser.setCurrentDirectory(file);
                else chooser.setSelectedFile(file);
            }
            int answer = chooser.showOpenDialog(activeWindow());
            if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return null;
            return new VirtualFile(chooser.getSelectedFile());
        });
    }

    static JFileChooser createChooser(FileChooserDescriptor descriptor) {
        JFileChooser chooser = new JFileChooser();
        chooser.setName("fileChooser");
        chooser.setMultiSelectionEnabled(false);
        if (descriptor.chooseFolders && !descriptor.chooseFiles) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else if (descriptor.chooseFolders) {
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else {
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        if (descriptor.extensions.length > 0) {
            String label = "*." + String.join(", *.", descriptor.extensions);
            chooser.setFileFilter(new FileNameExtensionFilter(label, descriptor.extensions));
        }
        if (!descriptor.getTitle().isEmpty()) chooser.setDialogTitle(descriptor.getTitle());
        if (!descriptor.getDescription().isEmpty()) chooser.setToolTipText(descriptor.getDescription());
        return chooser;
    }

    /** The dialogs' parent: the active window, else the focused one (shared with Messages). */
    public static Window activeWindow() {
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window window = focus.getActiveWindow();
        return window != null ? window : focus.getFocusedWindow();
    }

    /** Runs on the EDT and waits for the result (shared with Messages). */
    public static <T> T onEdt(Supplier<T> action) {
        if (SwingUtilities.isEventDispatchThread()) return action.get();
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(action.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
        return result.get();
    }
}
