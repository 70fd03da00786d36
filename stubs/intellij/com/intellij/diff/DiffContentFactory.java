// Stand-in for the IntelliJ Platform: DiffContentFactory making read-only, editable and empty diff sides.
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public final class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    private DiffContentFactory() {
    }

    /**
     * Here a static singleton, while the platform's getInstance looks the factory up as an
     * application service.
     */
    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    /** A read-only text side. */
    public DocumentContent create(Project project, String text, FileType type) {
        // The project argument is ignored in this stub.
        return new TextContent(new Document(text), type, false);
    }

    /** A text side the user may edit. */
    public DocumentContent createEditable(Project project, String text, FileType type) {
        return new TextContent(new Document(text), type, true);
    }

    /** A side with nothing in it. */
    public DiffContent createEmpty() {
        return new EmptyContent();
    }

    static final class TextContent implements DocumentContent {
        private final Document document;
        final FileType fileType;
        final boolean editable;

        TextContent(Document document, FileType fileType, boolean editable) {
            this.document = document;
            this.fileType = fileType;
            this.editable = editable;
        }

        @Override
        public Document getDocument() {
            return document;
        }
    }

    static final class EmptyContent implements DiffContent {
    }
}
