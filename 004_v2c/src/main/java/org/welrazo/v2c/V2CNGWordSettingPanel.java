/*
 * Builds a settings panel whose tabs edit the name, mail and message keyword lists, NG IDs and Be
 * IDs, plus buttons that clear or apply NG filtering and that scroll the active thread display.
 * The constructor places everything in one GridBagLayout. The helper methods advance the shared
 * constraints' gridx, so placement depends on call order. Button and mouse-wheel events go to
 * V2CThreadPanel, mostly to getActivePanel(), and each does nothing when there is no active panel.
 * The ID and Be tabs use table models that edit their backing lists in place, and showDialog reads
 * the tabs' change flags afterwards.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class V2CNGWordSettingPanel extends JPanel implements ActionListener, MouseWheelListener {

	JTabbedPane jTabbedPane;
	V2CKeywordPanel npNGName, npNGMail, npNGMessage;
	IDPanel ipNGID;
	BePanel bpNGBe;
	/**
	 * actionPerformed tells these buttons apart by object identity, so each field must hold the
	 * exact instance that was added to the layout.
	 */
	JButton jbApply, jbClear, jbApplyAll, jbClearAll, jbPageTop, jbPageUp, jbLineUp, jbLineDown, jbPageDown, jbPageBottom;

	public V2CNGWordSettingPanel(V2CNGWordMatrix ngWordMatrix, V2CIDHideList ngIDList) {
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.anchor = c.WEST;
		jTabbedPane = new JTabbedPane();
		jTabbedPane.setFocusable(false);
		jTabbedPane.setPreferredSize(new Dimension(400, 300));

	// Add name keyword panel
		npNGName = new V2CKeywordPanel(ngWordMatrix.getNGName());
		jTabbedPane.addTab("名前", npNGName);
	// Add mail keyword panel
		npNGMail = new V2CKeywordPanel(ngWordMatrix.getNGMail());
		jTabbedPane.addTab("メール", npNGMail);

	// Add NG ID panel
		if (ngIDList != null) {
			ipNGID = new IDPanel(ngIDList);
			jTabbedPane.addTab("ID", ipNGID);
		}
		else {
			jTabbedPane.addTab("ID", new JPanel());
			// getTabCount() - 1 addresses the tab that was just added, which is the placeholder.
			jTabbedPane.setEnabledAt(jTabbedPane.getTabCount() - 1, false);
		}

	// Add Be panel
		bpNGBe = new BePanel();
		jTabbedPane.addTab("Be", bpNGBe);
	// Add message keyword panel
		npNGMessage = new V2CKeywordPanel(ngWordMatrix.getNGMessage());
		jTabbedPane.addTab("本文", npNGMessage);

		// The tab pane spans every column of row 0 and takes all extra space in both directions.
		c.gridwidth = c.REMAINDER;
		c.fill = c.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add(jTabbedPane, c);

		c.gridwidth = 1;
		c.fill = c.NONE;
		c.weightx = 0; c.weighty = 0;
		c.gridy ++;
		c.fill = c.HORIZONTAL;
		// The button row fills horizontally with weight 1.0 per column, so extra width is shared
		// evenly among the four buttons.
		c.weightx = 1.0;

		// The label order matters: indexes 0 to 3 are mapped below to jbClear, jbApply, jbClearAll
		// and jbApplyAll.
		String[] labels = {"クリア", "適用", "クリア（全タブ）", "適用（全タブ）"};
		JButton[] buttons = new JButton[labels.length];
		int iMaxWidth = 0, iMaxHeight = 0;
		for (int i = 0; i < labels.length; i ++) {
			// createJButton adds at the current cell and then increments c.gridx, so the buttons
			// land in columns 0 to 3 of row 1.
			JButton button = createJButton(labels[i], c);
			buttons[i] = button;
			Dimension d = button.getPreferredSize();
			if (d.width > iMaxWidth)
				iMaxWidth = d.width;
			if (d.height > iMaxHeight)
				iMaxHeight = d.height;
		}
		// Every button gets the largest preferred width and height. For example, widths of 60, 60,
		// 130 and 130 make all four 130 wide.
		Dimension d = new Dimension(iMaxWidth, iMaxHeight);
		for (int i = 0; i < labels.length; i ++) {
			buttons[i].setPreferredSize(d);
		}
		jbClear = buttons[0];
		jbApply = buttons[1];
		jbClearAll = buttons[2];
		jbApplyAll = buttons[3];

		// The scroll row spans the full width; gridx is still 4 from the button loop until it is
		// reset to 0 further down.
		c.gridy ++;
		c.fill = c.NONE;
		c.weightx = 0;
		c.gridwidth = c.REMAINDER;

		JPanel jScrollPanel = new JPanel(new GridBagLayout());
		// The wheel listener sits only on this row, so scrolling over it moves the active thread
		// display.
		jScrollPanel.addMouseWheelListener(this);

		GridBagConstraints cScroll = new GridBagConstraints();
		cScroll.gridx = 0; cScroll.gridy = 0;

		jScrollPanel.add(new JLabel("レス表示スクロール： "), cScroll);

		// The label occupies column 0, and createScrollButton then places the six buttons in
		// columns 1 to 6.
		cScroll.gridx ++;
		jbPageTop = createScrollButton(jScrollPanel, "|<<", cScroll);
		jbPageUp = createScrollButton(jScrollPanel, "<<", cScroll);
		jbLineUp = createScrollButton(jScrollPanel, "<", cScroll);
		jbLineDown = createScrollButton(jScrollPanel, ">", cScroll);
		jbPageDown = createScrollButton(jScrollPanel, ">>", cScroll);
		jbPageBottom = createScrollButton(jScrollPanel, ">>|", cScroll);

		c.anchor = c.EAST;
		c.gridx = 0;
		// The old insets are saved so the 3-pixel margin applies to the scroll row only.
		Insets i = c.insets;
		c.insets = new Insets(3,3,3,3);
		add(jScrollPanel, c);

		c.gridy ++;
		c.insets = i;

		c.anchor = c.CENTER;
		c.insets = new Insets(5,5,5,5);
		add(new JLabel("（このパネルでの設定はスレッドの最初のレスには適用されません。）"), c);
	}

	/**
	 * This method mutates the caller's constraints by advancing gridx after adding the button to
	 * this panel.
	 */
	private JButton createJButton(String label, GridBagConstraints c) {
		JButton button = new JButton(label);
		button.setFocusable(false);
		button.addActionListener(this);
		add(button, c);
		c.gridx ++;
		return button;
	}

	/**
	 * This works like createJButton but adds to the given panel and advances cScroll.gridx.
	 */
	private JButton createScrollButton(JPanel panel, String label, GridBagConstraints cScroll) {
		JButton button = new JButton(label);
		button.setFocusable(false);
		button.addActionListener(this);
		panel.add(button, cScroll);
		cScroll.gridx ++;
		return button;
	}

	/**
	 * The return value covers only the name, mail and message keyword panels; edits in the ID and
	 * Be tabs do not affect it. Be label changes instead trigger a style refresh.
	 */
	boolean showDialog() {
		V2CSwingUtil.showDialogWithClose(this, null, "非表示設定");

		if (bpNGBe.isLabelChanged())
			V2CThreadPanel.styleChanged();

		return (npNGName.isChanged() || npNGMail.isChanged() || npNGMessage.isChanged());
	}

	/**
	 * The clear-all and apply-all actions call static methods that need no active panel; the other
	 * actions fetch the active panel and skip it when it is null.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == jbClear)
			V2CThreadPanel.notifyNGWordCleared();
		else if (source == jbApply) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.applyNGKWord(true, true, true);
		}

		else if (source == jbClearAll)
			V2CThreadPanel.clearNGWordOfPanels();
		else if (source == jbApplyAll)
			V2CThreadPanel.applyNGKWordToPanels();

		else if (source == jbPageTop) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.goToPageTop(false);
		}
		else if (source == jbPageUp) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.pageUp(false);
		}
		else if (source == jbLineUp) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.goToPreviousRes(false);
		}
		else if (source == jbLineDown) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.goToNextRes(false);
		}
		else if (source == jbPageDown) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.pageDown(false);
		}
		else if (source == jbPageBottom) {
			V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
			if (activePanel != null)
				activePanel.goToPageBottom(false);
		}
	}

	/**
	 * The event is forwarded unchanged, so a wheel turn over the scroll row acts as if it happened
	 * on the active thread panel.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		V2CThreadPanel activePanel = V2CThreadPanel.getActivePanel();
		if (activePanel != null)
			activePanel.mouseWheelMoved(e);
	}

	/**
	 * Shows the NG ID list as a three-column table, and deleteSelectedEntry removes the selected
	 * rows from that list.
	 */
	static class IDPanel extends JPanel {
		/**
		 * This check box is never displayed; its preferred width sizes the Active column, with 21
		 * as the fallback when no size is available.
		 */
		static JCheckBox jcbRenderer = new JCheckBox();	// just to get its preferred size
		static int nCheckBoxWidth;

		static {
			Dimension d = jcbRenderer.getPreferredSize();
			if (d != null)
				nCheckBoxWidth = d.width;
			else
				nCheckBoxWidth = 21;
		}

		static final int nDateWidth = 100;
		static final int nIDWidth = 300;

		V2CIDHideList rhlIDList;
		JTable jTable;
		IDTableModel idTableModel;

		IDPanel(V2CIDHideList rhlIDList) {
			super(new GridBagLayout());
			this.rhlIDList = rhlIDList;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = c.REMAINDER;

			// The ID list is handed to a model that holds it as a V2CResHideList, so edits in the
			// table change the list directly.
			idTableModel = new IDTableModel(rhlIDList);
			jTable = new JTable(idTableModel);
			jTable.addMouseListener(new V2CTablePopupListener("KeywordEntry", this, jTable));

			TableColumnModel tableCM = jTable.getColumnModel();
			// Column indexes 0, 1 and 2 match IDTableModel's ACTIVE, DATE and ID constants.
			tableCM.getColumn(0).setPreferredWidth(nCheckBoxWidth);	// Active
			tableCM.getColumn(1).setPreferredWidth(nDateWidth);	// Date
			tableCM.getColumn(2).setPreferredWidth(nIDWidth);	// ID
			V2CSwingUtil.setTableRowHeight(jTable);

			c.fill = c.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(new JScrollPane(jTable), c);

			c.fill = c.NONE;
			c.weightx = 0; c.weighty = 0;
			c.gridy ++;
			c.anchor = c.CENTER;
			c.insets = new Insets(3,3,3,3);
			add(new JLabel("＊＊ 登録はIDポップアップメニューから ＊＊"), c);
		}

		void deleteSelectedEntry() {
			// When nothing is selected, JTable returns an empty array, so the model's delete loop
			// simply runs zero times.
			int[] rowIndices = jTable.getSelectedRows();
			if (rowIndices == null)
				return;
			idTableModel.delete(rowIndices);
		}
	}

	/**
	 * Only the Active column can be edited; rows are removed only through delete.
	 */
	private static class IDTableModel extends AbstractTableModel {
		static final int ACTIVE = 0;
		static final int DATE = 1;
		static final int ID = 2;
		static final String[] slColNames = new String[]{"Ac", "Date", "ID"};

		static final Boolean bTrue = Boolean.TRUE;
		static final Boolean bFalse = Boolean.FALSE;

		V2CResHideList alEntry;

		IDTableModel(V2CResHideList alEntry) {
			this.alEntry = alEntry;
		}

		/**
		 * Indexes are sorted and removed from the highest down, so each removal leaves the
		 * remaining lower indexes valid. For example, a selection of {5, 2} becomes {2, 5}, and
		 * row 5 is removed before row 2; removing 2 first would shift the old row 5 to index 4.
		 */
		void delete(int[] rowIndices) {
			int index;
			if (rowIndices.length > 1) {
				Arrays.sort(rowIndices);
			}
			for (int i = rowIndices.length - 1; i >= 0; i --) {
				index = rowIndices[i];
				alEntry.remove(index);
				fireTableRowsDeleted(index, index);
			}
		}

		/**
		 * Declaring column 0 as Boolean makes JTable render and edit it as a check box. The Class
		 * objects are cached in the outer class's static fields, which both models share.
		 */
		public Class getColumnClass(int column) {
			if (column == 0) {
				return (booleanClass != null) ? booleanClass : (booleanClass = classForName("java.lang.Boolean"));
			}
			else
				return (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"));
		}
		public boolean isCellEditable(int row, int column) {
			return (column == 0);
		}

		public int getRowCount() {
			// A null list yields an empty table.
			return (alEntry == null) ? 0 : alEntry.size();
		}

		public int getColumnCount() {
			return slColNames.length;
		}

		public String getColumnName(int columnIndex) {
			return slColNames[columnIndex];
		}

		public void setValueAt(Object aValue, int rowIndex, int column) {
			V2CNGIDItem ngIDItem;

			// Values of any other type, or edits to other columns, are ignored silently.
			if (column == ACTIVE && aValue instanceof Boolean) {
				boolean b = ((Boolean)aValue).booleanValue();
				ngIDItem = (V2CNGIDItem)alEntry.get(rowIndex);
				ngIDItem.setActive(b);
			}
		}

		public Object getValueAt(int rowIndex, int column) {
			Object returnValue;
			V2CNGIDItem ngIDItem = (V2CNGIDItem)alEntry.get(rowIndex);
			// A null entry shows as empty cells in every column.
			if (ngIDItem == null)
				return null;
			switch (column) {
			case ACTIVE:
				returnValue = ngIDItem.isActive() ? bTrue : bFalse;
				break;
			case DATE:
				returnValue = ngIDItem.getDateString();
				break;
			case ID:
				returnValue = ngIDItem.getNGID();
				break;
			default:
				returnValue = null;
			}
			return returnValue;
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so that getColumnClass can call this
	 * method without declaring an exception.
	 */
	static Class classForName(String sClassName) {
		try {
			return Class.forName(sClassName);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * These fields are filled lazily on first lookup and shared by IDTableModel and BeTableModel.
	 */
	static Class booleanClass, stringClass;

	/**
	 * Shows the Be IDs from V2CBeIDItem as a table with Active, Label and ID columns, and tracks
	 * whether any labels changed so that showDialog can restyle thread panels.
	 */
	static class BePanel extends JPanel {
		static JCheckBox jcbRenderer = new JCheckBox();	// just to get its preferred size
		static int nCheckBoxWidth;

		static {
			Dimension d = jcbRenderer.getPreferredSize();
			if (d != null)
				nCheckBoxWidth = d.width;
			else
				nCheckBoxWidth = 21;
		}

		static final int nLabelWidth = 250;
		static final int nIDWidth = 150;

		JTable jTable;
		BeTableModel beTableModel;

		BePanel() {
			super(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = c.REMAINDER;

			beTableModel = new BeTableModel();
			jTable = new JTable(beTableModel);
			jTable.addMouseListener(new V2CTablePopupListener("KeywordEntry", this, jTable));

			TableColumnModel tableCM = jTable.getColumnModel();
			tableCM.getColumn(0).setPreferredWidth(nCheckBoxWidth);	// Active
			tableCM.getColumn(1).setPreferredWidth(nLabelWidth);	// Label
			tableCM.getColumn(2).setPreferredWidth(nIDWidth);	// ID
			V2CSwingUtil.setTableRowHeight(jTable);

			c.fill = c.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(new JScrollPane(jTable), c);

			c.fill = c.NONE;
			c.weightx = 0; c.weighty = 0;
			c.gridy ++;
			c.anchor = c.CENTER;
			c.insets = new Insets(3,3,3,3);
			add(new JLabel("＊＊ 登録はBeポップアップメニューから ＊＊"), c);
		}

		void deleteSelectedEntry() {
			int[] rowIndices = jTable.getSelectedRows();
			if (rowIndices == null)
				return;
			beTableModel.delete(rowIndices);
		}

		boolean isLabelChanged() {
			return beTableModel.isLabelChanged();
		}
	}

	private static class BeTableModel extends AbstractTableModel {
		static final int ACTIVE = 0;
		static final int LABEL = 1;
		static final int ID = 2;
		static final String[] slColNames = new String[]{"Ac", "ラベル", "ID"};

		ArrayList alBeIDs;
		boolean bLabelChanged;

		BeTableModel() {
			// Rows come from the list that V2CBeIDItem.getAllIDs returns, and the model edits that
			// list in place.
			alBeIDs = V2CBeIDItem.getAllIDs();
		}

		void delete(int[] rowIndices) {
			int index;
			// Any call to delete counts as a label change, even one with an empty selection, so
			// showDialog will still request a style refresh.
			this.bLabelChanged = true;
			if (rowIndices.length > 1) {
				Arrays.sort(rowIndices);
			}
			for (int i = rowIndices.length - 1; i >= 0; i --) {
				index = rowIndices[i];
				// Each entry is removed from this model's list, and the removed item is then
				// passed to V2CBeIDItem.remove.
				V2CBeIDItem.remove((V2CBeIDItem)alBeIDs.remove(index));
				fireTableRowsDeleted(index, index);
			}
		}

		public Class getColumnClass(int column) {
			if (column == 0) {
				return (booleanClass != null) ? booleanClass : (booleanClass = classForName("java.lang.Boolean"));
			}
			else
				return (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"));
		}
		public boolean isCellEditable(int row, int column) {
			// Active and Label are editable, while the ID column stays read-only.
			return (column != 2);
		}

		public int getRowCount() {
			return alBeIDs.size();
		}

		public int getColumnCount() {
			return slColNames.length;
		}

		public String getColumnName(int columnIndex) {
			return slColNames[columnIndex];
		}

		public void setValueAt(Object aValue, int rowIndex, int column) {
			V2CBeIDItem beIDItem = (V2CBeIDItem)alBeIDs.get(rowIndex);

			if (column == ACTIVE && aValue instanceof Boolean) {
				beIDItem.setNG((Boolean)aValue);
			}
			else if (column == LABEL && aValue instanceof String) {
				// The flag is raised only when setLabel returns true, so edits it rejects or
				// ignores do not trigger restyling.
				if (beIDItem.setLabel((String)aValue))
					bLabelChanged = true;
			}
		}

		public Object getValueAt(int rowIndex, int column) {
			Object returnValue;
			V2CBeIDItem beIDItem = (V2CBeIDItem)alBeIDs.get(rowIndex);
			if (beIDItem == null)
				return null;
			switch (column) {
			case ACTIVE:
				returnValue = beIDItem.isNG();
				break;
			case LABEL:
				returnValue = beIDItem.getLabel();
				break;
			case ID:
				// The ID is converted to a String so that it matches the String class reported for
				// column 2.
				returnValue = String.valueOf(beIDItem.getID());
				break;
			default:
				returnValue = null;
			}
			return returnValue;
		}

		boolean isLabelChanged() {
			return this.bLabelChanged;
		}
	}
}
