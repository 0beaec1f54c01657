/*
 * Base class for the app's list tables, which show rows with striped colours, optional font and
 * row-height overrides, and keyboard or mouse sorting and searching. Static state holds the font,
 * colours and config that all list tables share, loaded once from user properties and pushed to
 * the thread, RSS-entry and image-cache lists when settings change. Each instance wires its key
 * bindings in the constructor, routes wheel, key and focus events, and keeps the address bar in
 * sync with the selected row. The inner listener opens rows on click, runs gestures and pops up a
 * label for title cells that are cut off. The inner renderer draws titles itself when needed, to
 * cut them with "..." and paint keyword highlights, and caches its font and metrics in statics
 * that clearRendererFont resets.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

abstract class V2CListTable
	extends JTable
	implements MouseWheelListener, KeyListener, FocusListener, V2CPanel, V2CKeyPopupMenu {
//------------------------------------------------------------------------
// static variables
//------------------------------------------------------------------------
	static final String
	sKeyPrefix = "ItemList.";
	/**
	 * Property keys under the "ItemList." prefix; sConfKey holds a packed value with the new-item
	 * flag and the extra row height.
	 */
	static final String
	sFontSizeKey = sKeyPrefix + "FontSize",
	sOddBGKey = sKeyPrefix + "OddBG",
	sEvenBGKey = sKeyPrefix + "EvenBG",
	sNewItemBGKey = sKeyPrefix + "NewItemBG",
	sConfKey = sKeyPrefix + "Conf",
	sHiddenItemFGKey = sKeyPrefix + "HiddenItemFG",
	sPopupObscuredTitleKey = sKeyPrefix + "PopupObscuredTitle";

	/**
	 * Null when no font size is stored, in which case tables keep their look-and-feel font.
	 */
	static Font fTableFont;
	static Color cTextFG, cOddBG, cEvenBG, cNewItemBG, cHiddenItemFG;
	/**
	 * bApplyNIBGToAllColumn is stored inverted as the 'n' flag, so the packed value can be left
	 * out when it is true.
	 */
	static boolean bApplyNIBGToAllColumn, bPopupHiddenTitle;

	/**
	 * Cell rectangle of the title label now popped up; it lets mouseMoved skip the update when the
	 * pointer stays on the same cell, and null means no label is shown.
	 */
	static Rectangle rLabelRect;
	static V2CPopupLabel vPopupLabel;
	static final int nPopupLabelMargin = 3;

//------------------------------------------------------------------------
// instance variables
//------------------------------------------------------------------------
	final boolean bInDialog;
	V2CGestureMap vGestureMap;
	final V2CProgressState psProgState = new V2CProgressState(); // プログレスバー
	DefaultTableCellRenderer dTCRenderer;

	boolean bFiltered, bTabLocked;
	/**
	 * Volatile so isUpdating sees the latest value from any thread that sets it.
	 */
	volatile boolean bUpdating;

