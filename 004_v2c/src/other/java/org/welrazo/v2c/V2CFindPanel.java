/*
 * Single non-modal find dialog whose search options live in static fields, shared across instances
 * and with the tree, list table and thread view searches that doFind dispatches to. Enter or a
 * find button runs find, which copies the widgets into the statics via setSearchCondition, records
 * a history item, then calls the search for the current target kind. The filter and reset buttons
 * instead act on the active list table or thread panel. Closing disposes the dialog, and
 * windowClosed then drops the singleton and stores the options and bounds in the user property
 * under one packed key.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class V2CFindPanel extends JPanel implements ActionListener ,WindowListener {
    private static final String sLocationKey = "Main.FindCond";
    /**
     * The open instance, or null after windowClosed; showFindDialog reuses it while set.
     */
    static V2CFindPanel vFindPanel;
    /**
     * Synchronized on the class, like the reset in windowClosed, so a new dialog is never built
     * while an old one is being released; an existing dialog is just retargeted before being
     * shown.
     */
    static synchronized void showFindDialog(V2CPanel targetPanel) {
	V2CFindPanel vFindPanel = V2CFindPanel.vFindPanel;
	if (vFindPanel != null) {
	    vFindPanel.setPanel(targetPanel);
	} else {
	    V2CFindPanel.vFindPanel = vFindPanel = new V2CFindPanel(targetPanel);
	}
	vFindPanel.showDialog();
    }
    static final int TREE = 0;
    static final int LISTTABLE = 1;
    static final int THREADVIEW = 2;
    /**
     * The returned value doubles as the search-target combo index, since the combo lists its items
     * in TREE, LISTTABLE, THREADVIEW order; anything not a tree or list table counts as thread
     * view.
     */
    static int getPanelType(V2CPanel panel) {
	if (panel instanceof V2CTree) return TREE;
	else if (panel instanceof V2CListTable) return LISTTABLE;
	else return THREADVIEW;
    }
    /**
     * Time of the last change to text, regex or case options, stored one millisecond early; see
     * hasSearchConditionChanged.
     */
    static long lSetTime;
    /**
     * True only while the search text is non-empty.
     */
    static boolean bDefined;
    static String sFind = "";
    /**
     * Compiled only in regex mode; in plain mode sFindC holds the text, case-normalized when case
     * is ignored.
     */
    static Pattern pFind;
    static String sFindC = "";
    static boolean bRegExp;
    static boolean bCaseSens;
    static boolean bAnd;
    static boolean bOr;
    static boolean bMessageBodyOnly = true;
    /**
     * Last direction used; Enter in the text field repeats it.
     */
    static boolean bForward = true;
    static int nTargetType;
    static Rectangle rBounds;
    static {
	// Runs once at class load; with no saved entry every flag stays false except
	// message-body-only. bOr is forced off when bAnd is set so at most one is on. Entries without
	// a stored rectangle fall back to x/y strings, giving a zero-size rectangle whose width
	// showDialog replaces.
	V2CPackedPropValue ppvCondition =
	    V2CApp.getUserProperty().getPackedValue(sLocationKey);
	if (ppvCondition != null) {
	    bRegExp = ppvCondition.getBoolean('R');
	    bCaseSens = ppvCondition.getBoolean('C');
	    bAnd = ppvCondition.getBoolean('a');
	    bOr = (!bAnd && ppvCondition.getBoolean('o'));
	    bMessageBodyOnly = ppvCondition.getBoolean('M');
	    rBounds = ppvCondition.getRectangle('b');
	    if (rBounds == null) {
		String sX = ppvCondition.getString('x');
		String sY = ppvCondition.getString('y');
		if (sX != null && sY != null) {
		    rBounds = new Rectangle(V2CMiscUtil.parseInt(sX, 0),
					    V2CMiscUtil.parseInt(sY, 0),
					    0, 0);
		}
	    }
	}
    }
    static void saveStates() {
	V2CPackedPropValue ppvCondition = new V2CPackedPropValue();
	ppvCondition.setBoolean('R', bRegExp);
	ppvCondition.setBoolean('C', bCaseSens);
	ppvCondition.setBoolean('a', bAnd);
	ppvCondition.setBoolean('o', bOr);
	ppvCondition.setBoolean('M', bMessageBodyOnly);
	if (rBounds != null) {
	    ppvCondition.setRectangle('b', rBounds);
	}
	V2CMain.getUserProperty().putPackedValue(sLocationKey, ppvCondition);
    }
    static boolean isDefined() {
	return bDefined;
    }
    static void doFind(boolean b) {
	doFind(b, null);
    }
    /**
     * Dispatches to the search of the current target kind; the label is written only on failure
     * and only when one is given, so the one-argument form reports nothing.
     */
    static void doFind(boolean b, JLabel jlMessage) {
	bForward = b;
	boolean bFound = false;
	if (nTargetType == TREE) {
	    bFound = V2CTree.find(b);
	} else if (nTargetType == LISTTABLE) {
	    bFound = V2CListTable.find(b);
	} else if (nTargetType == THREADVIEW) {
	    bFound = V2CThreadPanel.find(b);
	}
	if (!bFound && jlMessage != null) {
	    jlMessage.setText("\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f");
	}
    }
    /**
     * Example: a change at 1000 ms stores 999, so a search stamped 998 counts as stale (998 < 999)
     * and one stamped 999 does not.
     */
    static boolean hasSearchConditionChanged(long lSearchTime) {
	return lSearchTime < lSetTime;
    }
    JDialog jDialog;
    JComboBox jcbSearchTarget;
    JTextField jtfWords;
    JCheckBox jcbRegExp;
    JCheckBox jcbCaseSens;
    JCheckBox jcbAnd;
    JCheckBox jcbOr;
    JCheckBox jcbMessageBodyOnly;
    JButton jbFindForward;
    JButton jbFindBackward;
    JButton jbFilter;
    JButton jbResetDisplay;
    JLabel jlMessage;
    JButton jbClose;
    /**
     * Builds the grid row by row, reusing one constraints object, so each row resets the fields
     * the previous row changed; the static target type follows the panel it opens for.
     */
    public V2CFindPanel(V2CPanel targetPanel) {
	super(new GridBagLayout());
	setBorder(new EmptyBorder(10, 10, 10, 10));
	int panelType = getPanelType(targetPanel);
	nTargetType = panelType;
	jDialog = new JDialog(V2CMain.v2cMain, "\u691c\u7d22", false);
	// DISPOSE_ON_CLOSE is what makes windowClosed fire, both for the window close box and for the
	// close button.
	jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	V2CSwingUtil.registerESCToDialog(jDialog);
	jDialog.addWindowListener(this);
	jDialog.setContentPane(this);
	Insets insetsRadio = new Insets(1, 10, 1, 10);
	Insets insetsCheck = new Insets(1, 20, 1, 0);
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
	Insets threadInsets = gbc.insets;
	// search target
	JLabel jlSearchTarget = new JLabel("\u691c\u7d22\u5bfe\u8c61\uff1a");
	Font fLabel = jlSearchTarget.getFont();
	// Enlarges the label font by 10% rounded up, e.g. 12 becomes 13.2 and then 14.
	jlSearchTarget.setFont(fLabel.deriveFont((float) Math.ceil(fLabel.getSize() * 1.1)));
	add(jlSearchTarget, gbc);
	gbc.gridx ++;
	jcbSearchTarget = new JComboBox(new String[] {"\u677f\u4e00\u89a7",
						      "\u30b9\u30ec\u4e00\u89a7",
						      "\u30ec\u30b9\u8868\u793a"
	});
	Font fCombo = jcbSearchTarget.getFont();
	jcbSearchTarget.setFont(fCombo.deriveFont((float) Math.ceil(fCombo.getSize() * 1.1)));
	jcbSearchTarget.setFocusable(false);
	jcbSearchTarget.setSelectedIndex(panelType);
	jcbSearchTarget.addActionListener(this);
	add(jcbSearchTarget, gbc);
	gbc.gridx ++;
	jbFindBackward = new JButton("\u524d\u3092\u691c\u7d22");
	// Find buttons stay focusable only on UNIX, keeping focus in the text field elsewhere.
	if (!V2CApp.isUNIX()) jbFindBackward.setFocusable(false);
	jbFindBackward.addActionListener(this);
	gbc.insets = insetsRadio;
	gbc.fill = gbc.HORIZONTAL;
	add(jbFindBackward, gbc);
	gbc.fill = gbc.NONE;
	// search words
	gbc.gridy ++;
	gbc.gridx = 0;
	gbc.insets = threadInsets;
	add(new JLabel("\u691c\u7d22\u6587\u5b57\u5217\uff1a "), gbc);
	gbc.gridx ++;
	jtfWords = V2CSwingUtil.createTextField(30);
	// Prefills the previous search text fully selected, so typing replaces it.
	if (sFind != null && sFind.length() > 0) {
	    jtfWords.setText(sFind);
	    jtfWords.setSelectionStart(0);
	    jtfWords.setSelectionEnd(sFind.length());
	}
	jtfWords.addActionListener(this);
	jtfWords.addMouseListener(new V2CPopupListener("FindPanel", jtfWords));
	gbc.weightx = 1.0;
	gbc.fill = gbc.HORIZONTAL;
	add(jtfWords, gbc);
	gbc.weightx = 0.0;
	gbc.fill = gbc.NONE;
	gbc.gridx ++;
	jbFindForward = new JButton("\u6b21\u3092\u691c\u7d22");
	if (!V2CApp.isUNIX()) jbFindForward.setFocusable(false);
	jbFindForward.addActionListener(this);
	gbc.insets = insetsRadio;
	gbc.fill = gbc.HORIZONTAL;
	add(jbFindForward, gbc);
	gbc.fill = gbc.NONE;
	// regexp
	gbc.gridy ++;
	jcbRegExp = createCheckBox("\u6b63\u898f\u8868\u73fe", bRegExp, true, insetsCheck, gbc);
	// case sensitive
	gbc.gridy ++;
	jcbCaseSens = createCheckBox("\u5927\u6587\u5b57\u30fb\u5c0f\u6587\u5b57\u3092\u533a\u5225", bCaseSens, true, insetsCheck, gbc);
	// message body only
	gbc.gridy ++;
	// Body-only applies to the thread view alone; the and/or boxes and filter/reset buttons below
	// are disabled for the tree.
	jcbMessageBodyOnly = createCheckBox("[\u30ec\u30b9\u8868\u793a]\u672c\u6587\u306e\u307f\u5bfe\u8c61", bMessageBodyOnly, panelType == THREADVIEW, insetsCheck, gbc);
	// separator
	gbc.gridy ++;
	gbc.gridx = 0;
	gbc.gridwidth = 2;
	gbc.insets = new Insets(5, 30, 5, 30);
	gbc.fill = gbc.HORIZONTAL;
	add(new JSeparator(), gbc);
	gbc.fill = gbc.NONE;
	// and/or  filter
	gbc.gridy ++;
	jcbAnd = createCheckBox("[\u7d5e\u8fbc] AND\u7d5e\u308a\u8fbc\u307f", bAnd, (panelType != TREE), insetsCheck, gbc);
	jcbAnd.addActionListener(this);
	gbc.gridwidth = 1;
	gbc.gridx = 2;
	jbFilter = new JButton("\u7d5e\u308a\u8fbc\u307f");
	jbFilter.setFocusable(false);
	jbFilter.setEnabled(panelType != TREE);
	jbFilter.addActionListener(this);
	gbc.insets = insetsRadio;
	gbc.fill = gbc.HORIZONTAL;
	add(jbFilter, gbc);
	gbc.fill = gbc.NONE;
	gbc.gridy ++;
	jcbOr = createCheckBox("[\u7d5e\u8fbc] OR\u7d5e\u308a\u8fbc\u307f", bOr, (panelType != TREE), insetsCheck, gbc);
	jcbOr.addActionListener(this);
	gbc.gridwidth = 1;
	gbc.gridx = 2;
	jbResetDisplay = new JButton("\u89e3\u9664");
	jbResetDisplay.setFocusable(false);
	jbResetDisplay.setEnabled(panelType != TREE);
	jbResetDisplay.addActionListener(this);
	gbc.insets = insetsRadio;
	gbc.fill = gbc.HORIZONTAL;
	add(jbResetDisplay, gbc);
	gbc.fill = gbc.NONE;
	// message
	gbc.gridy ++;
	gbc.gridx = 0;
	// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the label spans to the row end.
	gbc.gridwidth = 0;
	jlMessage = new JLabel(" ");
	add(jlMessage, gbc);
	// close button
	gbc.gridy ++;
	jbClose = new JButton("\u9589\u3058\u308b");
	jbClose.setFocusable(false);
	jbClose.addActionListener(this);
	gbc.anchor = gbc.CENTER;
	gbc.insets = new Insets(10, 10, 0, 10);
	add(jbClose, gbc);
	V2CInputMap.setFindKey(this);
    }
    /**
     * Places the box at column 0 spanning two columns, leaving gridx, gridwidth and insets changed
     * in gbc for the caller to reset.
     */
    private JCheckBox createCheckBox(String sText,
				     boolean bSelected,
				     boolean bEnabled,
				     Insets insets,
				     GridBagConstraints gbc) {
	gbc.gridx = 0;
	JCheckBox jcb = new JCheckBox(sText, bSelected);
	jcb.setFocusable(false);
	if (!bEnabled) jcb.setEnabled(false);
	gbc.gridwidth = 2;
	gbc.insets = insets;
	add(jcb, gbc);
	return jcb;
    }
    /**
     * Only the widgets change; the static condition updates on the next setSearchCondition, and
     * body-only is left as it was.
     */
    void fillCondition(V2CSearchHistoryItem ci) {
	jtfWords.setText(ci.sSearchWord);
	jcbRegExp.setSelected(ci.bRegExp);
	jcbCaseSens.setSelected(ci.bCaseSensitive);
	jcbAnd.setSelected(ci.bAnd);
	jcbOr.setSelected(ci.bOr);
    }
    /**
     * The second history argument is always false here, matching the call in find.
     */
    V2CSearchHistoryItem getCondition(boolean bRecordInSearchHistory) {
	return new V2CSearchHistoryItem(jtfWords.getText(),
				      false,
				      jcbRegExp.isSelected(),
				      jcbCaseSens.isSelected(),
				      jcbAnd.isSelected(),
				      jcbOr.isSelected(),
				      bRecordInSearchHistory);
    }
    /**
     * And/or and body-only are copied every call. When text, regex and case all match the stored
     * ones it returns true without restamping or recompiling. Otherwise it stamps the change,
     * stores the values, and empty text returns true with bDefined false and nothing compiled.
     * False means the regex failed to compile, and find then stops.
     */
    boolean setSearchCondition() {
		bAnd = jcbAnd.isSelected();
		bOr = jcbOr.isSelected();
		bMessageBodyOnly = jcbMessageBodyOnly.isSelected();
		String sWords = jtfWords.getText();
		boolean bRE = jcbRegExp.isSelected();
		boolean bCS = jcbCaseSens.isSelected();
		if (sFind.equals(sWords) && bRegExp == bRE && bCaseSens == bCS) {
			return true;
		}
		lSetTime  = System.currentTimeMillis() - 1L;
		sFind = sWords;
		bRegExp = bRE;
		bCaseSens = bCS;
		bDefined = (sFind.length() > 0);
		if (!bDefined) {
			return true;
		}
		if (bRegExp) {
			try {
				if (bCaseSens) {
					pFind = Pattern.compile(sFind);
				} else {
					pFind = Pattern.compile(sFind, Pattern.CASE_INSENSITIVE);
				}
			} catch (PatternSyntaxException pse) {
				jlMessage.setText("\u6b63\u898f\u8868\u73fe\u6587\u6cd5\u30a8\u30e9\u30fc");
				return false;
			}
		} else {
			if (bCaseSens) {
				sFindC = sFind;
			} else {
				// Plain case-insensitive mode keeps a normalized copy for matching.
				sFindC = V2CMiscUtil.normalizeCase(sFind);
			}
		}
		return true;
    }
    /**
     * If already visible it only comes to the front; otherwise it is packed and placed at the
     * saved bounds, or at the main window's position with the packed width. Height is always the
     * packed height and a width of 0 or less becomes the packed width, e.g. a legacy rectangle (x,
     * y, 0, 0). A width differing from the packed one forces a revalidate. The text field gets
     * focus either way.
     */
    void showDialog() {
	JDialog jd = jDialog;
	if (jd.isVisible()) {
	    jd.toFront();
	} else {
	    jd.pack();
	    Rectangle r = rBounds;
	    if (r == null) {
		r = V2CMain.v2cMain.getBounds();
		r.width = jd.getWidth();
	    }
	    if (r.width <= 0) r.width = jd.getWidth();
	    boolean bResized = (r.width != jd.getWidth());
	    r.height = jd.getHeight();
	    V2CSwingUtil.checkWindowPosition(r);
	    jd.setBounds(r);
	    if (bResized) jd.getRootPane().revalidate();
	    jd.setVisible(true);
	}
	jtfWords.requestFocusInWindow();
    }
    void setPanel(V2CPanel targetPanel) {
	int panelType = getPanelType(targetPanel);
	jcbSearchTarget.setSelectedIndex(panelType);
	setPanelType(panelType);
    }
    /**
     * Ignores a negative index, as from a combo with no selection, and an unchanged type;
     * otherwise switches the target and enables only the controls that target supports.
     */
    void setPanelType(int panelType) {
	if (panelType >= 0 && panelType != nTargetType) {
	    nTargetType = panelType;
	    jcbAnd.setEnabled(panelType != TREE);
	    jcbOr.setEnabled(panelType != TREE);
	    jcbMessageBodyOnly.setEnabled(panelType == THREADVIEW);
	    jbFilter.setEnabled(panelType != TREE);
	    jbResetDisplay.setEnabled(panelType != TREE);
	}
    }
    /**
     * Filter ignores the condition result, then asks for mini-search instance 1 for list tables or
     * 2 for thread view (the latter also taking body-only) and filters the active view; a missing
     * instance or view, or the tree target, does nothing. The and/or handlers keep the two boxes
     * mutually exclusive.
     */
    public void actionPerformed(ActionEvent ae) {
	Object source = ae.getSource();
	if (source == jtfWords) {
	    find(bForward);
	} else if (source == jbFindBackward) {
	    find(false);
	} else if (source == jbFindForward) {
	    find(true);
	} else if (source == jcbSearchTarget) {
	    setPanelType(jcbSearchTarget.getSelectedIndex());
	} else if (source == jbFilter) {
	    setSearchCondition();
	    jlMessage.setText(" ");
	    if (nTargetType == LISTTABLE) {
		V2CAbstractMiniSearch ms =
		    V2CAbstractMiniSearch.getInstance(1, true);
		if (ms == null) return;
		ms.setCondition(jtfWords.getText(),
				jcbRegExp.isSelected(),
				jcbCaseSens.isSelected(),
				jcbAnd.isSelected(),
				jcbOr.isSelected());
		V2CListTable lt = V2CListTable.getActiveTable();
		if (lt == null) return;
		lt.filterTitle(ms, false, false);
	    } else if (nTargetType == THREADVIEW) {
		V2CAbstractMiniSearch ms =
		    V2CAbstractMiniSearch.getInstance(2, true);
		if (ms == null) return;
		ms.setCondition(jtfWords.getText(),
				jcbRegExp.isSelected(),
				jcbCaseSens.isSelected(),
				jcbAnd.isSelected(),
				jcbOr.isSelected(),
				jcbMessageBodyOnly.isSelected());
		V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
		if (tp == null) return;
		tp.filterRes(ms, false, false);
	    }
	} else if (source == jbResetDisplay) {
	    if (nTargetType == LISTTABLE) {
		V2CListTable lt = V2CListTable.getActiveTable();
		if (lt == null) return;
		lt.resetDisplay();
	    } else if (nTargetType == THREADVIEW) {
		V2CThreadPanel tp = V2CThreadPanel.getActivePanel();
		if (tp == null) return;
		tp.resetDisplay();
	    }
	} else if (source == jcbAnd) {
	    if (jcbAnd.isSelected() && jcbOr.isSelected()) {
		jcbOr.setSelected(false);
	    }
	} else if (source == jcbOr) {
	    if (jcbAnd.isSelected() && jcbOr.isSelected()) {
		jcbAnd.setSelected(false);
	    }
	} else if (source == jbClose) {
	    jDialog.dispose();
	}
    }
    /**
     * The message is cleared before searching so a successful search leaves it blank; history
     * records the and/or boxes as currently ticked.
     */
    void find(boolean bForward) {
	if (!setSearchCondition()) return;
	V2CSearchHistoryItem.add(sFind,
			       false,
			       bRegExp,
			       bCaseSens,
			       jcbAnd.isSelected(), 
			       jcbOr.isSelected()); 
	jlMessage.setText(" ");
	doFind(bForward, jlMessage);
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
    }
    /**
     * Clearing the singleton makes the next showFindDialog build a fresh dialog; the final bounds
     * are saved with the options.
     */
    public void windowClosed(WindowEvent e) {
	synchronized (V2CFindPanel.class) {
	    vFindPanel = null;
	}
	rBounds = jDialog.getBounds();
	saveStates();
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
}
