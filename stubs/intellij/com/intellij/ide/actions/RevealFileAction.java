// Stand-in for the IntelliJ Platform: RevealFileAction showing files and folders through java.awt.Desktop.
package com.intellij.ide.actions;

import java.awt.Desktop;
import java.io.File;

public final class RevealFileAction {
    private RevealFileAction() {
    }

    /** Shows the file in the system file manager, or else opens its folder. */
    public static void openFile(File file) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                    desktop.browseFileDirectory(file);
                    return;
                }
                File folder = file.getAbsoluteFile().getParentFile();
                if (folder != null && desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(folder);
                    return;
                }
            }
        } catch (Exception e) {
            System.err.println("RevealFileAction: cannot reveal " + file.getAbsolutePath() + " (" + e + ")");
            return;
        }
        // Without desktop support this stub only prints the path, while the platform reveals it
        // through the system's own commands.
        System.err.println("RevealFileAction: reveal " + file.getAbsolutePath());
    }

    public static void openDirectory(File directory) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(directory);
                return;
            }
        } catch (Exception e) {
            System.err.println("RevealFileAction: cannot open " + directory.getAbsolutePath() + " (" + e + ")");
            return;
        }
        System.err.println("RevealFileAction: open " + directory.getAbsolutePath());
    }
}