//------------------------------------------------------------------------
// static initializer
//------------------------------------------------------------------------
	static {
		// Font and colours are loaded before the packed config, and with no stored config the
		// new-item background covers all columns and the extra row height is left unchanged.
		resetFont();
		restoreColor();
		V2CProperty
		vProperty = V2CApp.getUserProperty();
		bPopupHiddenTitle = vProperty.getBoolean(sPopupObscuredTitleKey, true);
		V2CPackedPropValue
		vConf = vProperty.getPackedValue(sConfKey);
		if (vConf != null) {
			bApplyNIBGToAllColumn = !vConf.getBoolean('n');
			V2CSwingUtil.nAdditionalRowHeight = vConf.getInt('H');
		} else {
			bApplyNIBGToAllColumn = true;
		}
	}

	/**
	 * Rebuilds fTableFont from the stored size and returns whether it changed: a size of 0 or less
	 * gives null, which counts as a change only if a font was set before; otherwise the new font
	 * is compared with the old one with equals.
	 */
	static boolean resetFont() {
		Font
		fOld = fTableFont;
		int
		n = V2CApp.getUserProperty().getInt(sFontSizeKey);
		return (fTableFont = (n > 0) ? UIManager.getFont("Table.font")
									 		 .deriveFont((float)n) : null) == null ?
			(fOld != null) : (fTableFont.equals(fOld) == false);
	}

	/**
	 * Each stored colour falls back to a fixed default when the property is missing; the odd-row
	 * background follows the thread view's default background.
	 */
	static void restoreColor() {
		V2CProperty
		vProperty = V2CMain.getUserProperty();
		cTextFG = V2CThreadStyle.getDefaultForeground();
		if ((cOddBG = vProperty.getColor(sOddBGKey, null)) == null)
			cOddBG = V2CThreadStyle.getDefaultBackground();
		if ((cEvenBG = vProperty.getColor(sEvenBGKey, null)) == null)
			cEvenBG = new Color(220,234,245);
		if ((cNewItemBG = vProperty.getColor(sNewItemBGKey, null)) == null)
			cNewItemBG = new Color(200,255,200);
		if ((cHiddenItemFG = vProperty.getColor(sHiddenItemFGKey, null)) == null)
			cHiddenItemFG = Color.GRAY;
	}

	/**
	 * Saves the settings panel's new-item choice only when it differs, so an unchanged dialog
	 * writes nothing.
	 */
	static void postConfig(V2CThreadListMiscSP vSP) {
		boolean
		b = vSP.getApplyNIBGToAllColumn();
		if (b == bApplyNIBGToAllColumn) return;
		bApplyNIBGToAllColumn = b;
		saveConf();
	}

	/**
	 * Both values at their defaults (flag true, height 0) remove the key entirely; otherwise 'n'
	 * is always written and 'H' only when nonzero.
	 */
	static void saveConf() {
		int
		nAdditionalRowHeight = V2CSwingUtil.nAdditionalRowHeight;
		V2CProperty
		vProperty = V2CApp.getUserProperty();
		if (bApplyNIBGToAllColumn == true &&
			nAdditionalRowHeight == 0) {
			vProperty.remove(sConfKey);
		} else {
			V2CPackedPropValue
			vConf = new V2CPackedPropValue();
			vConf.setBoolean('n', !bApplyNIBGToAllColumn);
			if (nAdditionalRowHeight != 0)
				vConf.setInt('H', nAdditionalRowHeight);
			vProperty.putPackedValue(sConfKey, vConf);
		}
	}

	static int getFontSize() {
		return V2CApp.getUserProperty().getInt(sFontSizeKey);
	}

	/**
	 * A negative n leaves the size as it is for the change test, but when only the row height
	 * changed, any n of 0 or less still removes the stored size key. Nothing happens unless the
	 * size or the extra row height differs from its current value.
	 */
	static void setFontSize(int n, int nAdditionalRowHeight) {
		V2CProperty
		vProperty = V2CApp.getUserProperty();
		int
		nOld = vProperty.getInt(sFontSizeKey);
		boolean
		bChanged1 = (n >= 0 && n != nOld),
		bChanged2 = nAdditionalRowHeight != V2CSwingUtil.nAdditionalRowHeight;
		if (bChanged1 == false && bChanged2 == false)
			return;
		if (n > 0) {
			vProperty.putInt(sFontSizeKey, n);
		} else {
			vProperty.remove(sFontSizeKey);
		}
		if (bChanged2) {
			V2CSwingUtil.nAdditionalRowHeight = nAdditionalRowHeight;
			saveConf();
		}
		// fontChanged rereads the font itself, so it learns on its own whether the size change
		// took effect.
		fontChanged(bChanged2);
	}

	/**
	 * Row height is recomputed from the new font, or from the look-and-feel font when it is null,
	 * and sent to each of the three list kinds; the renderer caches are dropped only when the font
	 * itself changed, since they depend on the font and not on the row height.
	 */
	static void fontChanged(boolean bChanged2) {
		boolean
		bChanged1 = resetFont();
		if (bChanged1 ||
			bChanged2) {
			int
			nRowHeight = V2CSwingUtil.calcTableRowHeight(fTableFont);
			V2CThreadList.fontSizeChanged(fTableFont, nRowHeight);
			V2CRSSEntryList.fontSizeChanged(fTableFont, nRowHeight);
			V2CImageCacheList.fontSizeChanged(fTableFont, nRowHeight);
			if (bChanged1)
				clearRendererFont();
		}
	}

	/**
	 * rLabelRect is cleared first so the next mouseMoved rebuilds the label; the label is hidden
	 * only when a list table owns it, so a popup owned by another component stays up.
	 */
	static void hideObscuredTitlePopup() {
		if (vPopupLabel == null ||
			rLabelRect == null) return;
		rLabelRect = null;
		Component
		vOwner = V2CPopupLabel.getOwner();
		if (vOwner instanceof V2CListTable == false)
			return;
		vPopupLabel.setVisible(vOwner, false);
	}

	static void setPopupObscuredTitle(boolean b) {
		// The setter returns false when the value is unchanged, so the field is only updated on a
		// real change.
		if (V2CApp.setBooleanUserProperty(sPopupObscuredTitleKey, bPopupHiddenTitle, b, true) == false) return;
		bPopupHiddenTitle = b;
	}

	/**
	 * A null odd-row colour resets to the default and drops its key, while the other three must be
	 * non-null because equals is called on them; each is stored only when it differs, and then
	 * every list kind refreshes its backgrounds.
	 */
	static void updateColors(Color cNewOddBG, Color cNewEvenBG,
							 Color cNewNewItemBG, Color cNewHiddenItemFG) {
		V2CProperty
		vProperty = V2CMain.getUserProperty();
		cTextFG = V2CThreadStyle.getDefaultForeground();
		if (cNewOddBG != null) {
			cOddBG = cNewOddBG;
			vProperty.putColor(sOddBGKey, cOddBG);
		} else {
			cOddBG = V2CThreadStyle.getDefaultBackground();
			vProperty.remove(sOddBGKey);
		}
		if (cNewEvenBG.equals(cEvenBG) == false) {
			cEvenBG = cNewEvenBG;
			vProperty.putColor(sEvenBGKey, cEvenBG);
		}
		if (cNewNewItemBG.equals(cNewItemBG) == false) {
			cNewItemBG = cNewNewItemBG;
			vProperty.putColor(sNewItemBGKey, cNewItemBG);
		}
		if (cNewHiddenItemFG.equals(cHiddenItemFG) == false) {
			cHiddenItemFG = cNewHiddenItemFG;
			vProperty.putColor(sHiddenItemFGKey, cHiddenItemFG);
        }
		V2CThreadList.setBGColor();
		V2CRSSEntryList.setBGColor();
		V2CImageCacheList.setBGColor();
	}

	/**
	 * Null when the selected tab is not a list table, for example a thread view.
	 */
	static V2CListTable getActiveTable() {
		V2CPanel
		vPanel = V2CMain.getTablePane().getSelectedPanel();
		return (vPanel instanceof V2CListTable) ? ((V2CListTable)vPanel) : null;
	}

	static boolean find(boolean bForward) {
		V2CListTable
		vT = getActiveTable();
		return (vT != null) ? vT.searchTitle(bForward) : false;
	}

