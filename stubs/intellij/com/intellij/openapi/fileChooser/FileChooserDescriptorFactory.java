// Stand-in for the IntelliJ Platform: FileChooserDescriptorFactory for single-file and single-folder choosers.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
    private FileChooserDescriptorFactory() {
    }

    public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false);
        descriptor.extensions = new String[] {extension};
        return descriptor;
    }

    public static FileChooserDescriptor createSingleFolderDescriptor() {
        return new FileChooserDescriptor(false, true);
    }
}
