/*
 * Builds the Swing editor for a keyword set: a table backed by V2CKeywordTableModel whose columns
 * get editors and renderers chosen by each column's editor code, up and down buttons to reorder
 * rows, an optional level box, text field and add button for new entries, and an optional
 * default-expiration control. showSettingDialog runs the sequence: construct the panel, refresh
 * applied times, show it in a dialog, write the default expiration back, then report whether the
 * table model changed. Single clicks on some columns open their own dialogs, and table tooltips
 * show registration, last-apply and expiry times. Selected highlight entries can be exported to a
 * UTF-8 text file.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The panel is its own ActionListener, so one actionPerformed handles the text field, the add
 * button and both reorder buttons, telling them apart by event source.
 */
@SuppressWarnings("serial")
public class V2CKeywordPanel extends JPanel implements ActionListener,V2CKeywordConstants{

	/**
	 * Computed once when the class loads and read by every TooltipTable to pick English or
	 * Japanese labels.
	 */
	static boolean bUseEnglish;

	// English tooltip labels when the base font on UNIX cannot show Japanese
	static{
		boolean bEnglish = false;
		if(V2CApp.isUNIX() && V2CInitialUIUtil.shouldFindJapaneseFont()){
			bEnglish = V2CBaseFont.getDefaultBaseFont().getType() == 2;
		}
		bUseEnglish = bEnglish;
	}

	static boolean showSettingDialog(V2CKeywordSet vKeywordSet,String sTitle){
		return showSettingDialog(vKeywordSet,sTitle,null);
	}
	
	/**
	 * The dialog is given jTextField as its second argument; after it closes, the spinner's value
	 * is copied into the set before isChanged is read.
	 */
	static boolean showSettingDialog(V2CKeywordSet vKeywordSet,String sTitle,String sAdditional){
		final V2CKeywordPanel vPanel = new V2CKeywordPanel(vKeywordSet,sAdditional);
		vPanel.checkAppliedTimeChange();
		V2CSwingUtil.showDialogWithClose(vPanel,vPanel.jTextField,sTitle);
		vPanel.setDefaultExpiration();
		return vPanel.isChanged();
	}

	JTable jTable;
	V2CKeywordSet vKeywordSet;
	V2CKeywordTableModel kwTableModel;

	final boolean bUseLevel;
	JComboBox jcbLevel;
	JTextField jTextField;
	JButton jbAdd,jbUp,jbDown;

	V2CKeywordExpirationSP vKeywordExpirationSP;

	public V2CKeywordPanel(V2CKeywordSet vKeywordSet){
		this(vKeywordSet,null,true);
	}

	public V2CKeywordPanel(V2CKeywordSet vKeywordSet,String sAdditional){
		this(vKeywordSet,sAdditional,true);
	}