//------------------------------------------------------------------------
// constructor
//------------------------------------------------------------------------
	public V2CListTable() { this(false); }

	/**
	 * Dialog tables keep the default font, auto-resize mode, focus listener, selection listener
	 * and key bindings; only main-window tables take the shared font and the "ThreadList" key map.
	 */
	public V2CListTable(boolean bInDialog) {
		super();
		this.bInDialog = bInDialog;
		enableInputMethods(false);
		if (V2CApp.isWindowsVista() &&
			V2CApp.javaVersionEqualOrGreaterThan(1, 6))
			setTableHeader(new V2CVistaTableHeader(this));
		setBackground(cOddBG);
		if (bInDialog == false &&
			fTableFont != null)
			setFont(fTableFont);
		V2CSwingUtil.setTableRowHeight(this);
		if (bInDialog == false)
			setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setShowGrid(false);
		setColumnSelectionAllowed(false);
		addKeyListener(this);
		setFocusable(true);
		if (bInDialog == false) {
			addFocusListener(this);
			getSelectionModel().addListSelectionListener(new SelectionListener());
		}
		// Null makes the table inherit Tab handling from its parent instead of using JTable's own
		// traversal keys.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		if (bInDialog == false)
			V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "ThreadList");
		// Several default JTable bindings are mapped to "none" in the ancestor map: F2 editing,
		// Ctrl/Cmd+slash select-all, and left/right arrows with no modifier, Shift, Ctrl/Cmd and
		// both, so these keys do not move the column selection.
		InputMap
		vAWTMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		{
			KeyStroke
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
			if (vAWTMap.get(ks) instanceof String &&
				((String)vAWTMap.get(ks)).equals("startEditing"))
				vAWTMap.put(ks, "none");
		}
		{
			int
			vk1 = V2CApp.isMacintosh() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
			KeyStroke
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, vk1);
			if (vAWTMap.get(ks) instanceof String &&
				((String)vAWTMap.get(ks)).equals("selectAll"))
				vAWTMap.put(ks, "none");
		}
		{
			int
			keyMask = 0, shiftMask = InputEvent.SHIFT_DOWN_MASK,
			ctrlMask = V2CApp.isMacintosh() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK,
			ctrlShiftMask = (shiftMask | ctrlMask);
			int[]
			vkCodes = new int[]{
				KeyEvent.VK_LEFT,
				KeyEvent.VK_KP_LEFT,
				KeyEvent.VK_RIGHT,
				KeyEvent.VK_KP_RIGHT,
			};
			for (int i = 0; i < vkCodes.length; i++) {
				int
				vkCode = vkCodes[i];
				vAWTMap.put(KeyStroke.getKeyStroke(vkCode, keyMask), "none");
				vAWTMap.put(KeyStroke.getKeyStroke(vkCode, shiftMask), "none");
				vAWTMap.put(KeyStroke.getKeyStroke(vkCode, ctrlMask), "none");
				vAWTMap.put(KeyStroke.getKeyStroke(vkCode, ctrlShiftMask), "none");
			}
		}
	}

	/**
	 * Row height must be reapplied after a look-and-feel switch, since updating the UI resets it.
	 */
	public void updateUI() {
		super.updateUI();
		V2CSwingUtil.setTableRowHeight(this);
	}

	public boolean needsScrollPane() {
		return true;
	}
	public Point getViewPosition() {
		return null;
	}
	public void saveState() {
	}
	public String getSaveTabString() {
		return null;
	}

	public boolean canLock() {
		return false;
	}
	public boolean isLocked() {
		return bTabLocked;
	}
	/**
	 * Has no effect in this class because canLock returns false; subclasses that allow locking
	 * override canLock.
	 */
	public void setLocked(boolean b) {
		if (canLock())
			bTabLocked = b;
	}

// dummy methods for V2CPanel
	public void closeChildPopups() {
	}

	boolean isUpdating() {
		return bUpdating;
	}

	void setModeButtons() {
		V2CThreadListPane.setResetDisplayButton(bFiltered);
	}

