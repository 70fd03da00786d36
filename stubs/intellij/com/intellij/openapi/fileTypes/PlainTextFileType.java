// Stand-in for the IntelliJ Platform: PlainTextFileType singleton.
package com.intellij.openapi.fileTypes;

public final class PlainTextFileType implements FileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    private PlainTextFileType() {
    }

    @Override
    public String toString() {
        return "PLAIN_TEXT";
    }
}
