/*
 * Builds a settings panel for mouse gestures: a combo box picks one of the given gesture maps, a
 * table lists the actions that can be configured for that map with their gestures, and a small
 * capture area records a gesture drawn with the mouse. Drawing in the capture area feeds mouse
 * events to the current map and shows the resulting gesture string. The Set button binds that
 * string to the selected action and the Clear button unbinds it; both edit the current map in
 * place and mark the panel changed. The table model keeps one row per action, plus an adjacent
 * extra row for each further gesture of the same action. It reads the current map while loading,
 * so the map must be selected before rows are built.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;

public class V2CGestureMapSettingPanel extends JPanel implements V2CGestureMapConstants
                                                               ,ActionListener
{
	/* Instance fields */

	final static String[] slColNames = { "ジェスチャ", "アクション" };

	/**
	 * Snapshot of the global gesture setting taken at construction. The capture listener compares
	 * against it to switch gestures on only while drawing and back off afterwards.
	 */
	boolean bUseGesture;
	boolean bUseLeftButton;
	/**
	 * Button choice applied for the drag in progress. It is set on press from the Mac checkbox and
	 * compared on release to decide whether the global setting must be restored.
	 */
	boolean bTmpUseLeftButton;

	/**
	 * Indexed the same way as the combo box entries. The current map is the one that Set and Clear
	 * edit and that the table reads.
	 */
	V2CGestureMap[] vgmlGestureMaps;
	V2CGestureMap gmCurrentGestureMap;

	JCheckBox jcbUseGesture;
	JCheckBox jcbUseRightButton;
	JComboBox jcbComponent;

	ActionTableModel tmAction;
	JTable jtActions;
	JComboBox jcbThreshold;

	JPanel jpStart;
	JTextField jtfGestureString;
	JButton jbSet;
	JButton jbClear;

	/**
	 * Set once any gesture is bound or cleared; showDialog returns it.
	 */
	boolean bChanged;

	/* Constructor */

	public V2CGestureMapSettingPanel(V2CGestureMap[] vgml, int nStartPanelSize)
	{
		super(new GridBagLayout());

		vgmlGestureMaps = vgml;
		bUseGesture = V2CGestureMap.getUseGesture();
		bUseLeftButton = V2CGestureMap.getUseLeftButton();

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(3, 0, 3, 0);

		jcbUseGesture = new JCheckBox("マウスジェスチャを使用する", bUseGesture);
		jcbUseGesture.setFocusable(false);
		gbc.anchor = GridBagConstraints.WEST;
		add(jcbUseGesture, gbc);
		gbc.gridy++;

		// The right-button checkbox is created only on Macintosh. Elsewhere the field stays null,
		// which getUseLeftButton and the listener treat as no choice.
		if (V2CApp.isMacintosh()) {
			jcbUseRightButton = new JCheckBox("マウスの右ボタンを使用する", !bUseLeftButton);
			jcbUseRightButton.setFocusable(false);
			add(jcbUseRightButton, gbc);
			gbc.gridy++;
		}

		jcbComponent = V2CSwingUtil.createComboBox(vgml);
		jcbComponent.setFocusable(false);
		jcbComponent.addActionListener(this);
		
		add(jcbComponent, gbc);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridy++;

		tmAction = new ActionTableModel(this);

		jtActions = new JTable(tmAction);
		jtActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jtActions.setColumnSelectionAllowed(false);

		V2CSwingUtil.setTableRowHeight(jtActions);

		JScrollPane jsp = new JScrollPane(jtActions);
		jsp.setPreferredSize(new Dimension(400, 200));
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = gbc.weighty = 1.0;
		add(jsp, gbc);
		gbc.weightx = gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy++;

		JPanel jp = new JPanel(new GridBagLayout());

		GridBagConstraints gbcp = new GridBagConstraints();
		gbcp.gridx = 0;
		gbcp.gridy = 0;

		Insets insets = new Insets(4, 2, 4, 2);
		gbcp.insets = insets;

		jp.add(new JLabel("閾距離："), gbcp);
		gbcp.gridx++;

		// Threshold choices run from 10 to 100 in steps of 5: index i gives i*5+10, so there are
		// 19 entries.
		String[] ss = new String[19];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = String.valueOf(i * 5 + 10);
		}

		jcbThreshold = V2CSwingUtil.createComboBox(ss);
		// Inverse of getThreshold: a stored threshold of 37 gives (37-10)/5 = 5, which selects
		// "35", with bounds 0 and 18 passed along. The listener is added only afterwards, so this
		// first selection does not resize the capture area, which keeps nStartPanelSize.
		jcbThreshold.setSelectedIndex(V2CMiscUtil.restrictRange(0, (V2CGestureMap.nThreshold - 10) / 5, ss.length - 1));
		jcbThreshold.addActionListener(this);
		jcbThreshold.setFocusable(false);

		gbcp.insets = new Insets(4, 2, 4, 20);
		jp.add(jcbThreshold, gbcp);
		gbcp.insets = insets;

		gbcp.gridx++;
		jpStart = new JPanel();
		jpStart.setBackground(Color.WHITE);

		Dimension size = new Dimension(nStartPanelSize, nStartPanelSize);
		jpStart.setPreferredSize(size);
		jpStart.setMinimumSize(size);
		jpStart.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		GestureListener l = new GestureListener(this);
		jpStart.addMouseListener(l);
		jpStart.addMouseMotionListener(l);

		jp.add(jpStart, gbcp);
		gbcp.gridx++;

		jtfGestureString = new JTextField(15);

		jtfGestureString.setFocusable(false);
		jtfGestureString.setEditable(false);
		gbcp.weightx = 1.0; gbcp.fill = GridBagConstraints.HORIZONTAL;
		jp.add(jtfGestureString, gbcp);
		gbcp.weightx = 0.0; gbcp.fill = GridBagConstraints.NONE;
		gbcp.gridx++;

		jbSet = new JButton("設定");
		jbSet.setFocusable(false);
		jbSet.addActionListener(this);

		jp.add(jbSet, gbcp);
		gbcp.gridx++;

		jbClear = new JButton("削除");
		jbClear.setFocusable(false);
		jbClear.addActionListener(this);

		jp.add(jbClear, gbcp);
		gbcp.gridx++;

		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(jp, gbc);

		gbc.gridy++;
		// Selecting the first map fires the combo box's action event. That runs
		// gestureMapSelectionChanged, which sets gmCurrentGestureMap and fills the table; the
		// capture listener, Set and Clear all dereference that map.
		jcbComponent.setSelectedIndex(0);
	}

	/* Methods */

	//
	// マウスジェスチャ設定に使われるアクションをセットします。
	//

	void gestureMapSelectionChanged()
	{
		int nIndex = jcbComponent.getSelectedIndex();

		// A selection of -1 is ignored, and the index is checked against the number of gesture map
		// names.
		if (nIndex < 0 || nIndex >= slGestureMapName.length) {
			return;
		}
		
		// The current map must be assigned before setActions, because the table model reads it to
		// place existing gestures.
		gmCurrentGestureMap = vgmlGestureMaps[nIndex];
		tmAction.setActions(V2CAction.getGestureActionsToConfigure(nIndex));
	}

	//
	// アクションが選択されジェスチャが入力された状態であれば
	// アクションにジェスチャを設定します。
	//

	void setGesture(boolean bOnlyIfNew)
	{
		// With bOnlyIfNew false (the Set button), the row's gesture is replaced. With true, an
		// existing gesture is kept and a further row is added for the same action.
		String s = jtfGestureString.getText();

		if (s == null || s.length() == 0) {
			return;
		}

		int nRow = jtActions.getSelectedRow();

		if (nRow < 0) {
			return;
		}

		V2CAbstractAction a = tmAction.getAction(nRow);

		if (a == null) {
			return;
		}

		// Check if the gesture is already set.

		Enumeration e = Collections.enumeration(gmCurrentGestureMap.keySet());

		// A gesture already bound to any action in this map is refused silently, so each gesture
		// string maps to one action.
		while (e.hasMoreElements()) {
			if (s.equals(e.nextElement())) {
				return;
			}
		}

		if (! bOnlyIfNew) {
			String sOldGesture;

			// The row's previous gesture is removed from the map before the new one is put;
			// otherwise the old key would still point at the action.
			if ((sOldGesture = tmAction.getGesture(nRow)) != null) {
				gmCurrentGestureMap.remove(sOldGesture);
			}
		}

		gmCurrentGestureMap.put(s, a.getName());
		tmAction.gestureChanged(nRow, s, bOnlyIfNew);
		bChanged = true;
	}

	//
	// 現在選択されているアクションに設定されたジェスチャを削除します。
	//

	void clearGesture()
	{
		int nRow = jtActions.getSelectedRow();

		if (nRow < 0) {
			return;
		}

		if (tmAction.getAction(nRow) == null) {
			return;
		}

		// Removed from the map first, while the row still holds the gesture; the model call below
		// erases it.
		String sOldGesture;
		if ((sOldGesture = tmAction.getGesture(nRow)) != null) {
			gmCurrentGestureMap.remove(sOldGesture);
		}

		tmAction.clearGesture(nRow);
		bChanged = true;
	}

	int getThreshold()
	{
		// Example: index 5 gives 35.
		return jcbThreshold.getSelectedIndex() * 5 + 10;
	}

	/* Implementation of ActionListener */

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();

		if (src == jcbComponent) {
			gestureMapSelectionChanged();

		} else if (src == jbSet) {
			setGesture(false);

		} else if (src == jbClear) {
			clearGesture();

		} else if (src == jcbThreshold) {
			int nThreshold = getThreshold();

			// The capture area becomes a square as wide as the threshold, for example 35 by 35,
			// and revalidate lays the panel out again.
			Dimension size = new Dimension(nThreshold, nThreshold);
			jpStart.setPreferredSize(size);
			jpStart.setMinimumSize(size);

			revalidate();
		}
	}

	/* Other methods */

	boolean showDialog()
	{
		V2CSwingUtil.showDialogWithClose(this, null, "マウス操作の設定");

		return bChanged;
	}

	boolean getUseGesture()
	{
		return jcbUseGesture.isSelected();
	}

	boolean getUseLeftButton()
	{
		// Without the Mac checkbox this always reports false. Otherwise the left button is used
		// exactly when the right-button box is unchecked.
		return (jcbUseRightButton != null) ? (! jcbUseRightButton.isSelected()) : false;
	}

	/* Implementation class for JTable */

	private static class ActionTableModel extends AbstractTableModel
	{
		private final V2CGestureMapSettingPanel settingPanel;
		/**
		 * Visible column count, 2. Each row array has one more slot: index nColumns-1 holds the
		 * action and index nColumns the stored gesture, which is not shown as a column.
		 */
		int nColumns;

		/*
		 * [ gesture, action, gesture ]
		 */
		Vector vActions;

		/* Constructor */

		private ActionTableModel(V2CGestureMapSettingPanel settingPanel)
		{
			this.settingPanel = settingPanel;
			nColumns = slColNames.length;
			vActions = new Vector();
		}

		/* Methods */

		void setActions(V2CAbstractAction[] a)
		{
			// Builds one row per action. Then, for each gesture in the current map, it finds its
			// action's last row (searching from the end) and attaches the gesture there, so a
			// second gesture lands in a new row right after. Gestures without an action name or a
			// known action are skipped. The finally block notifies the table even on the early
			// return for an empty list.
			try {
				vActions.clear();

				if (a == null || a.length == 0) {
					return;
				}

				for (int i = 0; i < a.length; i++) {
					V2CAbstractAction action = a[i];

					Object[] o = new Object[nColumns + 1];
					// Only the action slot is filled; the gesture slots stay null until a gesture
					// is attached.
					o[nColumns - 1] = action;

					vActions.add(o);
				}

				Enumeration e = Collections.enumeration(settingPanel.gmCurrentGestureMap.keySet());
				while (e.hasMoreElements()) {
					String s = (String) e.nextElement();

					String sActionName = (String) settingPanel.gmCurrentGestureMap.get(s);

					if (sActionName == null) {
						continue;
					}

					V2CAbstractAction action = V2CAction.getAction(sActionName);

					if (action == null) {
						continue;
					}

					for (int i = vActions.size() - 1; i >= 0; i--) {
						if (((Object[]) vActions.get(i))[nColumns - 1] == action) {
							setGesture(i, s, true);
							break;
						}
					}
				}
			} finally {
				fireTableDataChanged();
			}
		}

		private void setGesture(int nRow, String s, boolean bNew)
		{
			// With bNew and a gesture already present, a new row for the same action is inserted
			// below. For example, action A with "L" at row 3 plus new "R" gives row 3 (L) and row
			// 4 (R). Otherwise the displayed column is cleared and overwritten in place.
			if (s == null) {
				return;
			}

			Object[] o = (Object[]) vActions.get(nRow);

			if (bNew && o[nColumns] != null) {
				Object oAction = o[nColumns - 1];
				o = new Object[nColumns + 1];
				vActions.insertElementAt(o, nRow + 1);
				o[nColumns - 1] = oAction;

			} else {
				for (int i = 0; i < nColumns - 1; i++) {
					o[i] = null;
				}
			}

			// The stored gesture and the displayed gesture column are kept identical.
			o[nColumns] = s;
			o[0] = s;
		}

		void gestureChanged(int nRow, String s, boolean bNew)
		{
			// Comparing the row count before and after tells whether setGesture replaced in place
			// (update event) or inserted a row below (insert event at nRow+1).
			int nSizeOld = vActions.size();

			setGesture(nRow, s, bNew);

			int nSizeNew = vActions.size();

			if (nSizeNew == nSizeOld) {
				fireTableRowsUpdated(nRow, nRow);

			} else if (nSizeNew == nSizeOld + 1) {
				fireTableRowsInserted(nRow + 1, nRow + 1);
			}
		}

		void clearGesture(int nRow)
		{
			Object[] o = (Object[]) vActions.get(nRow);

			o[nColumns] = null;

			for (int i = 0; i < nColumns - 1; i++) {
				o[i] = null;
			}

			V2CAbstractAction a = (V2CAbstractAction) o[nColumns - 1];

			// A row is removed only if a neighbouring row holds the same action, so an action
			// keeps at least one row. For example, clearing row 1 of A(L), A(R) deletes it, while
			// clearing a lone A row leaves it blank.
			boolean bDeleted = false;
			if (nRow > 0) {
				bDeleted = (a == ((Object[]) vActions.get(nRow - 1))[nColumns - 1]);
			}

			if (! bDeleted && nRow < vActions.size() - 1) {
				bDeleted = (a == ((Object[]) vActions.get(nRow + 1))[nColumns - 1]);
			}

			if (bDeleted) {
				vActions.remove(nRow);
				fireTableRowsDeleted(nRow, nRow);

			} else {
				fireTableRowsUpdated(nRow, nRow);
			}
		}

		V2CAbstractAction getAction(int nRow)
		{
			// Out-of-range rows, including -1 for no selection, yield null; the panel then ignores
			// Set and Clear.
			if (nRow >= 0 && nRow < vActions.size()) {
				return (V2CAbstractAction) ((Object[]) vActions.get(nRow))[nColumns - 1];
			}

			return null;
		}

		String getGesture(int nRow)
		{
			if (nRow >= 0 && nRow < vActions.size()) {
				return (String) ((Object[]) vActions.get(nRow))[nColumns];
			}

			return null;
		}

		/* Implementation of AbstractTableModel */

		public int getRowCount() {
			return vActions.size();
		}

		public int getColumnCount() {
			return nColumns;
		}

		public String getColumnName(int nIndex) {
			return slColNames[nIndex];
		}

		public Object getValueAt(int nRow, int nCol) {
			return ((Object[]) vActions.get(nRow))[nCol];
		}
	}

	/* Listener for jpStart */

	private static class GestureListener extends MouseInputAdapter
	{
		private final V2CGestureMapSettingPanel settingPanel;
		/**
		 * Stroke count already shown. It is reset to 0 when a gesture starts, and the field
		 * refreshes once the current stroke count exceeds it.
		 */
		int nGestureCount;
		boolean bInGesture;

		/* Constructor */

		private GestureListener(V2CGestureMapSettingPanel settingPanel)
		{
			this.settingPanel = settingPanel;
		}

		/* Implementation of MouseInputAdapter */

		public void mouseDragged(MouseEvent evt)
		{
			// When the map rejects the drag, the gesture is abandoned and the field emptied.
			if (! settingPanel.gmCurrentGestureMap.mouseDragged(evt)) {
				bInGesture = false;
				settingPanel.jtfGestureString.setText("");
				return;
			}

			// No new stroke yet.

			int nStrokeCount = V2CGestureMap.getCurrentStrokeCount();
			if (nStrokeCount <= nGestureCount) {
				return;
			}

			// The trailing " <" marks a gesture still being drawn; mouseReleased writes the final
			// string without it.
			settingPanel.jtfGestureString.setText(V2CGestureMap.getCurrentGestureString(false) + " <");
		}

		public void mousePressed(MouseEvent evt)
		{
			// Gestures and the Mac button choice are changed only for this drag, when they differ
			// from the saved settings. This lets a gesture be drawn here with gestures disabled or
			// the other button saved; mouseReleased restores both.
			if (! settingPanel.bUseGesture) {
				V2CGestureMap.setUseGesture(true);
			}

			if (settingPanel.jcbUseRightButton != null) {
				settingPanel.bTmpUseLeftButton = ! settingPanel.jcbUseRightButton.isSelected();
				if (settingPanel.bTmpUseLeftButton != settingPanel.bUseLeftButton) {
					V2CGestureMap.setUseLeftButton(settingPanel.bTmpUseLeftButton);
				}
			}

			settingPanel.gmCurrentGestureMap.mousePressed(evt, true);

			// If the press did not start a gesture, the field and the counters stay as they were.
			if (! V2CGestureMap.isInGesture()) {
				return;
			}

			settingPanel.jtfGestureString.setText(" <");
			bInGesture = true;
			nGestureCount = 0;

			V2CGestureMap.setFromSettingPanel(true);
		}

		public void mouseReleased(MouseEvent evt)
		{
			// Only a gesture started by this listener writes its final string; the field then
			// holds what Set will bind.
			if (bInGesture) {
				bInGesture = false;

				settingPanel.jtfGestureString.setText(V2CGestureMap.getCurrentGestureString(false));
			}

			// Ending the gesture and restoring the global settings happen on every release,
			// undoing the temporary changes made in mousePressed.
			if (V2CGestureMap.isInGesture()) {
				V2CGestureMap.endGesture();
			}

			if (! settingPanel.bUseGesture) {
				V2CGestureMap.setUseGesture(false);
			}

			if (settingPanel.jcbUseRightButton != null) {
				if (settingPanel.bTmpUseLeftButton != settingPanel.bUseLeftButton) {
					V2CGestureMap.setUseLeftButton(settingPanel.bUseLeftButton);
				}
			}

			V2CGestureMap.setFromSettingPanel(false);
		}
	}
}
