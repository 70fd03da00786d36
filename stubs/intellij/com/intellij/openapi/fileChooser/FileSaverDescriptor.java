// Stand-in for the IntelliJ Platform: FileSaverDescriptor for a save dialog with extension filters.
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, false);
        withTitle(title);
        withDescription(description);
        this.extensions = extensions == null ? new String[0] : extensions.clone();
    }
}
