// Stand-in for the IntelliJ Platform: XmlFileType singleton.
package com.intellij.ide.highlighter;

import com.intellij.openapi.fileTypes.FileType;

public final class XmlFileType implements FileType {
    public static final XmlFileType INSTANCE = new XmlFileType();

    private XmlFileType() {
    }

    @Override
    public String toString() {
        return "XML";
    }
}
