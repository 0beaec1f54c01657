/*
 * Wraps a JTextComponent for scripts. Each public operation is encoded as an action code plus
 * optional text and up to two positions. These are packed into a PrivilegedEDTAction and run
 * through V2CScriptApp.performPrivilegedEDTAction, whose return value becomes the method's result.
 * run() dispatches on the code: getters return a String or an Integer, and setters return null.
 * When vParentComboBox is set, setText and setSelText take effect only if that combo box is
 * enabled and editable.
 */
package org.welrazo.v2c;

import java.awt.im.InputContext;
import java.security.PrivilegedAction;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * スクリプトに公開するテキストコンポーネントの簡易抽象化クラス
 */
public final class V2CScriptTextComp
{
	static V2CScriptTextComp createScriptTextComp(JTextComponent jTextComponent)
	{
		// A null component yields no wrapper rather than a wrapper around null.
		return jTextComponent!=null?new V2CScriptTextComp(jTextComponent):null;
	}

	private V2CScriptTextComp(JTextComponent jTextComponent) { this.jTextComponent=jTextComponent; }

	/**
	 * Delegates to getText, so converting the wrapper to a string gives the component's current
	 * text.
	 */
	public String toString() { return getText(); }

	public String getText()
	{
		return (String)performPrivilegedEDTAction(ACTION_GETTEXT);
	}

	/**
	 * 選択範囲の置換ではなく、コンポーネント全体への変更
	 */
	public void setText(String sText)
	{
		// The position arguments are unused for text actions, so zeros are passed.
		performPrivilegedEDTAction(ACTION_SETTEXT,sText,0,0);
	}

	public String getSelText()
	{
		return (String)performPrivilegedEDTAction(ACTION_GETSELTEXT);
	}

	public void setSelText(String sText)
	{
		performPrivilegedEDTAction(ACTION_REPLACESELTEXT,sText,0,0);
	}

	public void copy()
	{
		performPrivilegedEDTAction(ACTION_COPY);
	}

	public void paste()
	{
		performPrivilegedEDTAction(ACTION_PASTE);
	}

	public void cut()
	{
		performPrivilegedEDTAction(ACTION_CUT);
	}

	public int getCaretPos()
	{
		return ((Integer)performPrivilegedEDTAction(ACTION_GETCARETPOS)).intValue();
	}

	public void setCaretPos(int iCaretPos)
	{
		// Out-of-range positions are clamped in run(), not here.
		performPrivilegedEDTAction(ACTION_SETCARETPOS,null,iCaretPos,0);
	}

	//JTextComponent 拡張

	private void endComposition()
	{
		InputContext inputContext=jTextComponent.getInputContext();
		if(inputContext!=null) inputContext.endComposition();
	}

	public int getSelStart()
	{
		return ((Integer)performPrivilegedEDTAction(ACTION_GETSELSTART)).intValue();
	}

	public void setSelStart(int iSelStart)
	{
		performPrivilegedEDTAction(ACTION_SETSELSTART,null,iSelStart,0);
	}

	public int getSelEnd()
	{
		return ((Integer)performPrivilegedEDTAction(ACTION_GETSELEND)).intValue();
	}

	public void setSelEnd(int iSelEnd)
	{
		performPrivilegedEDTAction(ACTION_SETSELEND,null,iSelEnd,0);
	}

	public void select(int iSelStart,int iSelEnd)
	{
		// Each end is clamped separately before the call reaches select.
		performPrivilegedEDTAction(ACTION_SELECT,null,iSelStart,iSelEnd);
	}

	private JTextComponent jTextComponent;
	/**
	 * Set by package code; while non-null, it gates the two text-writing actions.
	 */
	JComboBox vParentComboBox;

	/**
	 * Fills unused text and position slots with null and zero.
	 */
	private Object performPrivilegedEDTAction(int iAction) { return performPrivilegedEDTAction(iAction,null,0,0); }

	private Object performPrivilegedEDTAction(int iAction,String sText,int iCaretPos,int iCaretPos2)
	{
		return V2CScriptApp.performPrivilegedEDTAction(new PrivilegedEDTAction(iAction,sText,iCaretPos,iCaretPos2));
	}

