// Stand-in for the IntelliJ Platform: VirtualFile wrapping a java.io.File.
package com.intellij.openapi.vfs;

import java.io.File;

public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file.getAbsoluteFile();
    }

    /**
     * Keeps the system separator in this stub, unlike the IntelliJ Platform, whose VirtualFile
     * paths always use '/'.
     */
    public String getPath() {
        return file.getPath();
    }

    @Override
    public String toString() {
        return "file://" + getPath();
    }
}
