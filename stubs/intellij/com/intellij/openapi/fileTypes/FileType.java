// Stand-in for the IntelliJ Platform: FileType, a marker for the kind of a text.
package com.intellij.openapi.fileTypes;

public interface FileType {
}
