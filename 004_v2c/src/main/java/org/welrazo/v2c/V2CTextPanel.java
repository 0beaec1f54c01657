/*
 * Shows read-only text or HTML in a display-pane tab, inside a scroll pane. The static openers
 * build the text component, either an HTML pane with hyperlink events enabled or a plain text area
 * with 5-pixel margins, and place it in a new tab or in place of the selected one. The constructor
 * applies the default thread font and colours, the global key bindings and gestures. On the first
 * paint only, the panel walks the component tree and passes each nested text component to
 * V2CInputMap.interceptNormalKeyForTextComponent. The tab-interface methods mostly return fixed
 * values: nothing is saved or locked, and there is no view position or progress state.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public
class V2CTextPanel
extends JScrollPane
implements
	V2CPanel {

	static final Icon
	icDefault = V2CSwingUtil.getItemIcon("Document");

	/**
	 * A malformed URL string makes it return silently without opening a tab; a valid one always
	 * opens a new tab.
	 */
	static
	void openURLTab(String sURL, String sTitle) {
		URL vURL;
		try {
			vURL = new URL(sURL);
		} catch(Exception ie) {
			return;
		}
		V2CHTMLPane vHTMLPane = new V2CHTMLPane(vURL);
		vHTMLPane.listenToHyperlinkEvent(true);
		openTextTab(vHTMLPane, sTitle,  true);
	}

	/**
	 * Always forces a new tab and passes no script.
	 */
	static
	void openHTMLTab(String sText, String sTitle) {
		openTextTab(sText, sTitle, true, true, null);
	}

	static
	void openTextTab
	(String sText, String sTitle,
	 boolean bHTML, boolean bForceNew, V2CEvalScript vEvalScript) {

		JTextComponent jtcComponent;
		if(bHTML) {
			V2CHTMLPane vHTMLPane =
				new V2CHTMLPane(sText, vEvalScript);
			jtcComponent = vHTMLPane;
			/* hyperlink */
			vHTMLPane.listenToHyperlinkEvent(true);
		} else {
			JTextArea jtaTextArea = new JTextArea(sText);
			jtcComponent = jtaTextArea;
			jtaTextArea.setMargin(new Insets(5, 5, 5, 5));
		}
		openTextTab(jtcComponent, sTitle, bForceNew);
	}


	/**
	 * Adds a new tab when bForceNew is set or the active single pane has no panels. Otherwise it
	 * replaces the selected tab, using tab 0 when the selection is negative, and then selects the
	 * tab and shows the pane.
	 */
	private static
	void openTextTab
	(JTextComponent jtcComponent, String sTitle, boolean bForceNew) {

		V2CTextPanel vTextPanel =
			new V2CTextPanel(jtcComponent, sTitle);

		V2CTabbedPane vDisplayPane = V2CMain.getDisplayPane();
		V2CSingleTabbedPane vSinglePane = vDisplayPane.getActiveSinglePane();
		int nIndex = vDisplayPane.getSelectedIndex();

		/* insert into DisplayPane */
		if(bForceNew || vSinglePane.getPanelCount() == 0) {
			nIndex = vDisplayPane.addPanel(vTextPanel);
		} else {
			nIndex = vDisplayPane.setPanelAt
				(Math.max(vDisplayPane.getSelectedIndex(), 0), vTextPanel);
		}
		vDisplayPane.setSelectedIndex(nIndex);
		vDisplayPane.checkColumnPosition(vTextPanel);
		V2CMain.showDisplayPane(false);
	}

/* instance section */

	String
	sTitle;

	/**
	 * Held only until the first paint, which uses it and then clears it.
	 */
	JTextComponent jTextComponent;

	public
	V2CTextPanel(JTextComponent jtcComponent, String sTitle) {

		super(jtcComponent);

		this.sTitle = sTitle;

		jTextComponent = jtcComponent;

		jtcComponent.setEditable(false);
		V2CInputMap.setKeyBind(jtcComponent, 0, "Global");
		V2CGestureListener.registerGestureListener
			(jtcComponent, "Other", null);

		jtcComponent.setFont(V2CSSFont.getDefaultFont().getAwtFont());
		jtcComponent.setBackground(V2CThreadStyle.getDefaultBackground());
		jtcComponent.setForeground(V2CThreadStyle.getDefaultForeground());

		// Focus in the text marks this panel as the focused panel.
		jtcComponent.addFocusListener
			(new FocusListener(){
				public void focusGained(FocusEvent vEvent) {
					V2CTabbedPane.setFocusedPanel(V2CTextPanel.this);
				}
				public void focusLost(FocusEvent vEvent) {}
			});

	}

	/**
	 * When another panel was painted last, the mode buttons are disabled before this panel records
	 * itself as last painted. Clearing jTextComponent before the walk makes the child scan run
	 * only once.
	 */
	public
	void paintComponent(Graphics grGraphics) {
		super.paintComponent(grGraphics);

		if(!V2CThreadViewPane.isLastPainted(this))
			/* Hide */
			V2CThreadViewPane.disableModeButtons();
		V2CThreadViewPane.setLastPainted(this);
		JTextComponent jtcJustCreated = jTextComponent;
		if(jtcJustCreated != null) {
			jTextComponent = null;
			checkChildren(jtcJustCreated);
		}
	}

	/**
	 * Depth-first walk from the last child to the first. A child that is both a text component and
	 * a container is registered and then descended into. The container passed in is not itself
	 * registered, only the components below it.
	 */
	private
	void checkChildren(Container cContainer) {
		for(int nIndex = cContainer.getComponentCount() - 1;
			nIndex >= 0;
			nIndex -= 1) {
			Component cChild = cContainer.getComponent(nIndex);
			if(cChild instanceof JTextComponent)
				V2CInputMap.interceptNormalKeyForTextComponent((JTextComponent)cChild);
			if(cChild instanceof Container)
				checkChildren((Container)cChild);
		}
		return;
	}

/* V2CTabbedPane & V2CSingleTabbedPane extended */

	public String getTitleString() {
		return sTitle;
	}

	public Icon getIcon() {
		return icDefault;
	}

	public void saveState() {}

	public String getSaveTabString() {
		return null;
	}

	public boolean needsScrollPane() {
		return false;
	}

	public Point getViewPosition() { return null; }

	public void detouch() {}

	public boolean
	close() {
		return true;
	}

	public V2CProgressState
	getProgressState() { return null; }

	public Icon
	getDefaultIcon() {
		return icDefault;
	}

	public boolean
	canLock() { return false; }

	public boolean
	isLocked() { return false; }

	public void
	setLocked(boolean bLocked) {}

	public void closeChildPopups() {}
}
