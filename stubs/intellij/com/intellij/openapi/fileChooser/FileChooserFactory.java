// Stand-in for the IntelliJ Platform: FileChooserFactory making save dialogs from a JFileChooser.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import java.io.File;
import java.util.Locale;

public final class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    private FileChooserFactory() {
    }

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return filename -> FileChooser.onEdt(() -> {
            JFileChooser chooser = FileChooser.createChooser(descriptor);
            if (filename != null && !filename.isEmpty()) chooser.setSelectedFile(new File(filename));
            while (true) {
                // The dialog is owned by whatever window is active, and the project argument is
                // ignored, whereas IntelliJ uses the project to choose the dialog's parent.
                int answer = chooser.showSaveDialog(FileChooser.activeWindow());
                File chosen = chooser.getSelectedFile();
                if (answer != JFileChooser.APPROVE_OPTION || chosen == null) return null;
                chosen = withExtension(chosen, descriptor.extensions);
                if (chosen.exists()) {
                    int replace = JOptionPane.showConfirmDialog(FileChooser.activeWindow(),
                            chosen.getName() + " already exists. Replace it?", descriptor.getTitle(),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (replace != JOptionPane.YES_OPTION) continue;
                }
                return new VirtualFileWrapper(chosen);
            }
        });
    }

    /** Adds the first extension when the name has none of the allowed ones. */
    private static File withExtension(File file, String[] extensions) {
        if (extensions.length == 0) return file;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) return file;
        }
        return new File(file.getPath() + "." + extensions[0]);
    }
}