	public V2CKeywordPanel(V2CKeywordSet vKeywordSet,String sAdditional,boolean bUseLevel){
		super(new GridBagLayout());
		this.bUseLevel = bUseLevel;
		this.vKeywordSet = vKeywordSet;
		GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
		Insets inset = gc.insets;
		gc.insets = new Insets(2,2,2,2);
		if(bUseLevel){
			gc.gridwidth = GridBagConstraints.REMAINDER;
			add(new JLabel(vKeywordSet.getLowestLevelString()),gc);
			gc.gridwidth = 1;
			gc.gridy++;
		}
		// Twitter user and client sets offer only two levels, taken from indexes 0 and 2 of the
		// full list. The same reduced array feeds the table model, the level editor and jcbLevel,
		// so their indexes stay in step.
		String[] asLevel = vKeywordSet.getLevelStrings();
		if(vKeywordSet instanceof V2CNGTwitterUserSet || vKeywordSet instanceof V2CNGTwitterClientSet){
			asLevel = new String[]{asLevel[0],asLevel[2]};
		}
		kwTableModel = new V2CKeywordTableModel(vKeywordSet,asLevel);
		jTable = new TooltipTable(kwTableModel);
		jTable.addMouseListener(new ColorCellMouseListener(vKeywordSet.getPopupMenuName(),this,jTable));
		V2CFont vFont = V2CSSFont.getDefaultFont();
		Color cFG = vFont != null ? vFont.getForeground() : null;
		Color cBG = V2CThreadStyle.getDefaultBackground();
		// Every column whose editor code is 1 gets this same check-box editor instance.
		DefaultCellEditor jcellEditor = new DefaultCellEditor(new JCheckBox());
		TableColumnModel tableColumnModel = jTable.getColumnModel();
		final StringBuffer buf = new StringBuffer();
		int[] anCol = vKeywordSet.getKeywordColumns();
		// Column i of the view is assumed to match entry i of getKeywordColumns. Its editor code
		// picks the editor and/or renderer; codes not listed keep the table's defaults.
		for(int i=0;i<anCol.length;i++){
			V2CKeywordColumn vKeywordColumn = V2CKeywordTableModel.getKeywordColumn(anCol[i]);
			TableColumn column = tableColumnModel.getColumn(i);
			DefaultTableCellRenderer renderer = null;
			DefaultCellEditor cellEditor = null;
			switch(vKeywordColumn.nCellEditor){
			case 1:
				cellEditor = jcellEditor;
				break;
			case 0:
				cellEditor = new DefaultCellEditor(V2CSwingUtil.createComboBox(asLevel));
				break;
			case 2:
				cellEditor = V2CKeywordUtil.createWeightCellEditor(false);
				break;
			case 3:
				cellEditor = V2CKeywordUtil.createWeightCellEditor(true);
				break;
			case 7:
				cellEditor = new DefaultCellEditor(V2CSwingUtil.createComboBox(V2CLocalFileHandler.listAvatarDir()));
				break;
			case 9:
				JComboBox combo = V2CSwingUtil.createComboBox(V2CLocalFileHandler.listInlineMsgImgDir());
				combo.setEditable(true);
				cellEditor = new DefaultCellEditor(combo);
				break;
			case 8:
				cellEditor = new DefaultCellEditor(V2CSwingUtil.createComboBox(V2CSoundUtil.createSoundFileListForSetting()));
				break;
			case 5:
				cellEditor = V2CKeywordUtil.createExpirationEditor();
				renderer = new ExpirationRenderer();
				break;
			case 6:
				renderer = new V2CHighlightTableCellRenderer(jTable,cFG,cBG,true);
				break;
			case 11:
				cellEditor = new DefaultCellEditor(V2CSwingUtil.createComboBox(V2CThreadStyle.createStyleList(true,false,false)));
				break;
			default:
				break;
			}
			if(renderer != null)column.setCellRenderer(renderer);
			if(cellEditor != null)column.setCellEditor(cellEditor);
			column.setPreferredWidth(vKeywordColumn.nColumnWidth);
			String sToolTip = vKeywordColumn.sToolTip;
			// Builds "name:tip, " per column that has a tooltip; two such columns give "A:x, B:y,
			// ", and the substring below drops the trailing ", " to leave "A:x, B:y".
			if(sToolTip != null){
				buf.append(vKeywordColumn.sName);
				buf.append(':');
				buf.append(sToolTip);
				buf.append(',');
				buf.append(' ');
			}
		}
		if(buf.length() > 0){
			jTable.getTableHeader().setToolTipText(buf.substring(0,buf.length()-2));
		}
		// Any non-null tooltip registers the table with Swing's ToolTipManager, so
		// TooltipTable.getToolTipText is asked for the real text per cell.
		jTable.setToolTipText("?");
		JScrollPane jScrollPane = V2CSwingUtil.createScrollPaneForTable(jTable,200);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbcTbl = V2CSwingUtil.createGridBagConstraints();
		gbcTbl.insets = new Insets(1,1,1,1);
		gbcTbl.weightx = 1.0d;
		gbcTbl.weighty = 1.0d;
		gbcTbl.fill = GridBagConstraints.BOTH;
		panel.add(jScrollPane,gbcTbl);

		gbcTbl.weightx = 0.0d;
		gbcTbl.weighty = 0.0d;
		gbcTbl.fill = GridBagConstraints.NONE;
		gbcTbl.gridx++;
		Box panl = new Box(BoxLayout.Y_AXIS);
		jbUp = new JButton("\u2191");
		jbUp.setFocusable(false);
		jbUp.setMargin(new Insets(2,6,2,6));
		jbUp.addActionListener(this);
		panl.add(jbUp);
		jbDown = new JButton("\u2193");
		jbDown.setFocusable(false);
		jbDown.setMargin(new Insets(2,6,2,6));
		jbDown.addActionListener(this);
		panl.add(jbDown);
		panel.add(panl,gbcTbl);

		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1.0d;
		gc.weighty = 1.0d;
		add(panel,gc);
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 0.0d;
		gc.weighty = 0.0d;
		gc.gridy++;

		// Twitter user sets get no entry row, so jcbLevel, jTextField and jbAdd stay null for
		// them.
		boolean bName = vKeywordSet instanceof V2CNGTwitterUserSet;
		if(!bName){
			jcbLevel = V2CSwingUtil.createComboBox(asLevel);
			jcbLevel.setFocusable(false);
			if(bUseLevel){
				add(jcbLevel,gc);
				gc.gridx++;
			}
		
			jTextField = new V2CTextField();
			jTextField.setMinimumSize(new Dimension(100,jTextField.getPreferredSize().height));
			if(sAdditional != null && sAdditional.length() > 0){
				jTextField.setText(sAdditional);
				jTextField.setSelectionStart(0);
				jTextField.setSelectionEnd(sAdditional.length());
			}
			jTextField.addActionListener(this);
			gc.insets = new Insets(0,4,0,4);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1.0d;
			add(jTextField,gc);
			gc.weightx = 0.0d;
			gc.fill = GridBagConstraints.NONE;
			// Restores the insets that createGridBagConstraints supplied, which the table row had
			// replaced with 2-pixel ones.
			gc.insets = inset;
		    gc.gridx++;
		
			jbAdd = new JButton("\u8ffd\u52a0");
			jbAdd.setFocusable(false);
			jbAdd.addActionListener(this);
			add(jbAdd,gc);
		
			gc.gridwidth = GridBagConstraints.REMAINDER;
			gc.gridx = 0;
			gc.gridy++;
		}

		// vKeywordExpirationSP exists only when this test passes; setDefaultExpiration applies the
		// same test before reading it.
		if(vKeywordSet.isDefExpAvailable()){
			vKeywordExpirationSP = new V2CKeywordExpirationSP(vKeywordSet.getDefaultExpirationInDays(),jTable);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.anchor = GridBagConstraints.CENTER;
			add(vKeywordExpirationSP,gc);
		}
	}

