/*
 * A label whose background is the edited color and which acts as a color picker button. A click
 * opens a JColorChooser, and the chosen color goes through setColor, which records it in an
 * undo/redo history while the button is showing. performAction dispatches Copy, Paste, Undo and
 * Redo commands onto the same history. The save key and the default/override flags are read by
 * V2CColorSetting when presets are captured and restored.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;
import javax.swing.colorchooser.DefaultColorSelectionModel;

public final class V2CColorSelectButton extends JLabel {
	//========================================================
	// Class members
	//========================================================
	static final boolean bHasAlpha=V2CApp.javaVersionEqualOrGreaterThan(1,7)&&!V2CApp.isGTK();
	/**
	 * One listener serves every button; the first constructor creates it, and it finds its button
	 * through the event's component.
	 */
	private static BGMouseListener bgMouseListener;

	//========================================================
	// Member variables
	//========================================================
	final char cSaveKey;
	final boolean bAlpha;
	/**
	 * bOverrideDefault can only change after setHasDefault, because setOverrideDefault ignores
	 * calls before it.
	 */
	boolean bHasDefault,bOverrideDefault;
	/**
	 * Index in alColorHistory of the color now shown.
	 */
	int nCurrentHistory;
	ArrayList alColorHistory;

	//========================================================
	// Constructor
	//========================================================
	public V2CColorSelectButton() {this(null,(char)0,false);}
	public V2CColorSelectButton(char cSaveKey) {this(null,cSaveKey,false);}
	public V2CColorSelectButton(Color c) {this(c,(char)0,false);}
	public V2CColorSelectButton(Color c,boolean bAlpha) {this(c,(char)0,bAlpha);}
	public V2CColorSelectButton(Color c,char cSaveKey) {this(c,cSaveKey,false);}
	public V2CColorSelectButton(Color c,char cSaveKey,boolean bAlpha) {
		super(" click ");
		this.cSaveKey=cSaveKey;
		this.bAlpha=bAlpha;
		setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		if (c!=null) {
			// An alpha button without chooser alpha support drops the initial alpha, matching what
			// the chooser would return.
			if ((bAlpha)&&(!bHasAlpha)) c=new Color(c.getRed(),c.getGreen(),c.getBlue());
			setColor(c);
		}
		setOpaque(true);
		if (bgMouseListener==null) bgMouseListener=new BGMouseListener();
		addMouseListener(bgMouseListener);
		addMouseListener(new V2CPopupListener("ColorSel"));
	}

	void setHasDefault() {bHasDefault=true;}
	boolean hasDefault() {return bHasDefault;}
	void setOverrideDefault(boolean bOverride) {
		if (bHasDefault) bOverrideDefault=bOverride;
	}
	boolean getOverrideDefault() {return bOverrideDefault;}

	//========================================================
	// Inner classes
	//========================================================
	private static class OpaqueColorSelectionModel extends DefaultColorSelectionModel
		implements ActionListener {
		Color cSelColor;

		OpaqueColorSelectionModel(Color cInitialColor) {super(cInitialColor);}
		/**
		 * Rebuilds each color from RGB alone, so the chooser can only select fully opaque colors.
		 */
		public void setSelectedColor(Color color) {
			super.setSelectedColor(new Color(
				color.getRed(),color.getGreen(),color.getBlue()
			));
		}
		/**
		 * Registered as the dialog's OK listener; on cancel cSelColor stays null, which the click
		 * handler treats as no choice.
		 */
		public void actionPerformed(ActionEvent e) {
			cSelColor=getSelectedColor();
		}
	}

	//========================================================
	// Helper functions
	//========================================================
	void setColor(Color c) {
		if (c==null) return;
		// Colors set before the button is shown only change the background. The first recorded
		// change seeds the history with the previous background, so undo can return to it.
		if (isShowing()) {
			ArrayList al=alColorHistory;
			if (al==null) {
				alColorHistory=al=new ArrayList();
				Color cBG=getBackground();
				if (cBG!=null) al.add(cBG);
			}
			int nCurrent=nCurrentHistory;
			// Example: history [A,B,C] at index 0 after two undos; setting D removes C and B,
			// leaving [A,D] at index 1.
			if (nCurrent+1<al.size()) for (int i=al.size()-1;i>nCurrent;i--) al.remove(i);
			al.add(c);
			nCurrentHistory=nCurrent+1;
		}
		setBackground(c);
	}
	void undoColor() {
		ArrayList al=alColorHistory;
		if (al==null) return;
		int n=nCurrentHistory;
		// Undo stops at the first entry, and redo below stops at the last.
		if (n<=0) return;
		n--;
		nCurrentHistory=n;
		setBackground((Color)al.get(n));
	}
	void redoColor() {
		ArrayList al=alColorHistory;
		if (al==null) return;
		int n=nCurrentHistory;
		if (n+1>=al.size()) return;
		n++;
		nCurrentHistory=n;
		setBackground((Color)al.get(n));
	}

	Color getColor() {return getBackground();}

	void pasteColor() {
		Clipboard cp=Toolkit.getDefaultToolkit().getSystemClipboard();
		if (cp==null) return;

		Transferable t=null;
		try {t=cp.getContents(null);
		} catch (IllegalStateException e) {System.out.println(e.getMessage());}
		if ((t==null)||(!t.isDataFlavorSupported(DataFlavor.stringFlavor))) return;

		Object o=null;
		try {o=t.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {System.out.println(e.getMessage());}
		if (!(o instanceof String)) return;

		String s=(String)o;
		// Strings over 8 characters are rejected before matching. The pattern takes an optional #
		// or 0x and 3 or 6 hex digits, so "0xffffff" fits exactly but any added space does not.
		if (s.length()>8) return;
		Matcher m=Pattern.compile("\\s*(?:#|0x)?((?:[0-9A-F]{3}){1,2})\\s*",Pattern.CASE_INSENSITIVE).matcher(s);
		if (!m.matches()) return;

		Color c=V2CSwingUtil.parseHexColorString(m.group(1));
		if (c!=null) setColor(c);
	}

	char getSaveKey() {return cSaveKey;}
	void performAction(String sActionCommand) {
		if (sActionCommand==null) return;
		if (sActionCommand.equals("Copy")) {
			String s=V2CSwingUtil.colorToString(getColor());
			// Copies only when colorToString gives # plus six digits, and puts just the digits on
			// the clipboard.
			if ((s==null)||(s.length()!=7)||(s.charAt(0)!='#')) return;
			s=s.substring(1);
			V2CMain.copyString(s);
		} else if (sActionCommand.equals("Paste")) {
			pasteColor();
		} else if (sActionCommand.equals("Undo")) {
			undoColor();
		} else if (sActionCommand.equals("Redo")) {
			redoColor();
		}
	}

	//========================================================
	// Inner classes
	//========================================================
	private static class BGMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent me) {
			Component c=me.getComponent();
			if (!(c instanceof V2CColorSelectButton)) return;
			V2CColorSelectButton csl=(V2CColorSelectButton)c;

			Color cSel=null;
			try {
				// The plain dialog is used when the button wants alpha or alpha is unsupported;
				// otherwise an opaque model is used.
				if ((csl.bAlpha)||(!bHasAlpha)) {
					cSel=JColorChooser.showDialog(V2CMain.v2cMain,"Background Color",c.getBackground());
				} else {
					OpaqueColorSelectionModel mdl=new OpaqueColorSelectionModel(c.getBackground());
					JColorChooser chooser=new JColorChooser(mdl);

					JTabbedPane tabpane=null;
					// Searches the chooser's children from the last one for the tabbed pane
					// holding the color-model panels.
					for (int i=chooser.getComponentCount()-1;i>=0;i--) {
						Component comp=chooser.getComponent(i);
						if (comp instanceof JTabbedPane) {
							tabpane=(JTabbedPane)comp;
							break;
						}
					}

					// Hide the alpha spinner on each color model tab
					if (tabpane!=null)
						for (int i=tabpane.getTabCount()-1;i>=0;i--) {
							Component comp=tabpane.getComponentAt(i);
							if (!(comp instanceof Container)) continue;
							Container compaltpane=(Container)comp;
							String sTab=tabpane.getTitleAt(i);
							int nSpinIndex;
							// Tabs with other titles are left untouched.
							if (sTab.equals("CMYK")) {
								nSpinIndex=4;
							} else if ((sTab.equals("HSV"))||(sTab.equals("HSL"))||(sTab.equals("RGB"))) {
								nSpinIndex=3;
							} else continue;
							// A tab holding a single wrapper child is replaced by that child
							// before the fields are read.
							if (compaltpane.getComponentCount()==1) comp=compaltpane.getComponent(0);

							try {
								// Reads the private fields panel and spinners by reflection; any
								// failure is swallowed and leaves that tab as it was.
								Field f=comp.getClass().getDeclaredField("panel");
								f.setAccessible(true);
								Object oPanel=f.get(comp);
								f.setAccessible(false);

								f=oPanel.getClass().getDeclaredField("spinners");
								f.setAccessible(true);
								Object oSpinners=f.get(oPanel);
								f.setAccessible(false);

								Object oSpinner=((Object[])oSpinners)[nSpinIndex];
								Method m=oSpinner.getClass().getDeclaredMethod("setVisible",new Class[] {Boolean.TYPE});
								m.setAccessible(true);
								m.invoke(oSpinner,new Object[] {Boolean.FALSE});
								m.setAccessible(false);
							} catch (Exception e) {}
						}

					// The dialog is modal, so setVisible returns only after it closes, and mdl
					// then holds the result.
					JDialog dialog=JColorChooser.createDialog(V2CMain.v2cMain,"Background Color",true,chooser,mdl,null);
					dialog.setVisible(true);
					dialog.dispose();

					cSel=mdl.cSelColor;
				}
			} catch (Throwable e) {
				if ((V2CApp.isMacintosh())&&(V2CMacQuaquaSupport.isQuaquaInstalled())) {
					V2CSwingUtil.showErrorMessage("色選択ダイアログを表示できませんでした。\nQuaquaを使用しない状態で設定してみてください。");
				}
			}
			if (cSel==null) return;
			((V2CColorSelectButton)c).setColor(cSel);
		}
	}
}