//------------------------------------------------------------------------
// cursor moving
//------------------------------------------------------------------------
	void selectNextRow(boolean bDown) {
		// Reuses JTable's own actions so selection and scrolling behave as with the arrow keys.
		Action
		vA = getActionMap().get(bDown ? "selectNextRow" : "selectPreviousRow");
		if (vA != null)
			vA.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * The ancestor scroll pane is looked up by a class loaded once by name and kept in
	 * scrollPaneClass. The table's own page or first/last-row action is tried first; without one,
	 * an edge move sets the vertical bar to its minimum or to maximum minus visible amount, and a
	 * page move falls back to the scroll pane's scroll action.
	 */
	void pageScroll(boolean bDown, boolean bEdge, ActionEvent vE) {
		if (scrollPaneClass == null)
			scrollPaneClass = classForName("javax.swing.JScrollPane");
		Container
		vCont = SwingUtilities.getAncestorOfClass(scrollPaneClass, this);
		if (vCont == null) return;
		Action
		vA = getActionMap().get(!bEdge ? (bDown ? "scrollDownChangeSelection" : "scrollUpChangeSelection") :
										  (bDown ? "selectLastRow" : "selectFirstRow"));
		if (vA != null) {
			vA.actionPerformed(vE);
			return;
		}
		JScrollPane
		vSP = (JScrollPane)vCont;
		if (bEdge) {
		// アクションが無い場合はスクロールバーを直接端へ移動
			JScrollBar
			vScroll = vSP.getVerticalScrollBar();
			int
			nN, nM = vScroll.getMinimum();
			if (bDown) {
				// Example: maximum 1000 and visible 200 give 800, the last value at which the
				// bottom of the list is shown.
				nN = vScroll.getMaximum() - vScroll.getVisibleAmount();
				if (vScroll.getValue() < nN)
					vScroll.setValue(nN);
			} else {
				vScroll.setValue(nM);
			}
			return;
		}
		vA = vSP.getActionMap().get(bDown ? "scrollDown" : "scrollUp");
		if (vA != null)
			vA.actionPerformed(new ActionEvent(vSP, ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * Keeps the current horizontal view and changes only the vertical span, so scrolling to a row
	 * does not jump sideways.
	 */
	void scrollToRow(int nRow) {
		Rectangle
		rCellRect = getCellRect(nRow, 0, true), rRect = new Rectangle();
		computeVisibleRect(rRect);
		rRect.y = rCellRect.y;
		rRect.height = rCellRect.height;
		scrollRectToVisible(rRect);
	}

//------------------------------------------------------------------------
// header
//------------------------------------------------------------------------
	abstract Object getItem();

	abstract V2CListTableModel getListTableModel();
	
	V2CThreadListDefaultSort getDefaultSort() {
		return null;
	}
	int defaultOrderedColumn() {
		return -1;
	}
	boolean defaultAscending() {
		return false;
	}
	
	/**
	 * Sets the Mac header's sort-indicator client properties. A column of 0 or more is shown with
	 * the model's current direction. With -1, the default sort's column is used, or if it has
	 * none, the class defaults; that column is mapped through the thread-list model, which assumes
	 * the model is of that type whenever a default sort exists.
	 */
	void indicateSortColumn(int nViewColumn) {
		if (V2CApp.isMacintosh(5) == false) return;
		int
		nColumn;
		boolean
		bAscending;
		V2CListTableModel
		vM = getListTableModel();
		JTableHeader
		vTH = getTableHeader();
		if (nViewColumn >= 0) {
			nColumn = nViewColumn;
			bAscending = vM.isSortAscending();
		} else {
			V2CThreadListDefaultSort
			vDS = getDefaultSort();
			if (vDS != null) {
				int
				nC = vDS.getColumn();
				if (nC >= 0) {
					bAscending = vDS.isAscending();
				} else {
					nC = defaultOrderedColumn();
					bAscending = defaultAscending();
				}
				if (nC >= 0) {
					nColumn = ((V2CThreadListTableModel)vM).getColumnIndex(nC);
				} else {
					nColumn = -1;
				}
			} else {
				nColumn = defaultOrderedColumn();
				bAscending = defaultAscending();
			}
		}
		if (nColumn >= 0) {
			vTH.putClientProperty("JTableHeader.selectedColumn", new Integer(nColumn));
			vTH.putClientProperty("JTableHeader.sortDirection", bAscending ? "ascending" : "decending");
		} else {
			// No sort column: the arrow is cleared and the selected column reset to 0.
			vTH.putClientProperty("JTableHeader.sortDirection", null);
			vTH.putClientProperty("JTableHeader.selectedColumn", new Integer(0));
		}
		vTH.repaint();
	}
//------------------------------------------------------------------------
// misc
//------------------------------------------------------------------------
	void resetDisplay() {
		getListTableModel().resetDisplay();
		bFiltered = false;
		setModeButtons();
		scrollToRow(0);
		indicateSortColumn(-1);
	}

	void find() {
		V2CFindPanel.showFindDialog(this);
	}

	/**
	 * An empty or null query resets the display instead of filtering. Real-time bars filter at
	 * once only when bImmediate is set, and a repeated hit (bPrevHit) is not added to the search
	 * history again.
	 */
	void filterTitle(V2CAbstractMiniSearch vBar, boolean bImmediate, boolean bPrevHit) {
		String
		sTitle = vBar.getString();
		boolean
		bByKey = vBar.isRealTime();
		if (sTitle == null ||
			sTitle.length() == 0) {
			resetDisplay();
			return;
		}
		if (bPrevHit == false)
			V2CSearchHistoryItem.add(vBar);
		V2CListTableModel
		vModel = getListTableModel();
		vModel.filterTitle(sTitle,
						   vBar.isRegExp(), vBar.isCaseSensitive(),
						   vBar.isAnd(), vBar.isOr(), bByKey && bImmediate);
		bFiltered = true;
		setModeButtons();
		if (vModel.getRowCount() > 0)
			scrollToRow(0);
	}

	/**
	 * Searches from the selected row, or from the first or last row when none is selected; a bad
	 * regular expression shows an error and stops, and a plain case-insensitive query is
	 * normalized here so the model can compare it to normalized titles.
	 */
	void searchTitle(V2CAbstractMiniSearch vBar, boolean bForward) {
		String
		sFind = vBar.getString();
		if (sFind == null ||
			sFind.length() == 0) return;
		boolean
		bRegExp = vBar.isRegExp(), bCaseSens = vBar.isCaseSensitive();
		int
		nS = getSelectedRow();
		if (nS < 0)
			nS = bForward ? 0 : (getRowCount() - 1);
		Pattern
		pFind = null;
		if (bRegExp) {
			try {
				pFind = bCaseSens ? Pattern.compile(sFind) :
									Pattern.compile(sFind, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				V2CSwingUtil.showErrorMessage("正規表現文法エラー");
				return;
			}
		} else if (bCaseSens == false) {
			sFind = V2CMiscUtil.normalizeCase(sFind);
		}
		// A negative result means no match, and the selection is left as it is.
		int nRow = getListTableModel().searchTitle(sFind, pFind, bRegExp, bCaseSens, bForward, nS);
		if (nRow >= 0) {
			changeSelection(nRow, 0, false, false);
			scrollToRow(nRow);
		}
	}

	/**
	 * Repeats the last search from the find dialog, using its compiled pattern or normalized
	 * string, and returns false when no search has been defined or nothing matched.
	 */
	boolean searchTitle(boolean bForward) {
		if (V2CFindPanel.isDefined() == false) return false;
		boolean
		bRegExp = V2CFindPanel.bRegExp, bCaseSens = V2CFindPanel.bCaseSens;
		int
		nS = getSelectedRow();
		if (nS < 0)
			nS = bForward ? 0 : (getRowCount() - 1);
		String
		sFindC = null;
		Pattern
		pFind = null;
		if (bRegExp) {
			pFind = V2CFindPanel.pFind;
		} else {
			sFindC = V2CFindPanel.sFindC;
		}
		int nRow = getListTableModel().searchTitle(sFindC, pFind, bRegExp, bCaseSens, bForward, nS);
		if (nRow >= 0) {
			changeSelection(nRow, 0, false, false);
			scrollToRow(nRow);
			return true;
		}
		return false;
	}

	abstract void doSortColumn(int nM);

	/**
	 * The view index is mapped to a model column before sorting, so reordered columns sort the
	 * column under the pointer; afterwards the view scrolls to the top of that column.
	 */
	void sortColumn(int nViewColumn) {
		if (nViewColumn >= getColumnCount()) return;
		int
		nModelColumn = convertColumnIndexToModel(nViewColumn);
		if (nModelColumn < 0) return;
		doSortColumn(nModelColumn);
		scrollRectToVisible(getCellRect(0, nViewColumn, true));
		indicateSortColumn(nModelColumn);
	}

//------------------------------------------------------------------------
// event listeners
//------------------------------------------------------------------------
	public void mouseWheelMoved(MouseWheelEvent vE) {
		// The gesture map gets the wheel first; otherwise the event is rebuilt in the parent's
		// coordinates and re-sent there so the enclosing viewport scrolls.
		if (vGestureMap.mouseWheelMoved(vE) == true) return;
		Component
		vParent = getParent();
		if (vParent == null) return;
		Point
		vP = vE.getPoint();
		vP = SwingUtilities.convertPoint(this, vP, vParent);
		vParent.dispatchEvent(new MouseWheelEvent(vParent, vE.getID(), vE.getWhen(),
												  vE.getModifiersEx(), (int)vP.getX(),
												  (int)vP.getY(), vE.getClickCount(),
												  vE.isPopupTrigger(), vE.getScrollType(),
												  vE.getScrollAmount(), vE.getWheelRotation()));
	}

	public void keyTyped(KeyEvent vE) {
	}
	/**
	 * Plain digit and A–J keys sort by view column, only when neither the table's focused map nor
	 * the global map binds the key. '1'–'9' map to columns 0–8, '0' to column 9, and 'a'/'A' to
	 * 'j'/'J' to columns 10–19; for example '3' gives n 3 and column 2, while 'c' gives n 12 and
	 * column 12.
	 */
	public void keyPressed(KeyEvent vE) {
		if (vE.isMetaDown()  ||
			vE.isControlDown() ||
			vE.isShiftDown() ||
			vE.isAltDown()) return;
		int
		n, nM;
		char
		ch = vE.getKeyChar();
		if (ch >= '0' &&
			ch <= '9') {
			n = ch - '0'; // 0-9
		} else if (ch >= 'A' &&
				   ch <= 'J') {
			n = ch - 'A' + 10; // 10-19
		} else if (ch >= 'a' &&
				   ch <= 'j') {
			n = ch - 'a' + 10; // 10-19
		} else {
			return;
		}
		InputMap
		vM = getInputMap(JComponent.WHEN_FOCUSED),
		vGlobalM = V2CInputMap.getGlobalMap();
		KeyStroke
		vK = KeyStroke.getKeyStrokeForEvent(vE);
		Object
		vAction2 = vM.get(vK), vAction3 = vGlobalM.get(vK);
		if (vAction2 != null ||
			vAction3 != null) return;
		nM = (n == 0) ? 9 : // 0
					 ((n <= 9) ? (n - 1) : n);
		sortColumn(nM);
	}
	public void keyReleased(KeyEvent vE) {
	}

	/**
	 * Makes this table the focused panel, shows its own progress state and puts its URL in the
	 * address bar.
	 */
	public void focusGained(FocusEvent vE) {
		V2CProgressBar.setState(this, psProgState);
		V2CTabbedPane.setFocusedPanel(this);
		setAddressString();
	}
	public void focusLost(FocusEvent vE) {
	}

	abstract String getRowURLString(int nRow);
	String getPanelURLString() { return null; }

	/**
	 * The selected row's URL takes priority over the panel URL; when both are null the address bar
	 * keeps its text.
	 */
	void setAddressString() {
		int
		nRow = getSelectedRow();
		String
		sURL = null;
		if (nRow >= 0) {
			sURL = getRowURLString(nRow);
		} else {
			sURL = getPanelURLString();
		}
		if (sURL == null) return;
		V2CAddressBar.setAddressText(sURL);
	}

	abstract int getTitleColumnIndex();

	/**
	 * A null visible rectangle counts as inside, so popups are not blocked then.
	 */
	boolean isPointerInside(Point vE) {
		Rectangle
		rRect = getVisibleRect();
		return (rRect == null) ? true : rRect.contains(vE);
	}

	protected class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent vE) {
			// Ignored unless focused, so selection changes in background tabs leave the address
			// bar alone.
			if (isFocusOwner() == false) return;
			setAddressString();
		}
	}

	/**
	 * Mouse handling for list rows: press records the row, release opens it only when it is the
	 * same row and no gesture took the event, and moves over a cut-off title show a popup label.
	 */
	protected abstract class TitlePopupListener extends MouseInputAdapter {
		static final int
		ONMASK_OPEN = InputEvent.BUTTON1_DOWN_MASK,
		OFFMASK_OPEN =	(InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK),
		ONMASK_OPENNT =	(InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
		OFFMASK_OPENNT = (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK),
		ONMASK_MIDDLE = InputEvent.BUTTON2_DOWN_MASK,
		OFFMASK_MIDDLE = (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK);

		int iPressedIndex = -1;
		int nModifiersEx;

		/**
		 * True when every on-mask bit is set and no off-mask bit is set; for example ONMASK_OPENNT
		 * with OFFMASK_OPENNT accepts Shift+button 1 but rejects Ctrl+Shift+button 1.
		 */
		boolean checkMask(int nOnMask, int nOffMask) {
			return (nModifiersEx & (nOnMask | nOffMask)) == nOnMask;
		}

		public void mouseDragged(MouseEvent vE) {
			if (vGestureMap.mouseDragged(vE) == false) return;
			vE.consume();
		}

		/**
		 * On Mac the gesture map treats only active columns as gesture-capable; when it reports a
		 * popup press, the popup shows if the point is in the visible area.
		 */
		public void mousePressed(MouseEvent vE) {
			if (V2CPopupListener.isDefined(vE) == false) return;
			Point
			vP = vE.getPoint();
			iPressedIndex = rowAtPoint(vP);
			if (isFocusOwner() == false)
				requestFocusInWindow();
			nModifiersEx = vE.getModifiersEx();
			if (vGestureMap.mousePressed(vE,
										 V2CApp.isMacintosh() ? isActiveColumn(convertColumnIndexToModel(columnAtPoint(vP))) :
																true) == true) {
				if (isPointerInside(vP))
					showPopup(vE);
				return;
			}
			if (V2CGestureMap.isInGesture()) vE.consume();
		}

		/**
		 * iPressedIndex is cleared before any early return so a stale press cannot pair with a
		 * later release.
		 */
		public void mouseReleased(MouseEvent vE) {
			if (V2CPopupListener.isDefined(vE) == false) return;
			int
			nPressedIndex = iPressedIndex;
			iPressedIndex = -1;
			boolean
			bInGesture = V2CGestureMap.isInGesture();
			if (vGestureMap.mouseReleased(vE) == true) {
				if (isPointerInside(vE.getPoint()))
					showPopup(vE);
				return;
			}
			// On Mac a gesture suppresses the click only if the pointer moved; elsewhere any
			// gesture in progress does.
			if (V2CApp.isMacintosh()) {
				if (bInGesture &&
					V2CGestureMap.hasPointerMoved()) return;
			} else {
				if (bInGesture) return;
			}
			Point
			vP = vE.getPoint();
			if (isPointerInside(vP) == false) return;
			int
			nColumn = columnAtPoint(vP);
			if (nColumn < 0) return;
			int
			nButton = vE.getButton();
			// Clicks on inactive columns or with buttons other than 1 or 2 only close a volatile
			// image popup.
			if (isActiveColumn(nColumn) == false ||
				(nButton != MouseEvent.BUTTON1 &&
				 nButton != MouseEvent.BUTTON2)) {
				V2CImagePopup.closeVolatilePopup();
				return;
			}
			int
			nRow = rowAtPoint(vP);
			if (nRow < 0 ||
				nRow != nPressedIndex) return;
			vE.consume();
			changeSelection(nRow, 0, false, false);
			doClickAction(vE, nRow, nColumn);
		}

		abstract boolean isActiveColumn(int nColumn);

		abstract void doClickAction(MouseEvent vE, int nRow, int nColumn);

		/**
		 * Shows the title label when the title cell is wider than its column or reaches past the
		 * viewport. The renderer's preferred width becomes the label width, and the view rectangle
		 * is grown by nPopupLabelMargin (3 pixels) on each side, so a cell that fits and lies
		 * within that band hides the label.
		 */
		public void mouseMoved(MouseEvent vE) {
			if (bPopupHiddenTitle == false) return;
			Container
			vCont = getParent();
			if (vCont instanceof JViewport == false) return;
			Point
			vP = vE.getPoint();
			int
			nRow = rowAtPoint(vP),
			nColumn = columnAtPoint(vP);
			if (nRow < 0 ||
				nColumn != getTitleColumnIndex()) {
				rLabelRect = null;
				if (vPopupLabel != null)
					vPopupLabel.setVisible(V2CListTable.this, false);
				return;
			}
			Rectangle
			rRect = getCellRect(nRow, nColumn, false);
			boolean
			bOverflow = false;
			TableCellRenderer
			vRenderer = getCellRenderer(nRow, nColumn);
			if (vRenderer instanceof JComponent) {
				JComponent
				vC = (JComponent)vRenderer.getTableCellRendererComponent(V2CListTable.this,
																 		 getValueAt(nRow, nColumn),
																 		 false, false, nRow, nColumn);
				Dimension
				vD = vC.getPreferredSize();
			// JLabel で空白のみの文字列は無視
				if (vRenderer instanceof JLabel) {
					// Titles that are empty or made only of ASCII and full-width spaces get no
					// label.
					String
					sText = ((JLabel)vRenderer).getText();
					boolean
					bSkip = ((sText == null) || (sText.length() == 0));
					if (bSkip == false) {
						bSkip = true;
						for (int i = sText.length() - 1; i >= 0; --i) {
							char
							ch = sText.charAt(i);
							if (ch != ' ' && ch != '　') {
								bSkip = false;
								break;
							}
						}
					}
					if (bSkip) {
						rLabelRect = null;
						if (vPopupLabel != null)
							vPopupLabel.setVisible(V2CListTable.this, false);
						return;
					}
				}
				if (rRect.width < vD.width)
					bOverflow = true;
				rRect.width = vD.width;
			}
			Rectangle
			r = ((JViewport)vCont).getViewRect();
			r.x -= nPopupLabelMargin;
			r.width += 2*nPopupLabelMargin;
			r.y -= nPopupLabelMargin;
			r.height += 2*nPopupLabelMargin;
			if (bOverflow == false &&
				r.contains(rRect)) {
				rLabelRect = null;
				if (vPopupLabel != null)
					vPopupLabel.setVisible(V2CListTable.this, false);
				return;
			}
			// The same rectangle as the label already shown means nothing to do, which avoids
			// flicker while the pointer stays in one cell.
			if (rLabelRect != null &&
				rLabelRect.equals(rRect)) return;
			rLabelRect = rRect;
			if (vPopupLabel == null) {
				vPopupLabel = V2CPopupLabel.getInstance();
			}
			rRect.x += 1;
			vPopupLabel.setParameters(V2CListTable.this, rRect, vRenderer);
			vPopupLabel.setVisible(V2CListTable.this, true);
		}

		/**
		 * Entering a list table hides popup labels owned by other kinds of component.
		 */
		public void mouseEntered(MouseEvent vE) {
			if (V2CPopupLabel.getOwner() instanceof V2CListTable == false)
				V2CPopupLabel.hideAll();
		}
	}

//------------------------------------------------------------------------
// popup menu
//------------------------------------------------------------------------
	abstract void showPopup(MouseEvent vE, Point vP);

	/**
	 * With no mouse event, as for a keyboard popup, the menu goes 1 pixel in from the left of the
	 * visible area and on the last pixel line of the selected row, or at y 1 when nothing is
	 * selected.
	 */
	final void showPopup(MouseEvent vE) {
		showPopup(vE, (vE != null) ? vE.getPoint() : new Point(getVisibleRect() != null ? (getVisibleRect().x + 1) : 1,
															   getSelectedRow() >= 0 ?
																(getCellRect(getSelectedRow(), 0, false) != null ?
																 (getCellRect(getSelectedRow(), 0, false).y + getCellRect(getSelectedRow(), 0, false).height - 1) :
																 1) :
																1));
	}

	public final void showPopupMenuByKB(ActionEvent vE) {
		showPopup(null);
	}

//------------------------------------------------------------------------
// renderer
//------------------------------------------------------------------------
	// 描画用フォントと描画位置のキャッシュ (通常用/ダイアログ用)
	static V2CFont vCellFont;
	/**
	 * Baseline and "..." width, 0 until the first paint computes them; the names ending in 0 are
	 * the dialog set.
	 */
	static int
	nCellDrawY, nThreeDotWidth;
	static V2CFont vCellFont0;
	static int
	nCellDrawY0, nThreeDotWidth0;

	static final boolean
	bSelfDraw = V2CApp.isMacintosh();

	/**
	 * A highlight array set on the renderer applies to one paint only, since paintComponent clears
	 * it before drawing.
	 */
	class ListItemRenderer extends DefaultTableCellRenderer {
		static final double dItalicAngle = 0.3;

		V2CThreadTitleHighlightRegion[]
		vHighlightRegion;

		public void paintComponent(Graphics vG) {
			if (V2CSwingUtil.isSynthLaF())
				setOpaque(true);
			V2CThreadTitleHighlightRegion[]
			vHighlight = vHighlightRegion;
			if (vHighlightRegion != null)
				vHighlightRegion = null;
			// Default painting is used when an icon is set, or when this platform does not
			// self-draw and there is no highlight; otherwise text is drawn by hand.
			if (bSelfDraw == false &&
				vHighlight == null ||
				getIcon() != null) {
				super.paintComponent(vG);
				return;
			}
			boolean
			bDialog = bInDialog;
			V2CFont
			vF = bDialog ? vCellFont0 : vCellFont;
			// The font and its width cache are built from the table font on first use and kept
			// until clearRendererFont.
			if (vF == null) {
				vF = new V2CTempFont("TempTable", V2CListTable.this.getFont());
				vF.createWidthCache();
				if (bDialog) {
					vCellFont0 = vF;
				} else {
					vCellFont = vF;
				}
			}
			Graphics2D
			g2 = (Graphics2D)vG;
			V2CMain.addFontDesktopHints(g2);
			vG.setColor(getBackground());
			int
			nW = getWidth(), nH = getHeight();
			vG.fillRect(0, 0, nW, nH);
			String
			sText = getText();
			if (sText == null ||
				sText.length() == 0) return;
			vG.setFont(vF.getAwtFont());
			FontMetrics
			vMetric = vG.getFontMetrics();
			FontRenderContext
			vC = g2.getFontRenderContext();
			Insets
			vInsets = getInsets();
			int
			nMaxW = Math.max(nW - vInsets.left - vInsets.right, 0),
			nY = bDialog ? nCellDrawY0 : nCellDrawY,
			nDotW = bDialog ? nThreeDotWidth0 : nThreeDotWidth;
			// Baseline splits the inner height in ascent-to-descent ratio; example: ascent 12,
			// descent 4, height 20, no insets gives 12*20/16 = 15.
			if (nY == 0) {
				int a = vMetric.getAscent();
				int d = vMetric.getDescent();
				nY = (int)(a*(double)(nH - vInsets.top - vInsets.bottom)/(a+d)+.5) + vInsets.top;
				if (nY <= 0)
					nY = Math.max(nH - vInsets.top - vInsets.bottom, 1);
				nDotW = 3*vF.getCharWidth('.', vC);
				if (bDialog) {
					nCellDrawY0 = nY;
					nThreeDotWidth0 = nDotW;
				} else {
					nCellDrawY = nY;
					nThreeDotWidth = nDotW;
				}
			}
			int
			nT = sText.length(),
			nX = vInsets.left, nE = nT,
			nTW = (int)vF.getStringBounds(sText, 0, nT, vC).getWidth();
			boolean
			bCut = nTW > nMaxW;
			// Example: text width 120, room 100, "..." width 9 gives 129; trailing chars are
			// subtracted until the total is 100 or less, and that prefix plus "..." is drawn. At
			// least one char is kept; if none fits, only "..." is drawn and nE becomes 0.
			if (bCut) {
				nTW += nDotW;
				String
				sString = null;
				if (nTW > 0)
					for (int i = nT - 1; i > 0; --i) {
						char
						ch = sText.charAt(i);
						nTW -= vF.getCharWidth(ch, vC);
						if (nTW <= nMaxW) {
							sString = sText.substring(0, i);
							nE = i;
							break;
						}
					}
				if (sString != null) {
					sText = new StringBuffer().append(sString).append("...").toString();
				} else {
					sText = "...";
					nE = 0;
					nTW = nDotW;
				}
			}
			// nTW now includes the dots, so right alignment places the cut text flush right.
			if (getHorizontalAlignment() == RIGHT)
				nX += (nMaxW - nTW);
			Color
			vFg = getForeground();
			vG.setColor(vFg);
			if (vHighlight == null ||
				nE == 0) {
				vG.drawString(sText, nX, nY);
				return;
			}

			int
			nP = 0, nC, nB;
			// Walks the regions in order, drawing plain text from nP up to each region's start and
			// then the region, each clipped to nE so no highlight runs into the cut part. After
			// the last region nC and nB are set to nE, so the loop draws the remaining plain text
			// and ends.
			for (int i = 0; nP < nE; ++i, nP = nB) {
				V2CHighlightStyle
				vStyle;
				if (i < vHighlight.length) {
					V2CThreadTitleHighlightRegion
					vHi = vHighlight[i];
					nC = Math.min(vHi.iBegin, nE);
					nB = Math.min(vHi.iEnd, nE);
					vStyle = vHi.vThreadTitleKeywordItem.getStyle();
				} else {
					nC = nB = nE;
					vStyle = null;
				}
			// non-highlight
				vG.setColor(vFg);
				if (nP < nC) {
					String
					s = sText.substring(nP, nC);
					vG.drawString(s, nX, nY);
					nX += (int)vF.getStringBounds(s, 0, s.length(), vC).getWidth();
				}
				if (nC >= nE) break;
			// highlight
				boolean
				bB, bI, bS, bU;
				Color
				vHFg, vHBg;
				if (vStyle != null) {
					vHFg = vStyle.cForeground;
					vHBg = vStyle.cBackground;
					bB = vStyle.bBold;
					bI = vStyle.bItalic;
					bS = vStyle.bStrike;
					bU = vStyle.bUnderline;
				} else {
					vHFg = vHBg = null;
					bB = bI = bS = bU = false;
				}
				String
				s = sText.substring(nC, nB);
				Rectangle2D
				vRect = vF.getStringBounds(s, 0, s.length(), vC);
				nW = (int)vRect.getWidth();
				if (vHBg != null) {
					vG.setColor(vHBg);
					vG.fillRect(nX, 0, nW, nH);
				}
				vG.setColor(vHFg != null ? vHFg : vFg);
				{
					AffineTransform
					vT = null;
					if (bI) {
						vT = g2.getTransform();
						// Shear by 0.3 around the text's vertical middle; the x offset shifts it
						// back so the slanted glyphs stay near their upright position.
						AffineTransform
						vT2 = new AffineTransform(1, 0,
							-dItalicAngle, 1,
							dItalicAngle*nY - dItalicAngle*vRect.getHeight()/2, 0);
						g2.transform(vT2);			
					}
					vG.drawString(s, nX, nY);
					// Bold is faked by drawing a second time 1 pixel to the right.
					if (bB)
						vG.drawString(s, nX + 1, nY);
					if (bI)
						g2.setTransform(vT);
				}
				if (bS) {
					// Strike line sits two-fifths of the ascent above the baseline.
					int
					y = nY - 2*vMetric.getAscent()/5;
					vG.drawLine(nX, y, nX + nW, y);
				}
				if (bU) {
					// Underline goes at the bottom of the string bounds, kept at least one pixel
					// inside the cell.
					int
					y = Math.min((int)((double)nY + vRect.getY() + vRect.getHeight()), nH - 1);
					vG.drawLine(nX, y, nX + nW, y);
				}
				nX += nW;
			}
			if (bCut) {
				vG.setColor(vFg);
				vG.drawString("...", nX, nY);
			}
			return;
		}
	}

//------------------------------------------------------------------------
// etc
//------------------------------------------------------------------------
	static void clearRendererFont() {
		vCellFont0 = vCellFont = null;
		nThreeDotWidth0 = nThreeDotWidth = 0;
		nCellDrawY0 = nCellDrawY = 0;
	}

	private static Class scrollPaneClass;
	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause, so
	 * callers need not catch a checked exception.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw (Error)(new NoClassDefFoundError().initCause(e));
		}
	}
}