	void checkEditing(){
		V2CSwingUtil.checkEditing(jTable);
	}

	@Override public void actionPerformed(ActionEvent e){
		Object o = e.getSource();
		JTable jTbl = jTable;
		// Enter in the text field and the add button share this path. Empty text or no selected
		// level adds nothing; after adding, the text is selected so the next entry replaces it.
		if(o == jTextField || o == jbAdd){
			String sSelected = jTextField.getText();
			if(sSelected == null || sSelected.length() == 0)return;
			int nLevel = jcbLevel.getSelectedIndex();
			if(nLevel < 0)return;
			checkEditing();
			kwTableModel.add(nLevel,sSelected);
			jTextField.selectAll();
		}else if(o == jbUp){
			int nRow = jTbl.getSelectedRow();
			if(nRow < 0)return;
			V2CSwingUtil.checkEditing(jTbl);
			// moveEntry reports whether the row actually moved, and only then does the selection
			// follow it one row up or down.
			if(kwTableModel.moveEntry(nRow,true))jTbl.changeSelection(nRow - 1,0,false,false);
		}else if(o == jbDown){
			int nRow = jTbl.getSelectedRow();
			if(nRow < 0)return;
			V2CSwingUtil.checkEditing(jTbl);
			if(kwTableModel.moveEntry(nRow,false))jTbl.changeSelection(nRow + 1,0,false,false);
		}
	}

	void deleteSelectedEntry(){
		int[] anSelected = jTable.getSelectedRows();
		if(anSelected == null)return;
		kwTableModel.delete(anSelected);
	}

	/**
	 * Class objects looked up lazily by loadClass and cached. Checks compare classes exactly, so
	 * subclasses do not match.
	 */
	private static Class clHighlightSet,clHighlightItem,clNameHighlightItem;

	/**
	 * Shared by all panels: the next export chooser opens in this file's directory and preselects
	 * it, otherwise it opens in the V2C directory.
	 */
	private static File vLastExportFile;

