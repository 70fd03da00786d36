// Stand-in for the IntelliJ Platform: Document, a text held in a Swing PlainDocument that text areas can show.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document {
    private final PlainDocument text = new PlainDocument();
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean replacing;

    /** A document holding text, with line separators turned into \n as an editor does. */
    public Document(CharSequence initialText) {
        try {
            text.insertString(0, normalize(initialText), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        text.addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                if (!replacing) fireChanged();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                if (!replacing) fireChanged();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
    }

    public String getText() {
        try {
            return text.getText(0, text.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces the whole text (shown at once in any text area on this document); listeners get one event. */
    public void setText(CharSequence newText) {
        replacing = true;
        try {
            text.replace(0, text.getLength(), normalize(newText), null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        } finally {
            replacing = false;
        }
        fireChanged();
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    /** The Swing document a JTextArea shows and edits (typing there reaches this document's listeners). */
    public javax.swing.text.Document getSwingDocument() {
        return text;
    }

    private void fireChanged() {
        DocumentEvent event = new DocumentEvent(this);
        for (DocumentListener listener : listeners) {
            listener.documentChanged(event);
        }
    }

    private static String normalize(CharSequence s) {
        return s == null ? "" : s.toString().replace("\r\n", "\n").replace('\r', '\n');
    }
}
