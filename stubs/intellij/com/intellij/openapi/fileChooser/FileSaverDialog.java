// Stand-in for the IntelliJ Platform: FileSaverDialog asking where to save a file.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;
import org.jetbrains.annotations.Nullable;

public interface FileSaverDialog {
    /** Shows the dialog with filename proposed; null when cancelled. */
    @Nullable VirtualFileWrapper save(@Nullable String filename);
}