	/**
	 * Works only when the set is exactly V2CKeywordHighlightSet. Each selected item of the exact
	 * highlight item class with a non-empty save string becomes one CRLF-terminated line. An
	 * inactive item gets a leading 'A'. If no line results, no chooser is shown.
	 */
	void exportSelectedEntry(){
		int[] anSelected = jTable.getSelectedRows();
		if(anSelected == null)return;
		if(vKeywordSet.getClass() != (clHighlightSet != null ? clHighlightSet : (clHighlightSet = loadClass("org.welrazo.v2c.V2CKeywordHighlightSet"))))return;
		StringBuffer vBuf = new StringBuffer();
		for(int i=0;i<anSelected.length;i++){
			V2CKeywordHighlightItem vItem = kwTableModel.getKeywordHighlightItem(anSelected[i]);
			if(vItem == null || vItem.getClass() != (clHighlightItem != null ? clHighlightItem : (clHighlightItem = loadClass("org.welrazo.v2c.V2CKeywordHighlightItem"))))continue;
			String s = vItem.getSaveValue().getSaveString();
			if(s.length() == 0)continue;
			if(!vItem.isActive())vBuf.append('A');
			vBuf.append(s);
			vBuf.append("\r\n");
		}
		if(vBuf.length() == 0)return;

		File vLastDirectory = vLastExportFile;
		JFileChooser vChooser = V2CSwingUtil.createFileChooser(vLastDirectory != null ? vLastDirectory.getParentFile() : V2CLocalFileHandler.getV2CDir());
		vChooser.setDialogTitle("\u672c\u6587\u30ad\u30fc\u30ef\u30fc\u30c9\u306e\u30a8\u30af\u30b9\u30dd\u30fc\u30c8");
		if(vLastDirectory != null)vChooser.setSelectedFile(vLastDirectory);
		Window vMain = SwingUtilities.getWindowAncestor(this);
		if(vChooser.showSaveDialog(vMain != null ? vMain : V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION)return;
		File vFile = vChooser.getSelectedFile();
		// An existing file is overwritten only after the user confirms. The path is remembered
		// before saving, so it is kept even if the write then fails.
		if(vFile.exists() && !V2CSwingUtil.showOKCancelDialog(V2CJStr.getFileExistsMessage(vFile),"Warning",JOptionPane.WARNING_MESSAGE))return;
		vLastExportFile = vFile;
		if(!V2CLocalFileHandler.saveToFile(vFile,vBuf.toString(),"UTF-8"))V2CSwingUtil.showErrorMessage("\u30a8\u30af\u30b9\u30dd\u30fc\u30c8\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002","\u672c\u6587\u30ad\u30fc\u30ef\u30fc\u30c9\u306e\u30a8\u30af\u30b9\u30dd\u30fc\u30c8");
	}

	void checkAppliedTimeChange(){
		vKeywordSet.checkAppliedTimeChange();
	}

	void setDefaultExpiration(){
		if(vKeywordSet.isDefExpAvailable())vKeywordSet.setDefaultExpiration(vKeywordExpirationSP.getDefaultExpirationInDays());
	}

	boolean isChanged(){
		return kwTableModel.isChanged();
	}

	/**
	 * Matches by identity, not equals, and selects the first row holding that exact item.
	 */
	boolean contains(V2CNGItem vItem){
		V2CKeywordSet vSet = vKeywordSet;
		int nSize = vSet.size();
		for(int i=0;i<nSize;i++){
			if(vSet.getItem(i) == vItem){
				jTable.changeSelection(i,0,false,false);
				return true;
			}
		}
		return false;
	}

	private class ColorCellMouseListener extends V2CTablePopupListener{

		ColorCellMouseListener(String sPopupName,Component vComp,JTable jTbl){
			super(sPopupName,vComp,jTbl);
		}

		@Override public void mouseClicked(MouseEvent e){
			if(e.getClickCount() == 1 && V2CSwingUtil.isSimpleClick(e)){
				JTable jTbl = jTable;
				Point pt = e.getPoint();
				int nRow = jTbl.rowAtPoint(pt);
				if(nRow < 0)return;
				// The column is converted to a model index so the editor type still matches after
				// the user drags columns into a new order.
				int nColumn = jTbl.convertColumnIndexToModel(jTbl.columnAtPoint(pt));
				if(nColumn < 0)return;
				int nType = kwTableModel.getCellEditorType(nColumn);
				if(nType == 6){
					// highlight style column
					V2CHighlightStyle vStyle = kwTableModel.getHighlightStyle(nRow,nColumn);
					V2CHighlightSelectionPanel vPanel = new V2CHighlightSelectionPanel(vStyle,false);
					if(vPanel.showDialog())kwTableModel.setHighlightStyle(vPanel,nRow);
				}else if(nType == 4){
					// recursion depth column
					V2CKeywordItem vItem = kwTableModel.getKeywordItem(nRow);
					if(!(vItem instanceof V2CNGWordItem))return;
					V2CNGWordItem vNGItem = (V2CNGWordItem)vItem;
					int nNew,nDepth = vNGItem.getMaxRecDepth();
					V2CNGRecursiveSP vPanel = new V2CNGRecursiveSP(nDepth);
					if(!vPanel.showDialog())return;
					// The item is written and the model marked changed only when the dialog
					// returns a different depth; cancelling or keeping the same value changes
					// nothing.
					if((nNew = vPanel.getMaxRecDepth()) != nDepth){
						vNGItem.setMaxRecDepth(nNew);
						kwTableModel.setChanged();
					}
				}else if(nType == 12){
					// miscellaneous condition column
					V2CKeywordItem vItem = kwTableModel.getKeywordItem(nRow);
					if(vItem == null)return;
					Class cl = vItem.getClass();
					// The dialog gets extra highlight handling only for items whose class is
					// exactly V2CKeywordHighlightItem or V2CNameKeywordHighlightItem.
					boolean bHighlight = cl == (clHighlightItem != null ? clHighlightItem : (clHighlightItem = loadClass("org.welrazo.v2c.V2CKeywordHighlightItem"))) || cl == (clNameHighlightItem != null ? clNameHighlightItem : (clNameHighlightItem = loadClass("org.welrazo.v2c.V2CNameKeywordHighlightItem")));
					V2CKeywordMiscCondSP vPanel = new V2CKeywordMiscCondSP(vItem,bHighlight);
					if(vPanel.showDialog())kwTableModel.setChanged();
				}
			}
		}
	}

	private class ExpirationRenderer extends DefaultTableCellRenderer{

		/**
		 * The label's default foreground, captured once. One renderer draws every cell, so each
		 * call must reset the color to this value, or red would carry over to later rows.
		 */
		Color cFG;

		ExpirationRenderer(){
			setHorizontalAlignment(RIGHT);
			cFG = getForeground();
		}

		@Override public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int nRow,int nColumn){
			super.getTableCellRendererComponent(table,value,isSelected,hasFocus,nRow,nColumn);
			V2CKeywordItem vItem = vKeywordSet.getItem(nRow);
			Color cBK;
			// red when the item expires within a day
			if(vItem != null && vItem.isExpired(V2CMiscUtil.currentTimeMins()+1440,vKeywordExpirationSP.getDefaultExpiration()))cBK = Color.RED;
			else cBK = cFG;
			setForeground(cBK);
			return this;
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as cause,
	 * so the lazy lookups in field initialising expressions need no try block.
	 */
	private static Class loadClass(String sName){
		try{
			return Class.forName(sName);
		}catch(ClassNotFoundException e){
			Error err = new NoClassDefFoundError();
			err.initCause(e);
			throw err;
		}
	}

	private class TooltipTable extends JTable{

		TooltipTable(TableModel tableModel){
			super(tableModel);
		}

		@Override public String getToolTipText(MouseEvent e){
			String sRet = null;
			Point pt = e.getPoint();
			int nRow = rowAtPoint(pt);
			int nColumn = convertColumnIndexToModel(columnAtPoint(pt));
			if(nRow >= 0){
				// The model column index selects the column type from the set's own column list,
				// the same list the constructor used to set up the columns.
				int nType = vKeywordSet.getKeywordColumns()[nColumn];
				// registration date column
				if(nType == 10){
					V2CKeywordItem vItem = vKeywordSet.getItem(nRow);
					if(vItem != null){
						boolean bEnglish = bUseEnglish;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						StringBuffer sb = new StringBuffer();
						sb.append("<html>");
						sb.append(bEnglish ? "Register: " : "登録： ");
						// getTime and getAppliedTime are treated as epoch milliseconds and
						// formatted as year/month/day hour:minute.
						sb.append(sdf.format(new Date(vItem.getTime())));
						sb.append("<br>");
						sb.append(bEnglish ? "Last Apply: " : "最終適用： ");
						sb.append(sdf.format(new Date(vItem.getAppliedTime())));
						sb.append("<br>");
						sb.append(bEnglish ? "Valid Until: " : "有効期限： ");
						long lExp = vItem.getExpirationTime(vKeywordExpirationSP.getDefaultExpiration());
						// A non-positive expiration time means the item never expires, and only
						// the no-expiration label is shown.
						if(lExp > 0){
							sb.append(sdf.format(new Date(lExp)));
							sb.append(bEnglish ? " (" : " まで （");
							String sExp = vItem.getExpirationString();
							// In English the day suffix 日 is replaced with " day", plus 's' unless
							// the number is exactly "1": "3日" gives "3 days" and "1日" gives "1
							// day". Other strings are shown as they are.
							if(bEnglish && sExp.endsWith("日")){
								String sNum = sExp.substring(0,sExp.length()-1);
								sb.append(sNum);
								sb.append(" day");
								if(sNum.length() != 1 || sNum.charAt(0) != '1')sb.append('s');
							}else sb.append(sExp);
							sb.append(bEnglish ? ')' : '）');
						}else sb.append(bEnglish ? "No Expiration" : "無期限");
						sb.append("</html>");
						sRet = sb.toString();
					}
				}
			}
			return sRet;
		}
	}
}
