// Stand-in for the IntelliJ Platform: DocumentListener told of each change of a Document.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
    default void documentChanged(DocumentEvent event) {
    }
}
