/*
 * Registers itself for both input method and document events on a text component. It tracks IME
 * composition by comparing committed and total characters in the latest input method event.
 * Subclasses override changedUpdate, which also receives insert and remove events.
 */
package org.welrazo.v2c;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.im.InputContext;
import java.text.AttributedCharacterIterator;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * tracks text composition in IME
 */
abstract class V2CTextChangeListener
        implements InputMethodListener, DocumentListener {
    final JTextComponent jTextComponent;
    /**
     * count of committed characters.
     * "ABC" -> 3 characters committed
     * "aki" -> 0 characters committed
     */
    int nCommittedCharacterCount;
    /**
     * count of combined characters.
     * "ABC" -> 3 characters combined
     * "aki" -> 3 characters combined
     */
    int nCombinedCharacterCount;

    /**
     * Listens to the document present at construction; a document set later is not observed.
     */
    public V2CTextChangeListener(JTextComponent jTextComponent) {
        this.jTextComponent = jTextComponent;
        jTextComponent.addInputMethodListener(this);
        jTextComponent.getDocument().addDocumentListener(this);
    }

    /**
     * Composing while some characters are uncommitted; 3 combined with 0 committed gives true.
     */
    boolean isComposing() {
        return nCommittedCharacterCount != nCombinedCharacterCount;
    }

    void endComposition() {
        if (isComposing()) {
            InputContext inputContext =
                    jTextComponent.getInputContext();
            if (inputContext != null) {
                inputContext.endComposition();
            }
        }
    }

    public void inputMethodTextChanged(InputMethodEvent event) {
        nCommittedCharacterCount = event.getCommittedCharacterCount();
        final AttributedCharacterIterator text = event.getText();
        // Null text counts as zero characters, so a commit-only event with null text and 0
        // committed ends the composing state.
        nCombinedCharacterCount = text != null
                ? text.getEndIndex() - text.getBeginIndex() : 0;
    }

    public void caretPositionChanged(InputMethodEvent event) {
    }

    public void insertUpdate(DocumentEvent event) {
        changedUpdate(event);
    }

    public void removeUpdate(DocumentEvent event) {
        changedUpdate(event);
    }

    public void changedUpdate(DocumentEvent event) {
    }
}
