/*
 * Replaces the delete-previous-character action: when nothing is selected and the caret is at the
 * start of the text, it returns without calling the wrapped action; in every other case the
 * wrapped action runs.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.text.Caret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public class V2CNoBeepDeletePrevAction extends TextAction {

    final Action acOriginal;

    public V2CNoBeepDeletePrevAction(Action acOriginal) {
        super(DefaultEditorKit.deletePrevCharAction);
        this.acOriginal = acOriginal;
    }

    public void actionPerformed(ActionEvent ev) {
        JTextComponent target = getTextComponent(ev);
        if (target != null && target.isEditable()) {
            target.getDocument();
            Caret caret = target.getCaret();
            int dot = caret.getDot();
	    int mark = caret.getMark();
            // Equal dot and mark mean nothing is selected; at position 0 there is nothing to
            // delete.
            if (dot == mark) {
                if (dot <= 0) return;
            }
        }
	if (acOriginal != null) acOriginal.actionPerformed(ev);
    }
}
