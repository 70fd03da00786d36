// Stand-in for the IntelliJ Platform: FileChooserDescriptor telling a JFileChooser what may be chosen.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    final boolean chooseFiles;
    final boolean chooseFolders;
    /** File extensions (without the dot) the chooser shows; empty for any. */
    String[] extensions = new String[0];
    private String title = "";
    private String description = "";

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }

    public FileChooserDescriptor withTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public FileChooserDescriptor withDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
