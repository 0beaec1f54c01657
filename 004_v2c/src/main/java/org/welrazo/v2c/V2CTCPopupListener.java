/*
 * Chooses the popup menu for a text component that does not take focus, depending on whether it
 * has a selection.
 */
package org.welrazo.v2c;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/* V2CTCPopupListener.java

   フォーカスされないテキストコンポーネント用の
   ポップアップメニューを出すMouseListener。
   テキストが選択されているときは選択テキスト用の
   メニューを出す。

*/

public class V2CTCPopupListener extends V2CPopupListener {

    final JTextComponent jTextComponent;

    public V2CTCPopupListener(JTextComponent jTextComponent) {

	super("UnfocusableTextComponent", jTextComponent);
	this.jTextComponent = jTextComponent;
    }

    JPopupMenu getPopupMenu(MouseEvent e) {
	JTextComponent c = jTextComponent;
	// Equal selection start and end means nothing is selected, so the parent's menu is used.
	return c.getSelectionStart() == c.getSelectionEnd() ?
	    super.getPopupMenu(e) :
	    V2CMain.getPopupMenu("TCSelText");

    }
}