	private class PrivilegedEDTAction implements PrivilegedAction
	{
		final int iAction;
		final String sTextToSet;
		final int iCaretPos;
		final int iCaretPos2;

		PrivilegedEDTAction(int iAction,String sTextToSet,int iCaretPos,int iCaretPos2)
		{
			this.iAction=iAction;
			this.sTextToSet=sTextToSet;
			this.iCaretPos=iCaretPos;
			this.iCaretPos2=iCaretPos2;
		}

		public Object run()
		{
			JTextComponent jTextComponent1=jTextComponent;
			// The length is measured before the action runs and serves as the upper bound for
			// every clamped position.
			int iLen=jTextComponent1.getText().length();

			try
			{
				switch(iAction)
				{
					case ACTION_GETTEXT:
					return jTextComponent1.getText();

					case ACTION_SETTEXT:
					// Replaces the whole text, not just the selection, and only when there is no
					// combo box or the combo box accepts edits.
					if(vParentComboBox==null || (vParentComboBox.isEnabled() && vParentComboBox.isEditable())) jTextComponent1.setText(sTextToSet);
					break;

					case ACTION_GETSELTEXT:
					return jTextComponent1.getSelectedText();

					case ACTION_REPLACESELTEXT:
					// Uses JTextComponent.replaceSelection, so with no selection the text is
					// inserted at the caret.
					if(vParentComboBox==null || (vParentComboBox.isEnabled() && vParentComboBox.isEditable())) jTextComponent1.replaceSelection(sTextToSet);
					break;

					case ACTION_COPY:
					jTextComponent1.copy();
					break;

					case ACTION_PASTE:
					jTextComponent1.paste();
					break;

					case ACTION_CUT:
					jTextComponent1.cut();
					break;

					case ACTION_GETCARETPOS:
					// Position getters box the int so it can travel back through the Object return
					// value.
					return new Integer(jTextComponent1.getCaretPosition());

					case ACTION_SETCARETPOS:
					// For example, with text "abc", setCaretPos(7) places the caret at 3.
					jTextComponent1.setCaretPosition(restrictRange(iCaretPos,iLen));
					break;

					case ACTION_GETSELSTART:
					return new Integer(jTextComponent1.getSelectionStart());

					case ACTION_SETSELSTART:
					jTextComponent1.setSelectionStart(restrictRange(iCaretPos,iLen));
					break;

					case ACTION_GETSELEND:
					return new Integer(jTextComponent1.getSelectionEnd());

					case ACTION_SETSELEND:
					jTextComponent1.setSelectionEnd(restrictRange(iCaretPos,iLen));
					return null;

					case ACTION_SELECT:
					// For example, select(5,-1) on "abc" becomes select(3,3).
					jTextComponent1.select(restrictRange(iCaretPos,iLen),restrictRange(iCaretPos2,iLen));
					break;
				}
			}
			catch(Exception e) {}
			// Setters, and any action that threw an exception, fall through to this null.
			return null;
		}

		//範囲外の位置はテキスト末尾に丸める
		private int restrictRange(int iTarget,int iLen)
		{
			// Any value below 0 or above the length maps to the length. For example, with length
			// 3: 2 stays 2, 3 stays 3, 7 becomes 3 and -1 becomes 3.
			return iTarget>=0 && iTarget<=iLen?iTarget:iLen;
		}
	}

	/**
	 * Dispatch codes for run(); they only need to be distinct.
	 */
	private static final int ACTION_GETTEXT=0;
	private static final int ACTION_SETTEXT=1;
	private static final int ACTION_GETSELTEXT=2;
	private static final int ACTION_REPLACESELTEXT=3;
	private static final int ACTION_COPY=4;
	private static final int ACTION_PASTE=5;
	private static final int ACTION_CUT=6;
	private static final int ACTION_GETCARETPOS=7;
	private static final int ACTION_SETCARETPOS=8;
	private static final int ACTION_GETSELSTART=9;
	private static final int ACTION_SETSELSTART=10;
	private static final int ACTION_GETSELEND=11;
	private static final int ACTION_SETSELEND=12;
	private static final int ACTION_SELECT=13;
}
