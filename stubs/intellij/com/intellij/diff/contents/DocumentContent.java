// Stand-in for the IntelliJ Platform: DocumentContent, a diff side holding a Document.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;

public interface DocumentContent extends DiffContent {
    Document getDocument();
}
