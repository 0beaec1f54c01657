/*
 * Hosts one or more side-by-side columns of tabbed panels, each a V2CSingleTabbedPane held in
 * jlTabbedPane, and presents them to callers as one tab list whose indices run through the columns
 * in order. Most panel operations either go to the active column, or walk the columns subtracting
 * each column's panel count until a global index falls inside one. The active column is tracked by
 * a weak reference that falls back to the first column. Tab look and behaviour live in a
 * V2CTabGeometry plus instance fields, read from and written back to packed user-property values
 * under keys built from the pane ID. Static state set up once at class load holds
 * platform-dependent layout limits, Mac edge trimming, shared selection colors and the panel that
 * last held permanent keyboard focus.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public abstract class V2CTabbedPane extends JPanel implements V2CTabbedPaneConstants {
    static final String sKeyPrefix = "TabbedPane.";
    static final String sFontSizeKey = sKeyPrefix + "FontSize";
    
    /**
     * Built with V2CApp.createPropertyKey, unlike the other keys here, which use the prefix as it
     * stands.
     */
    private static final String sTrimEdgeKey = V2CApp.createPropertyKey(
		sKeyPrefix + "TrimEdge");

    static final String sGenConfKey = sKeyPrefix + "Conf";

    /**
     * Read once at class load from the user property, held to 5 to 30 by getIntInRangeIfExists.
     */
    static final int nDefaultFontSize;

    /**
     * Loaded on first use by setResetDisplayButton and then kept for the life of the class.
     */
    static Icon icNotFiltered;
    static Icon icFiltered;

    /**
     * A weak reference, so a closed panel that last held focus is not kept reachable through this
     * static; getLastFocusedPanel returns null once it is cleared.
     */
    static Reference refLastFocusedPanel;

    static V2CTabbedPane vDnDSourcePane;
	
    /**
     * False on the Mac, where toggleTabLayout refuses to switch and postConfigureTab sets the
     * layout policy only for flat tabs.
     */
    static final boolean bTabLayoutChangeable;

    static final boolean bTrimEdge;
    /**
     * Mutable and shared; holds negated edge widths, is created only when bTrimEdge is set, and is
     * changed in place by changeTrimEdge.
     */
    static Insets insTrimEdge;

    static final boolean bCanUseTabComponent;

    // [tab position][flat][scroll layout][limit tab width]
    static final boolean[][][][] blEnableStates;
    /**
     * True on the Mac unless Quaqua is both installed and set to the Jaguar tab design; it picks
     * which non-flat layout row is disabled in the static block.
     */
    static boolean bMacSTDScrollTabLayout;

    static Color cSelectedFG, cSelectedBG;
    /**
     * These three stay null unless the packed general-conf value has them; setMiscConf replaces
     * all three together.
     */
    static Color vResToGetColor;

    static {
	// In the non-flat rows below only the last width option depends on Java 6, while every entry
	// of the flat rows depends on Java 5.
	final boolean bJava6OrLater = V2CApp.javaVersionEqualOrGreaterThan(1, 6);
	final boolean bJava5OrLater = V2CApp.javaVersionEqualOrGreaterThan(1, 5);
	bCanUseTabComponent = bJava6OrLater;

	// Table used for tab positions 0 and 2, indexed [flat][scroll layout][limit tab width];
	// non-flat tabs always allow width options 0 and 1, and option 2 only on Java 6.
	final boolean blEnabled6A[/*flat*/][/*slayout*/][/*width*/] =
	new boolean[][][]
	{{{true, true, bJava6OrLater},
	  {true, true, bJava6OrLater}},
	 {{bJava5OrLater, bJava5OrLater, bJava5OrLater},
	  {bJava5OrLater, bJava5OrLater, bJava5OrLater}}};
	
	// Table used for tab positions 1 and 3, where width options 0 and 1 are never allowed and only
	// option 2 follows the Java version.
	final boolean blEnabled6B[/*flat*/][/*slayout*/][/*width*/] =
	new boolean[][][]
	{{{false, false, bJava6OrLater},
	  {false, false, bJava6OrLater}},
	 {{false, false, bJava5OrLater},
	  {false, false, bJava5OrLater}}};

	final boolean bMacintosh = V2CApp.isMacintosh();
	if (bMacintosh) {
	    bMacSTDScrollTabLayout =
		!(V2CMacQuaquaSupport.isQuaquaInstalled() &&
		  V2CMacQuaquaSupport.isTabbedPaneDesignJaguar());

	    // osx picks the non-flat layout row to disable: 0 (wrap) when the standard scroll layout
	    // is in use, 1 (scroll) otherwise. Both tables get the same all-false row object. Example:
	    // with bMacSTDScrollTabLayout true, checkTabConfig(2, false, false, 1) reads
	    // blEnabled6A[0][0][1], which is now false.
	    final int osx = (bMacSTDScrollTabLayout ? 0 : 1);
	    final boolean blEnableds[] = {false, false, false};
	    blEnabled6A[0][osx] = blEnableds;
	    blEnabled6B[0][osx] = blEnableds;
	}
	else {
	    bMacSTDScrollTabLayout = false;
	}

	// Positions 0 and 2 share the first table and 1 and 3 the second, so the Mac row change above
	// covers all four positions.
	blEnableStates = new boolean[][][][]
	{blEnabled6A, blEnabled6B, blEnabled6A, blEnabled6B};

	bTabLayoutChangeable = !bMacintosh;

	V2CProperty userProperty = V2CMain.getUserProperty();

	// Trim edges apply only on the Mac; elsewhere insTrimEdge stays null.
	bTrimEdge = bMacintosh;
	if (bTrimEdge) {
	    V2CPackedPropValue pvTrimEdge = userProperty.getPackedValue(sTrimEdgeKey);
	    if (pvTrimEdge != null) {
		// Stored widths are positive and negated on load, so a stored {3, 0, 3, 0} yields
		// Insets(-3, 0, -3, 0); a missing or malformed value falls back to zero insets just below.
		int aiTrimEdge[] = pvTrimEdge.getIntArray('N', 4);
		if (aiTrimEdge != null && aiTrimEdge.length == 4)
		    insTrimEdge = new Insets(-aiTrimEdge[0], -aiTrimEdge[1],
					     -aiTrimEdge[2], -aiTrimEdge[3]);
	    }
	    if (insTrimEdge == null)
		insTrimEdge = new Insets(0, 0, 0, 0);
	}

	nDefaultFontSize = userProperty.getIntInRangeIfExists(sFontSizeKey,
							      5, 30);
        // Registered once at class load, so every change of the permanent focus owner in the
        // application goes through checkPermanentFocusOwner.
        KeyboardFocusManager kfm =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addPropertyChangeListener("permanentFocusOwner", // NOI18N
                                      new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    V2CTabbedPane.checkPermanentFocusOwner(e);
                }
            });


	// The keys 's', 'S' and 'r' match the ones written by setMiscConf.
	V2CPackedPropValue pvGenConf =
	    userProperty.getPackedValue(sGenConfKey);
	if (pvGenConf != null) {
	    cSelectedFG = pvGenConf.getColor('s');
	    cSelectedBG = pvGenConf.getColor('S');
	    vResToGetColor = pvGenConf.getColor('r');
	}
    }

    /**
     * Returns the shared mutable Insets itself, so callers see later changeTrimEdge edits; null
     * when not on the Mac.
     */
    static Insets getTrimEdge() {
	return insTrimEdge;
    }

    /**
     * Each argument is capped at 20 and then negated, so the fields and the empty border hold
     * values of 0 or below; the insets are updated in place, which needs bTrimEdge to have created
     * them. Example: (5, 30, 0, 2) gives top -5, left -20, bottom 0, right -2 and stores {5, 20,
     * 0, 2}. Always returns true.
     */
    static boolean changeTrimEdge(int top, int left, int bottom, int right) {
	top = -Math.min(top, 20);
	left = -Math.min(left, 20);
	bottom = -Math.min(bottom, 20);
	right = -Math.min(right, 20);
	
	insTrimEdge.top = top;
	insTrimEdge.left = left;
	insTrimEdge.bottom = bottom;
	insTrimEdge.right = right;
	
	Border trimEdgeBorder = BorderFactory.createEmptyBorder(top, left,
								bottom,
								right);
	// Only the three main panes get the new border, and each only when its tabs are not flat.
	V2CTabbedPane vTabbedPanes[] =
	{V2CMain.getTreePane(),
	 V2CMain.getTablePane(),
	 V2CMain.getDisplayPane()
	};
	for (int k = 0; k < vTabbedPanes.length; k++) {
	    V2CTabbedPane vTabbedPane = vTabbedPanes[k];
	    if (!vTabbedPane.vTabGeometry.bFlatTab) {
		V2CSingleTabbedPane[] jlTabbedPane = vTabbedPane.jlTabbedPane;
		for (int j = 0; j < jlTabbedPane.length; j++) {
		    jlTabbedPane[j].jcTabbedPanePanel.setBorder(trimEdgeBorder);
		}
		vTabbedPane.revalidate();
		vTabbedPane.repaint();
	    }
	}

	V2CProperty userProperty = V2CMain.getUserProperty();
	// A result of all zeros removes the key, so the next load falls back to zero insets just as
	// for an absent value.
	if (top == 0 && left == 0 && bottom == 0 && right == 0) {
	    userProperty.remove(sTrimEdgeKey);
	}
	else {
	    V2CPackedPropValue pvTrimEdge = new V2CPackedPropValue();
	    pvTrimEdge.setIntArray('N', new int[]{-top, -left, -bottom, -right});
	    userProperty.putPackedValue(sTrimEdgeKey, pvTrimEdge);
	}

	return true;
    }

    /**
     * Returns at once when all three colors equal the current ones by V2CSwingUtil.isEqual, so
     * nothing is saved and nothing is refreshed. Otherwise the statics are replaced, the setting
     * is stored under sGenConfKey, or removed when all three are null, and
     * V2CMain.fontForUIChanged is called last.
     */
    static void setMiscConf(Color newSelectedFG, Color newSelectedBG,
			    Color newResToGet) {
	Color selectedFG = cSelectedFG;
	Color selectedBG = cSelectedBG;
	Color resToGet = vResToGetColor;
	if (V2CSwingUtil.isEqual(newSelectedFG, selectedFG) &&
	    V2CSwingUtil.isEqual(newSelectedBG, selectedBG) &&
	    V2CSwingUtil.isEqual(resToGet, newResToGet))
	    return;
	
	cSelectedFG = newSelectedFG;
	cSelectedBG = newSelectedBG;
	vResToGetColor = newResToGet;

	V2CProperty userProperty = V2CApp.getUserProperty();
	if (newSelectedFG == null && newSelectedBG == null &&
	    newResToGet == null) {
	    userProperty.remove(sGenConfKey);
	}
	else {
	    V2CPackedPropValue pvGenConf = new V2CPackedPropValue();
	    pvGenConf.setColor('s', newSelectedFG);
	    pvGenConf.setColor('S', newSelectedBG);
	    pvGenConf.setColor('r', newResToGet);
	    userProperty.putPackedValue(sGenConfKey, pvGenConf);
	}

	V2CMain.fontForUIChanged();
    }

    /**
     * Switches the named action's icon between two system icons by filter state. Each icon is
     * loaded on first need and cached in a static; if the action is unknown or the icon cannot be
     * had, the action keeps its current icon.
     */
    static void setResetDisplayButton(String sActionKey, boolean bFiltered) {
	V2CAbstractAction vAction = V2CAction.getAction(sActionKey);
	if (vAction == null)
	    return;

	Icon icNew = null;
	if (bFiltered) {
	    if (icFiltered == null)
		icFiltered = V2CSwingUtil.getSystemIcon("resetdspa");
	    icNew = icFiltered;
	}
	else {
	    if (icNotFiltered == null)
		icNotFiltered = V2CSwingUtil.getSystemIcon("resetdsp");
	    icNew = icNotFiltered;
	}
	if (icNew == null)
	    return;

	vAction.changeIcon(icNew);
    }

    /**
     * Maps the new permanent focus owner to its panel: the component itself if it is a V2CPanel,
     * else its nearest V2CPanel ancestor. A message panel is swapped for its write panel and a
     * write panel for its thread panel, so focus inside either is credited to that thread panel.
     * Values that are not a JComponent, null included, and components outside any
     * V2CSingleTabbedPane are ignored.
     */
    static void checkPermanentFocusOwner(PropertyChangeEvent propertychange) {
	Object o = propertychange.getNewValue();
	if (!(o instanceof JComponent))
	    return;

	Component comp = (Component)o;
	V2CPanel vPanel = null;
	if (comp instanceof V2CPanel)
	    vPanel = (V2CPanel)comp;
	else
	    vPanel = (V2CPanel)SwingUtilities.getAncestorOfClass(V2CPanel.class,
								 comp);
	if (vPanel instanceof V2CWriteMessagePanel)
	    vPanel = ((V2CWriteMessagePanel)vPanel).getWritePanel();
	if (vPanel instanceof V2CWritePanel)
	    vPanel = ((V2CWritePanel)vPanel).getThreadPanel();
	
	// The column is looked up from the mapped panel when there is one, so it is the column holding
	// that panel rather than necessarily the focused component.
	V2CSingleTabbedPane vSingleTabbedPane =
	    (V2CSingleTabbedPane)SwingUtilities.getAncestorOfClass(
								   V2CSingleTabbedPane.class,
								   (vPanel != null ? (Component)vPanel : comp));
	if (vSingleTabbedPane == null)
	    return;
	
	vSingleTabbedPane.getParentPane();
	// The static weak reference is replaced only when a panel was found, while the column is told
	// about the panel even when it is null.
	if (vPanel != null)
	    refLastFocusedPanel = new WeakReference(vPanel);
	vSingleTabbedPane.setFocusedPanel(vPanel);
    }

    public static void setFocusedPanel(V2CPanel vPanel) {
    }

    /**
     * Returns null when no panel was ever recorded or the recorded one has been collected.
     */
    static V2CPanel getLastFocusedPanel() {
	return (V2CPanel)((refLastFocusedPanel != null)
			  ? refLastFocusedPanel.get() : null);
    }

    /**
     * Returns null when nothing has focus or the focus owner is not inside a V2CTabbedPane.
     */
    static V2CTabbedPane getFocusedPane() {
	KeyboardFocusManager kfm =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
	Component comp = kfm.getFocusOwner();
	if (comp == null)
	    return null;

	return (V2CTabbedPane)SwingUtilities.getAncestorOfClass(
			    V2CTabbedPane.class, comp);
    }


    // TabbedPane ID.
    final String sID;

    final String sName;

    /**
     * Keys derived from sID in the constructor; getPaneWidthFromProperty,
     * getPaneHeightFromProperty and saveProperties read and write them.
     */
    String sPaneWidthKey;
    String sPaneHeightKey;

    final String sNumMaxFullLengthTabKey;
    final String sNumMaxTitleLengthKey;

    final String sScrollTabLayoutKey;
    final String sCondKey;

    // Column Conf: List of Column1, Column2, Column3, ...
    final String sColumnKey;
    final String sDefColumnKey;

    /**
     * One entry per column in left-to-right index order; getActiveSinglePane relies on index 0
     * existing.
     */
    V2CSingleTabbedPane jlTabbedPane[];

    V2CTabbedPaneCenterPanel vTabbedPaneCenterPanel;

    /**
     * Weak reference to the active column; getActiveSinglePane falls back to column 0 when it is
     * cleared.
     */
    Reference refLastFocusedSinglePane;

    final V2CTabGeometry vTabGeometry;

    /**
     * nAddTabPosition is 0 to 3 as read; nAddTabPositionC is held one lower than its property
     * value so that -1 means unset, and postConfigureTab only ever sets 0 or -1.
     */
    int nAddTabPosition;
    int nAddTabPositionC = -1;

    boolean bShowResToGet;

    /**
     * Tab color settings read from and saved to the tab condition value; saveTabCond writes each
     * only when above 0, and the factor, kept within -256 to 256, only when not 0.
     */
    int iTabBGColor, iTabFGColor,
	iTabLeftFlagColor, iTabRightFlagColor,
	iTabUnderlineColor, iTabOverlineColor,
	nTabFGColorFactor;

    boolean bWarnBeforeClosingTabs;

    // -1: left, 1: right, 0: no selection
    int nTabCloseSelection;

    boolean bWheelRotateTab;
    boolean bRestoreTabWithWheelClick;

    V2CSingleTabbedPane vPressedSingleTabbedPane;

    V2CPanel vDraggedPanel;


    public V2CTabbedPane(String sID, String sName) {
	this(sID, sName, null);
    }

    /**
     * Builds every property key from sID, so an ID of "Display" gives "DisplayPane.width",
     * "DisplayPane.TabCond" and so on, then loads tab settings, builds the columns and adds the
     * center panel. createSingleTabbedPane is called from here, so a subclass override runs before
     * the subclass constructor body.
     */
    public V2CTabbedPane(String sID, String sName, String sSingleName) {
	super(new BorderLayout());
	this.sID = sID;
	this.sName = sName;

	sPaneWidthKey = sID + "Pane.width";
	sPaneHeightKey = sID + "Pane.height";

	sNumMaxFullLengthTabKey = sID + "Pane.NumMaxFullLengthTab";
	sNumMaxTitleLengthKey = sID + "Pane.NumMaxTitleLength";

	sScrollTabLayoutKey = sID + "Pane.ScrollTabLayout";
	sCondKey = sID + "Pane.TabCond";

	sColumnKey = sID + "Pane.Columns:";
	sDefColumnKey = sID + "Pane.DefColumn:";

	V2CProperty userProperty = V2CMain.getUserProperty();

	V2CPackedPropValue pvTabCond = userProperty.getPackedValue(sCondKey);

	// The geometry is built even from a null value; in that case the fields below keep their Java
	// defaults apart from the two set in the else branch.
	vTabGeometry = new V2CTabGeometry(pvTabCond);
	if (pvTabCond != null) {
	    bWarnBeforeClosingTabs = pvTabCond.getBoolean('w');
	    // The 'r' flag is stored inverted, so a false or absent flag leaves wheel rotation on.
	    bWheelRotateTab = !pvTabCond.getBoolean('r');
	    bRestoreTabWithWheelClick = pvTabCond.getBoolean('m');

	    String sTabCloseSelect = pvTabCond.getString('A');
	    // Only a one-character "L" or "R" picks a side; anything else leaves 0, no selection.
	    if (sTabCloseSelect != null && sTabCloseSelect.length() == 1) {
		char cTabCloseSelect = sTabCloseSelect.charAt(0);
		if (cTabCloseSelect == 'L')
		    nTabCloseSelection = -1;
		else if (cTabCloseSelect == 'R')
		    nTabCloseSelection = 1;
	    }

	    nAddTabPosition = pvTabCond.getIntInRange('I', 0, 3);
	    // Stored one higher than the field, so a stored 1 becomes 0 and a stored 0 becomes -1.
	    nAddTabPositionC = pvTabCond.getIntInRange('J', 0, 3) - 1;

	    bShowResToGet = pvTabCond.getBoolean('n');

	    iTabBGColor = pvTabCond.getInt('b');
	    iTabFGColor = pvTabCond.getInt('f');
	    iTabLeftFlagColor = pvTabCond.getInt('l');
	    iTabRightFlagColor = pvTabCond.getInt('q');
	    iTabUnderlineColor = pvTabCond.getInt('u');
	    iTabOverlineColor = pvTabCond.getInt('o');
	    nTabFGColorFactor = pvTabCond.getIntInRange('r', -256, 256);
	    
	    // For the "Display" pane an unset right flag color becomes 5 when
	    // isLastUsedReleaseNewerThan(102, 41, 1) is false, and it is saved at once through
	    // saveTabCond.
	    if (iTabRightFlagColor == 0 &&
		!V2CApp.isLastUsedReleaseNewerThan(102, 41, 1) &&
		sID.equals("Display")) {
		iTabRightFlagColor = 5;
		saveTabCond();
	    }
	}
	else {
	    // Without stored settings wheel rotation is on, and the "Display" pane gets right flag
	    // color 5.
	    bWheelRotateTab = true;
	    if (sID.equals("Display"))
		iTabRightFlagColor = 5;
	}

	V2CSingleTabbedPane jlTabbedPane[];
	V2CPackedPropValue pvColumns[] =
	    userProperty.getPackedValueArray(sColumnKey);
	// Each packed entry describes one column; an absent array gives one column with default
	// settings.
	if (pvColumns != null) {
	    int numColumns = pvColumns.length;
	    jlTabbedPane = new V2CSingleTabbedPane[numColumns];
	    for (int i = 0; i < numColumns; i++)
		jlTabbedPane[i] = createSingleTabbedPane(pvColumns[i], sSingleName);
	}
	else {
	    jlTabbedPane = new V2CSingleTabbedPane[]
	    {createSingleTabbedPane(sSingleName)};
	}
	this.jlTabbedPane = jlTabbedPane;

	vTabbedPaneCenterPanel = new V2CTabbedPaneCenterPanel(this);
	add(vTabbedPaneCenterPanel, BorderLayout.CENTER);


	// The first column starts as the active one.
	refLastFocusedSinglePane = new WeakReference(jlTabbedPane[0]);
    }

    /**
     * Writes the column configuration only when some column reports isHideTabChanged, so there is
     * no property write otherwise.
     */
    void saveLastColumnConf() {
	boolean blNeedSaveColumnConf = false;

	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	if (jlTabbedPane == null)
	    return;

	for (int i = jlTabbedPane.length - 1; i >= 0; i--) {
	    if (jlTabbedPane[i].isHideTabChanged()) {
		blNeedSaveColumnConf = true;
		break;
	    }
	}
	
	if (blNeedSaveColumnConf)
	    saveColumnConf();
    }

    /**
     * A lone column with weight 1.0, base width 0, minimum width 100, no geometry of its own and
     * the tab not hidden counts as the default layout: the key is removed, and the constructor
     * then builds one column from a null value. Any other layout stores one packed value per
     * column in column order.
     */
    void saveColumnConf() {
	V2CProperty userProperty = V2CMain.getUserProperty();

	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int numColumns = jlTabbedPane.length;
	if (numColumns == 1) {
	    V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[0];
	    if (vSingleTabbedPane.fWeight == 1.0f &&
		vSingleTabbedPane.nBaseWidth == 0 &&
		vSingleTabbedPane.nMinWidth == 100 &&
		vSingleTabbedPane.vTabGeometry == null &&
		!vSingleTabbedPane.getHideTab()) {
		userProperty.remove(sColumnKey);
		return;
	    }
	}

	V2CPackedPropValue pvColumns[] = new V2CPackedPropValue[numColumns];
	for (int i = 0; i < jlTabbedPane.length; i++)
	    pvColumns[i] = jlTabbedPane[i].getSaveValue();

	userProperty.putPackedValueArray(sColumnKey, pvColumns);
    }

    int getChildPaneCount() {
	return jlTabbedPane.length;
    }

    public Dimension getMinimumSize() {
	return new Dimension(100, 100);
    }

    /**
     * Returns the live array, not a copy.
     */
    V2CSingleTabbedPane[] getChildPanes() {
	return jlTabbedPane;
    }

    /**
     * Delegates with a null column value, giving a column built without stored settings.
     */
    final V2CSingleTabbedPane createSingleTabbedPane(String sName) {
	return createSingleTabbedPane(null, sName);
    }

    /**
     * Called from the constructor for each column; a subclass can override it to build another
     * column type.
     */
    V2CSingleTabbedPane createSingleTabbedPane(V2CPackedPropValue pvColumn, String sName) {
	return new V2CSingleTabbedPane(pvColumn, sName, this);
    }

    /**
     * Tells whether a tab style combination is allowed. nTabPosition must be 0 to 3 and nTabWidth
     * 0 to 2, or the array access throws. Example: off the Mac on Java 6, (1, false, true, 2)
     * reads blEnabled6B[0][1][2], which is true, while (1, false, true, 0) is false.
     */
    static boolean checkTabConfig(int nTabPosition, boolean bFlatTab,
				  boolean bScrollTabLayout, int nTabWidth) {
	return blEnableStates[nTabPosition][bFlatTab ? 1 : 0]
	    [bScrollTabLayout ? 1 : 0][nTabWidth];
    }

    /**
     * Accepts a column or a tabbed pane, and a column is mapped to its parent pane. A
     * V2CTabbedPane shows its own dialog, and the result is applied only if showDialog returns
     * true; any other component gets a plain V2CPaneTabSP dialog whose result is not applied here.
     */
    static void configureTab(final Component cmpTabRootParent) {
	Component cmpRealTabRootParent = cmpTabRootParent;
	if (cmpTabRootParent instanceof V2CSingleTabbedPane)
	    cmpRealTabRootParent = ((V2CSingleTabbedPane)cmpTabRootParent).getParentPane();
	
	if (cmpRealTabRootParent instanceof V2CTabbedPane) {
	    V2CTabbedPane vTabbedPane = (V2CTabbedPane)cmpRealTabRootParent;
	    
	    V2CSinglePaneTabSP vPaneTabSP = vTabbedPane.createPaneTabSP();
	    if (vPaneTabSP.showDialog())
		vTabbedPane.postConfigureTab(vPaneTabSP);
	}
	else {
	    V2CPaneTabSP vPaneTabSP = new V2CPaneTabSP();
	    vPaneTabSP.showDialog();
	}
    }

    static V2CPaneTabSP getConfPanel() {
	return new V2CPaneTabSP();
    }

    /**
     * Passes the current settings and the shared enable table, with nAddTabPositionC turned into a
     * boolean that is true only for 0.
     */
    V2CSinglePaneTabSP createPaneTabSP() {
	return new V2CSinglePaneTabSP(sName, vTabGeometry,
				      bWarnBeforeClosingTabs, bWheelRotateTab,
				      bRestoreTabWithWheelClick,
				      nAddTabPosition, (nAddTabPositionC == 0),
				      nTabCloseSelection,
				      blEnableStates, this);
    }

    /**
     * Applies the dialog's values. Old settings are snapshotted, the new clamped values are copied
     * into vTabGeometry and the fields, each column is updated only for what changed, and
     * everything is saved at the end. The old-value locals must be read before the assignments
     * below, since the change checks compare against them.
     */
    void postConfigureTab(V2CSinglePaneTabSP vPaneTabSP) {
	int nTabPosition = vTabGeometry.nTabPosition;

	boolean bOldFlatTab = vTabGeometry.bFlatTab;
	boolean bOldScrollTabLayout = vTabGeometry.bScrollTabLayout;
	boolean bUseScrollBar = vTabGeometry.bUseScrollBar;
	int nLimitTabWidth = vTabGeometry.nLimitTabWidth;
	int nMaxFullLengthTab = vTabGeometry.nMaxFullLengthTab;
	int nMaxTitleLength = vTabGeometry.nMaxTitleLength;
	int nFixedTabWidth = vTabGeometry.nFixedTabWidth;
	int nMaxFixedTabWidth = vTabGeometry.nMaxFixedTabWidth;
	boolean bOldShowSingleTab = vTabGeometry.bShowSingleTab;
	int nFontSize = vTabGeometry.nFontSize;

	if (nMaxFullLengthTab < 0)
	    nMaxFullLengthTab = 4;
	if (nFixedTabWidth <= 0)
	    nFixedTabWidth = 30;
	boolean bShowIcon = vTabGeometry.bShowIcon;
	// Old copies of the instance settings, kept to detect changes after the dialog values are
	// written into the fields.
	boolean bShowResToGet = this.bShowResToGet;
	int iTabBGColor = this.iTabBGColor,
	    iTabFGColor = this.iTabFGColor,
	    iTabLeftFlagColor = this.iTabLeftFlagColor,
	    iTabRightFlagColor = this.iTabRightFlagColor,
	    iTabUnderlineColor = this.iTabUnderlineColor,
	    iTabOverlineColor = this.iTabOverlineColor;
	int nTabFGColorFactor = this.nTabFGColorFactor; 

	V2CTabStyleSP vTabStyleSP = vPaneTabSP.getTabStyleSP();

	int nNewTabPosition = vTabStyleSP.getTabPosition();
	boolean bNewFlatTab = vTabStyleSP.isFlatTab();
	int FixedTabHeight = vTabStyleSP.getFixedTabHeight();
	boolean bNewScrollTabLayout = vTabStyleSP.isScrollTabLayout();
	bUseScrollBar = vTabStyleSP.getUseScrollBar();
	nLimitTabWidth = vTabStyleSP.getLimitTabWidth();
	// Lower bounds: full-length tabs at least 0, title length at least 2, fixed width at least 30,
	// and maximum fixed width at least the fixed width. Example: a fixed width of 20 and a maximum
	// of 25 both become 30.
	int nNewMaxFullLengthTab =
	    Math.max(vTabStyleSP.getNumMaxFullLengthTab(), 0);
	int nNewMaxTitleLength =
	    Math.max(vTabStyleSP.getNumMaxTitleLength(), 2);
	int nNewFixedTabWidth =
	    Math.max(vTabStyleSP.getFixedWidth(), 30);
	int nNewMaxFixedTabWidth =
	    Math.max(vTabStyleSP.getMaxFixedWidth(), nNewFixedTabWidth);

	boolean bNewShowSingleTab = vPaneTabSP.isShowSingleTab();

	// Keeps the font size within 5 to 30 through V2CMiscUtil.restrictRange.
	int nNewFontSize =
	    V2CMiscUtil.restrictRange(5, vPaneTabSP.getFontSize(), 30, 0);

	vTabGeometry.nTabPosition = nNewTabPosition;
	vTabGeometry.bFlatTab = bNewFlatTab;
	vTabGeometry.nFixedTabHeight = FixedTabHeight;
	vTabGeometry.bScrollTabLayout = bNewScrollTabLayout;
	vTabGeometry.bUseScrollBar = bUseScrollBar;
	vTabGeometry.nLimitTabWidth = nLimitTabWidth;
	vTabGeometry.nMaxFullLengthTab = nNewMaxFullLengthTab;
	vTabGeometry.nMaxTitleLength = nNewMaxTitleLength;
	vTabGeometry.nFixedTabWidth = nNewFixedTabWidth;
	vTabGeometry.nMaxFixedTabWidth = nNewMaxFixedTabWidth;
	vTabGeometry.nFontSize = nNewFontSize;
	vTabGeometry.bShowIcon = vPaneTabSP.getShowIcon();

	this.bShowResToGet = vPaneTabSP.getShowResToGet();

	bWarnBeforeClosingTabs = vPaneTabSP.getWarnBeforeClosingTabs();
	bWheelRotateTab = vPaneTabSP.getWheelRotateTab();
	bRestoreTabWithWheelClick = vPaneTabSP.getRestoreTabWithWheelClick();

	nAddTabPosition = vPaneTabSP.getAddTabPosition();
	// Only 0 or -1 results, matching the boolean that createPaneTabSP passes in.
	nAddTabPositionC = (vPaneTabSP.getAddTabPositionC() ? 0 : -1);

	nTabCloseSelection = vPaneTabSP.getTabCloseSelection();

	int[] aiTabColors = vPaneTabSP.getTabColors();
	// A null color array leaves all tab colors unchanged; otherwise it is read at seven positions,
	// and the factor is held to -256 to 256.
	if (aiTabColors != null) {
	    this.iTabBGColor = aiTabColors[0];
	    this.iTabFGColor = aiTabColors[1];
	    this.iTabLeftFlagColor = aiTabColors[2];
	    this.iTabRightFlagColor = aiTabColors[3];
	    this.iTabUnderlineColor = aiTabColors[4];
	    this.iTabOverlineColor = aiTabColors[5];
	    this.nTabFGColorFactor =
		V2CMiscUtil.restrictRange(-256, aiTabColors[6], 256);
	}
	
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int numColumns = jlTabbedPane.length;

	// Only columns where isUPTG holds are touched here and in the loops below.
	if (bNewFlatTab != bOldFlatTab) {
	    for (int i = numColumns - 1; i >= 0; i--) {
		if (jlTabbedPane[i].isUPTG())
		    jlTabbedPane[i].checkEdges(true);
	    }
	}

	// A column holding exactly one panel is rebuilt by removing and re-adding that panel, with the
	// new flag set only for the re-add, so addPanel places it under the new rule. A locked panel
	// is unlocked for the removal and locked again afterwards. The flag is set back to the old
	// value for each column and given its new value for good after the loop.
	if (bNewShowSingleTab != bOldShowSingleTab) {
	    for (int i = numColumns - 1; i >= 0; i--) {
		V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[i];
		
		if (vSingleTabbedPane.isUPTG() &&
		    vSingleTabbedPane.getPanelCount() == 1) {
		    V2CPanel vPanel = vSingleTabbedPane.getPanelAt(0);
		    
		    boolean bLocked = vPanel.isLocked();
		    if (bLocked)
			vPanel.setLocked(false);
		    
		    vSingleTabbedPane.removePanel(vPanel);
		    
		    vTabGeometry.bShowSingleTab = bNewShowSingleTab;
		    vSingleTabbedPane.addPanel(vPanel);
		    
		    if (bLocked)
			vPanel.setLocked(true);
		    
		    vTabGeometry.bShowSingleTab = bOldShowSingleTab;
		}
	    }
	    vTabGeometry.bShowSingleTab = bNewShowSingleTab;
	}

	if (bShowIcon != vTabGeometry.bShowIcon)
	    updateAllTabIcons();
	if (bShowResToGet != this.bShowResToGet)
	    repaint();

	// Background, foreground or factor changes need every tab recolored; changes only to flag and
	// line colors are handled by a repaint.
	if (iTabBGColor != this.iTabBGColor ||
	    iTabFGColor != this.iTabFGColor ||
	    nTabFGColorFactor != this.nTabFGColorFactor) {
	    updateAllTabColors();
	}
	else if (iTabLeftFlagColor != this.iTabLeftFlagColor ||
		 iTabRightFlagColor != this.iTabRightFlagColor ||
		 iTabUnderlineColor != this.iTabUnderlineColor ||
		 iTabOverlineColor != this.iTabOverlineColor) {
	    repaint();
	}

	// Each column gets the new geometry. The layout policy is set only where layouts are
	// changeable or tabs are flat, so on the Mac non-flat tabs keep their layout; the font is
	// reset only when the size changed.
	for (int i = numColumns - 1; i >= 0; i--) {
	    V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[i];
	    if (vSingleTabbedPane.isUPTG()) {
		vSingleTabbedPane.jTabbedPane.reconfigure(nNewTabPosition,
							  bNewFlatTab,
							  FixedTabHeight,
							  nLimitTabWidth,
							  nNewMaxFullLengthTab,
							  nNewMaxTitleLength,
							  nNewFixedTabWidth,
							  nNewMaxFixedTabWidth);
		if (bTabLayoutChangeable || vTabGeometry.bFlatTab)
		    vSingleTabbedPane.jTabbedPane.setTabLayoutPolicy(bNewScrollTabLayout ?
								     JTabbedPane.SCROLL_TAB_LAYOUT :
								     JTabbedPane.WRAP_TAB_LAYOUT);
		vSingleTabbedPane.tabLayoutPolicyMaybeChange();
		if (nNewFontSize != nFontSize)
		    vSingleTabbedPane.setTabFont(true);
	    }
	}
	
	saveTabCond();

	// Both values are ints checked with V2CMiscUtil.isBool before conversion, so a value it
	// rejects leaves that setting unchanged.
	int restoreOpenTabs = vPaneTabSP.getRestoreOpenTabs();
	if (V2CMiscUtil.isBool(restoreOpenTabs))
	    setRestoreOpenTabs(V2CMiscUtil.int2Bool(restoreOpenTabs));
	int updateSelectedTab = vPaneTabSP.getUpdateSelectedTab();
	if (V2CMiscUtil.isBool(updateSelectedTab))
	    V2CThreadPanel.setUpdateSelectedTab(V2CMiscUtil.int2Bool(updateSelectedTab));
    }

    /**
     * Starts from the geometry's own packed value and adds the pane-level settings. Numbers are
     * written only when above 0, or non-zero for the factor and close side, and 'J' only when set;
     * booleans are always written. Example: nAddTabPositionC 0 is written as 'J' = 1, which the
     * constructor turns back into 0.
     */
    void saveTabCond() {
	V2CPackedPropValue pvTabCond = vTabGeometry.getSaveValue();

	if (nAddTabPosition > 0)
	    pvTabCond.setInt('I', nAddTabPosition);
	if (nAddTabPositionC >= 0)
	    pvTabCond.setInt('J', nAddTabPositionC + 1);

	if (nTabCloseSelection != 0)
	    pvTabCond.setString('A', nTabCloseSelection > 0 ?
				"R" : "L");

	pvTabCond.setBoolean('n', bShowResToGet);

	if (iTabBGColor > 0)
	    pvTabCond.setInt('b', iTabBGColor);
	if (iTabFGColor > 0)
	    pvTabCond.setInt('f', iTabFGColor);
	if (iTabLeftFlagColor > 0)
	    pvTabCond.setInt('l', iTabLeftFlagColor);
	if (iTabRightFlagColor > 0)
	    pvTabCond.setInt('q', iTabRightFlagColor);
	if (iTabUnderlineColor > 0)
	    pvTabCond.setInt('u', iTabUnderlineColor);
	if (iTabOverlineColor > 0)
	    pvTabCond.setInt('o', iTabOverlineColor);
	if (nTabFGColorFactor != 0)
	    pvTabCond.setInt('r', nTabFGColorFactor);

	pvTabCond.setBoolean('w', bWarnBeforeClosingTabs);
	pvTabCond.setBoolean('r', !bWheelRotateTab);
	pvTabCond.setBoolean('m', bRestoreTabWithWheelClick);

	V2CApp.getUserProperty().putPackedValue(sCondKey, pvTabCond);
    }


    /**
     * Flips between scroll and wrap tab layout, but only when layouts are changeable and the
     * flipped combination passes checkTabConfig; otherwise nothing changes. The setting is saved
     * before the columns are updated.
     */
    void toggleTabLayout() {
	V2CTabGeometry tabSetting = vTabGeometry;
	int nTabPosition = tabSetting.nTabPosition;
	boolean bFlatTab = tabSetting.bFlatTab;
	boolean bScrollTabLayout = !tabSetting.bScrollTabLayout;
	int nLimitTabWidth = tabSetting.nLimitTabWidth;

	if (!bTabLayoutChangeable ||
	    !checkTabConfig(nTabPosition, bFlatTab,
			    bScrollTabLayout, nLimitTabWidth)) {

	    return;
	}
	
	tabSetting.bScrollTabLayout = bScrollTabLayout;
	saveTabCond();
	
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = jlTabbedPane.length - 1; i >= 0; i--) {
	    V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[i];
	    if (vSingleTabbedPane.isUPTG())
		vSingleTabbedPane.jTabbedPane.
		    setTabLayoutPolicy(bScrollTabLayout ?
				       JTabbedPane.SCROLL_TAB_LAYOUT :
				       JTabbedPane.WRAP_TAB_LAYOUT);
	}
    }

    /**
     * Returning true makes Swing's revalidate from any descendant stop here, so layout is redone
     * from this pane down.
     */
    public boolean isValidateRoot() {
	return true;
    }

    /**
     * Clamps the column index: with three columns, -1 gives column 0 and 7 gives column 2.
     */
    V2CSingleTabbedPane getChildPane(int nColumn) {
	if (nColumn < 0)
	    nColumn = 0;
	else if (nColumn >= jlTabbedPane.length)
	    nColumn = jlTabbedPane.length - 1;

	return jlTabbedPane[nColumn];
    }

    int getPaneWidthFromProperty() {
	return V2CMain.getUserProperty().getInt(sPaneWidthKey);
    }

    int getPaneHeightFromProperty() {
	return V2CMain.getUserProperty().getInt(sPaneHeightKey);
    }

    /**
     * Stores the current on-screen size under the same keys that the two getters above read.
     */
    void saveProperties() {
	final V2CProperty userProperty = V2CMain.getUserProperty();
	
	userProperty.putInt(sPaneWidthKey, getWidth());
	userProperty.putInt(sPaneHeightKey, getHeight());
    }
    
    /**
     * Schedules a later column position check only for a non-null panel, and only when there are
     * several columns and the center panel's isHSBVisible is true.
     */
    void checkColumnPosition(V2CPanel vPanel) {
	if (vPanel != null) {
	    if (getChildPaneCount() > 1 && vTabbedPaneCenterPanel.isHSBVisible())
		vTabbedPaneCenterPanel.checkColumnPositionLater(vPanel);
	}
    }

    /**
     * Changes the active column only while the pane is showing and has more than one column; a
     * column that is already active triggers no repaint.
     */
    void setActiveSinglePane(V2CSingleTabbedPane vSinglePane) {
	if (vSinglePane != null) {
	    if (isShowing() && getChildPaneCount() > 1) {
		if (vSinglePane != getActiveSinglePane()) {
		    refLastFocusedSinglePane =
			new WeakReference(vSinglePane);

		    vTabbedPaneCenterPanel.repaintActiveIndicator(false);
		}
	    }
	}
    }

    /**
     * Converts the column to its index; a column not in this pane maps to index 0 through
     * getSinglePaneIndex.
     */
    void setActiveSinglePane(V2CSingleTabbedPane vSinglePane,
			     boolean bRequestFocus) {
	setActiveSinglePane(getSinglePaneIndex(vSinglePane),
			    bRequestFocus);
    }

    /**
     * Clamps the index, makes that column active even if it already was, and repaints the
     * indicator when several columns exist. Focus, if asked for, is requested later through the
     * column.
     */
    void setActiveSinglePane(int nPaneIndex, boolean bRequestFocus) {
	V2CSingleTabbedPane vActiveSinglePane = getActiveSinglePane();

	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int numColumns = jlTabbedPane.length;
	if (nPaneIndex < 0)
	    nPaneIndex = 0;
	else if (nPaneIndex >= numColumns)
	    nPaneIndex = numColumns - 1;

	V2CSingleTabbedPane vSinglePane = jlTabbedPane[nPaneIndex];
	refLastFocusedSinglePane = new WeakReference(vSinglePane);
	if (getChildPaneCount() > 1)
	    vTabbedPaneCenterPanel.repaintActiveIndicator(true);

	if (bRequestFocus)
	    vSinglePane.requestFocusToPanelLater();
    }

    /**
     * Falls back to column 0 when there is no reference or it has been cleared.
     */
    V2CSingleTabbedPane getActiveSinglePane() {
	V2CSingleTabbedPane vSinglePane = null;

	if (refLastFocusedSinglePane != null)
	    vSinglePane =
		(V2CSingleTabbedPane)refLastFocusedSinglePane.get();

	return (vSinglePane != null) ? vSinglePane : jlTabbedPane[0];
    }

    /**
     * Unlike getChildPane this does not clamp, and it returns null for an index out of range.
     */
    V2CSingleTabbedPane getSinglePaneAt(int i) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	return (i >= 0 && i < jlTabbedPane.length) ? jlTabbedPane[i] : null;
    }

    int getActiveSinglePaneIndex() {
	return getSinglePaneIndex(getActiveSinglePane());
    }

    /**
     * Searches from the last column down; a column not found gives 0, not -1.
     */
    int getSinglePaneIndex(V2CSingleTabbedPane vSinglePane) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = jlTabbedPane.length - 1; i >= 0; i--) {
	    if (jlTabbedPane[i] == vSinglePane)
		return i;
	}

	return 0;
    }

    /**
     * Moves the active column forward or back, wrapping at the ends, or jumps to the first or last
     * column. Example with three columns: active 2 going forward gives 3, which wraps to 0; with
     * bSelectEnd and forward the target is 2, and since it is already active nothing happens. A
     * single column does nothing.
     */
    void selectColumn(boolean bSelectEnd, boolean bForward) {
	int nColumn, numColumns = getChildPaneCount();
	if (numColumns <= 1)
	    return;

	int activePaneIndex = getActiveSinglePaneIndex();
	if (bSelectEnd) {
	    nColumn = (bForward ? (numColumns - 1) : 0);
	    if (nColumn == activePaneIndex)
		return;
	}
	else {
	    nColumn = activePaneIndex + (bForward ? 1 : -1);
	    if (nColumn >= numColumns)
		nColumn = 0;
	    else if (nColumn < 0)
		nColumn = numColumns - 1;
	}

	setActiveSinglePane(nColumn, true);
    }

    /**
     * True when the panel is the selected one in any column, not only the active one.
     */
    boolean isSelected(V2CPanel vPanel) {
	if (vPanel == null)
	    return false;

	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = jlTabbedPane.length - 1; i >= 0; i--) {
	    if (jlTabbedPane[i].getSelectedPanel() == vPanel)
		return true;
	}

	return false;
    }

    /**
     * Reports only the active column's selection.
     */
    public final V2CPanel getSelectedPanel() {
	return getActiveSinglePane().getSelectedPanel();
    }

    /**
     * One entry per column, in column order; each entry is whatever that column's getSelectedPanel
     * returns.
     */
    V2CPanel[] getSelectedPanels() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int numColumns = jlTabbedPane.length;

	V2CPanel[] vPanels = new V2CPanel[numColumns];

	for (int i = numColumns - 1; i >= 0; i--)
	    vPanels[i] = jlTabbedPane[i].getSelectedPanel();

	return vPanels;
    }

    final boolean isPanelShown(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    if (jlTabbedPane[i].isPanelShown(vPanel))
		return true;
	}

	return false;
    }

    final void repaintActivePanel() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].repaintActivePanel();
    }

    /**
     * Gives the index across all columns. Example: with columns of 3 and 2 panels, a panel at
     * position 1 of the second column yields 3 + 1 = 4. Returns -1 when no column holds it.
     */
    final int indexOfPanel(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndex = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[i];
	    int nIndexInColumn = vSingleTabbedPane.indexOfPanel(vPanel);
	    if (nIndexInColumn >= 0)
		return nIndex + nIndexInColumn;

	    nIndex += vSingleTabbedPane.getPanelCount();
	}

	return -1;
    }

    final V2CPanel getPanelOfClass(Class panelClass) {
	return getPanelOfClass(panelClass, 0);
    }

    /**
     * nSkip is reduced by a whole column's count while it exceeds that count, and set to 0 once it
     * fits within or equals one. Example with counts 3 and 4: nSkip 5 skips column 0 and becomes 2
     * for column 1; nSkip 3 skips column 0 and becomes 0; nSkip 1 searches column 0 with 1 and, if
     * nothing matches, column 1 with 0.
     */
    final V2CPanel getPanelOfClass(Class panelClass, int nSkip) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSingleTabbedPane = jlTabbedPane[i];

	    int nPanelCount = vSingleTabbedPane.getPanelCount();
	    if (nSkip < nPanelCount) {
		V2CPanel vPanel = vSingleTabbedPane.getPanelOfClass(
                              panelClass, nSkip);
    
		if (vPanel != null)
		    return vPanel;
	    }
	    if (nSkip > nPanelCount)
		nSkip -= nPanelCount;
	    else if (nSkip > 0)
		nSkip = 0;
	}

	return null;
    }

    String getID() {
	return sID;
    }

    /**
     * Runs right away and returns the column's result, unlike requestFocusToPanel, which defers.
     */
    final boolean requestInitialFocusToPanel() {
	return getActiveSinglePane().requestFocusToPanel(false, false);
    }

    /**
     * The active column is captured now, and the request runs later on the Swing event thread.
     */
    final void requestFocusToPanel(final boolean bFocusTab) {
	final V2CSingleTabbedPane vSinglePane = getActiveSinglePane();
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    vSinglePane.requestFocusToPanel(bFocusTab, false);
		}
	    });
    }

    int[] getTabColorTypes() {
	return null;
    }


    int addPanel(V2CPanel vPanel) {
	return addPanel(vPanel, -1, -1);
    }

    /**
     * Adds to the active column and turns the column's returned index into a global one by adding
     * the panel counts of earlier columns. Example: columns of 2 and 3 panels with the second
     * active and a returned index of 1 give 2 + 1 = 3.
     */
    final int addPanel(V2CPanel vPanel, int nTargetPosition,
		       int nSourcePosition) {
	V2CSingleTabbedPane vActivePane = getActiveSinglePane();
	int nIndex = vActivePane.addPanel(vPanel, nTargetPosition,
					  nSourcePosition);
	
	int nAddedPosition = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane == vActivePane)
		return nAddedPosition + nIndex;
	    
	    nAddedPosition += vSinglePane.getPanelCount();
	}
	
	return nIndex;
    }

    /**
     * Adds to a given column, clamped like getChildPane; the result is the column's own index, not
     * a global one.
     */
    int addPanelP(V2CPanel vPanel, int nColumn) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	if (nColumn < 0)
	    nColumn = 0;
	else if (nColumn >= jlTabbedPane.length)
	    nColumn = jlTabbedPane.length - 1;
	
	return jlTabbedPane[nColumn].addPanel(vPanel);
    }

    /**
     * Removes from the first column that accepts the removal.
     */
    final boolean removePanel(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    if (jlTabbedPane[i].removePanel(vPanel))
		return true;
	}
	
	return false;
    }

    /**
     * Walks the columns, taking off each column's count until the index falls inside one. Example:
     * with counts 3 and 2, index 4 becomes 1 in the second column. Returns false when the index is
     * past the last panel.
     */
    final boolean removePanel(int nIndex) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndexInColumn = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn)
		return vSinglePane.removePanel(nIndex);

	    nIndexInColumn += numColumn;
	    nIndex -= numColumn;
	}
	
	return false;
    }

    /**
     * Same index walk as removePanel(int), but the column's result is turned back into a global
     * index by adding the counts of earlier columns; -1 when the index is past the end.
     */
    public final int setPanelAt(int nIndex, V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndexInColumn = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn)
		return nIndexInColumn + vSinglePane.setPanelAt(nIndex, vPanel);

	    nIndexInColumn += numColumn;
	    nIndex -= numColumn;
	}
	
	return -1;
    }

    final void removeSelectedTab() {
	getActiveSinglePane().removeSelectedTab();
    }

    /**
     * Clears every column with true, whereas removeAllTabs acts on the active column only.
     */
    void removeAllTabsBeforeQuit() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    jlTabbedPane[i].removeAllTabs(true);
	}
    }

    final void removeAllTabs(boolean bIngoreProperty) {
	getActiveSinglePane().removeAllTabs(bIngoreProperty);
    }

    final void removeLeftTabs() {
	getActiveSinglePane().removeLeftTabs();
    }

    final void removeRightTabs() {
	getActiveSinglePane().removeRightTabs();
    }

    final void removeOtherTabs() {
	getActiveSinglePane().removeOtherTabs();
    }

    /**
     * -1 for the target pane means the last column, and -1 for the position means the end of that
     * column. A move within one column goes to that column's own movePanel, and a move across
     * columns to the four-argument movePanel. False when the panel is in no column or the target
     * column does not exist.
     */
    boolean movePanel(V2CPanel vPanel, int nTargetPane, int nTargetPosition) {
	if (nTargetPane == -1)
	    nTargetPane = getChildPaneCount() - 1;

	int nSourcePane = getColumnIndexOfPanel(vPanel);
	V2CSingleTabbedPane vSourceSinglePane = getSinglePaneAt(nSourcePane);
	V2CSingleTabbedPane vTargetSinglePane = getSinglePaneAt(nTargetPane);
	if (vSourceSinglePane == null || vTargetSinglePane == null)
	    return false;

	int nSourcePosition = vSourceSinglePane.indexOfPanel(vPanel);
	if (nSourcePosition < 0)
	    return false;

	if (nTargetPosition == -1)
	    nTargetPosition = vTargetSinglePane.getPanelCount();
	if (vTargetSinglePane == vSourceSinglePane) {
	    return vSourceSinglePane.movePanel(nSourcePosition,
					       nTargetPosition);
	}
	else {
	    return movePanel(vSourceSinglePane, nSourcePosition,
			     vTargetSinglePane, nTargetPosition);
	}
    }

    /**
     * With bToNextPane the selected tab goes to a neighboring column; otherwise the active column
     * moves it within itself.
     */
    final void movePanel(boolean bNext, boolean bToNextPane,
			 boolean bConsiderPaneOrder) {
	V2CSingleTabbedPane vSinglePane = getActiveSinglePane();
	if (bToNextPane)
	    movePanel(bNext, vSinglePane, bConsiderPaneOrder);
	else
	    vSinglePane.movePanel(bNext);
    }

    /**
     * Passes on without bConsiderPaneOrder in this class; the method is not final, so a subclass
     * can take it into account.
     */
    void movePanel(boolean bNext, V2CSingleTabbedPane vSinglePane,
		   boolean bConsiderPaneOrder) {
	movePanel(bNext, vSinglePane);
    }

    /**
     * Sends the column's selected tab to the end of the next or previous column; at the first or
     * last column, or when nothing is selected, nothing moves.
     */
    final void movePanel(boolean bNext, V2CSingleTabbedPane vSinglePane) {
	if (vSinglePane == null)
	    return;

	int nSourcePosition = vSinglePane.getSelectedIndex();
	if (nSourcePosition < 0)
	    return;

	int nTargetPanePosition = getSinglePaneIndex(vSinglePane);
	int numColumns = getChildPaneCount();
	if (bNext) {
	    nTargetPanePosition++;
	    if (nTargetPanePosition >= numColumns)
		return;
	}
	else {
	    nTargetPanePosition--;
	    if (nTargetPanePosition < 0)
		return;
	}

	V2CSingleTabbedPane vTargetSinglePane =
	    getChildPane(nTargetPanePosition);
	movePanel(vSinglePane, nSourcePosition,
		  vTargetSinglePane,
		  vTargetSinglePane.getPanelCount());
    }

    /**
     * Moves one panel between two different columns while keeping each column's single-child mode
     * right: a column with bSingleChildSet shows its only panel directly, with its title, icon and
     * colors cached in fields, instead of in a tab. Returns false for the same column, a null
     * column or a bad position. A target position may equal the target's count to append, and any
     * non-negative position passes the check when the target is empty.
     */
    boolean movePanel(V2CSingleTabbedPane vSourceSinglePane,
		      int nSourcePosition,
		      V2CSingleTabbedPane vTargetSinglePane,
		      int nTargetPosition) {
	if (vSourceSinglePane == null || vTargetSinglePane == null ||
	    vSourceSinglePane == vTargetSinglePane)
	    return false;

	V2CCustomTabbedPane jSourceTabbedPane = vSourceSinglePane.jTabbedPane;
	V2CCustomTabbedPane jTargetTabbedPane = vTargetSinglePane.jTabbedPane;
	int numSourcePanels = vSourceSinglePane.getPanelCount();
	int numTargetPanels = vTargetSinglePane.getPanelCount();

	if (nSourcePosition < 0 || nTargetPosition < 0 ||
	    nSourcePosition >= numSourcePanels ||
	    (numTargetPanels > 0 && nTargetPosition > numTargetPanels))
	    return false;

	// Read before removal, since the position no longer points at it afterwards; it is also the
	// key for the scroll-pane map below.
	V2CPanel vSelectedPanel = vSourceSinglePane.getPanelAt(nSourcePosition);

	Component cmpSingleChild;
	Icon icSingleChild;
	String stSingleChild;
	Color cSingleChildBG;
	Color cSingleChildFG;

	// In single-child mode the component and its tab data come from the cached fields and the
	// component is detached from the column; otherwise they are read from the tab, which is then
	// removed.
	if (vSourceSinglePane.bSingleChildSet) {
	    cmpSingleChild = vSourceSinglePane.cmpSingleChild;
	    icSingleChild = vSourceSinglePane.icSingleChild;
	    stSingleChild = vSourceSinglePane.stSingleChild;
	    cSingleChildBG = vSourceSinglePane.cSingleChildBG;
	    cSingleChildFG = vSourceSinglePane.cSingleChildFG;
	    vSourceSinglePane.bSingleChildSet = false;
	    vSourceSinglePane.cmpSingleChild = null;
	    vSourceSinglePane.icSingleChild = null;

	    vSourceSinglePane.remove(cmpSingleChild);
	    vSourceSinglePane.revalidate();
	    vSourceSinglePane.repaint(cmpSingleChild.getBounds());
	}
	else {
	    cmpSingleChild = jSourceTabbedPane.getComponentAt(nSourcePosition);
	    stSingleChild = vSourceSinglePane.getTitleAt(nSourcePosition);
	    icSingleChild = jSourceTabbedPane.getIconAt(nSourcePosition);
	    cSingleChildBG = jSourceTabbedPane.getBackgroundAt(nSourcePosition);
	    cSingleChildFG = jSourceTabbedPane.getForegroundAt(nSourcePosition);
	    jSourceTabbedPane.removeTabAt(nSourcePosition);
	}
	numSourcePanels--;

	// The panel's scroll-pane entry moves with it into the target column's map.
	HashMap sourceScrollPanes = vSourceSinglePane.hmScrollPanes;
	JScrollPane oldScrollPane = null;
	if (sourceScrollPanes.containsKey(vSelectedPanel)) {
	    oldScrollPane = (JScrollPane)sourceScrollPanes.get(vSelectedPanel);
	    sourceScrollPanes.remove(vSelectedPanel);
	}

	// With single tabs shown, an emptied source drops its tab area. Otherwise a source left with
	// one tab switches to single-child mode: that tab's data is cached, the tab removed, and its
	// component added straight to the column.
	if (vSourceSinglePane.getTabGeometry().bShowSingleTab) {
	    if (numSourcePanels == 0) {
		vSourceSinglePane.removeTabbedPanePanel();
		vSourceSinglePane.revalidate();
		vSourceSinglePane.repaint();
	    }
	}
	else {
	    if (numSourcePanels == 1) {
		vSourceSinglePane.cmpSingleChild =
		    jSourceTabbedPane.getComponentAt(0);
		vSourceSinglePane.icSingleChild = jSourceTabbedPane.getIconAt(0);
		vSourceSinglePane.stSingleChild =
		    jSourceTabbedPane.getRealTitleAt(0);
		vSourceSinglePane.cSingleChildBG =
		    jSourceTabbedPane.getBackgroundAt(0);
		vSourceSinglePane.cSingleChildFG =
		    jSourceTabbedPane.getForegroundAt(0);
		vSourceSinglePane.bSingleChildSet = true;
		try {
		    jSourceTabbedPane.remove(0);
		} catch (Exception e) {
		    e.printStackTrace();

		    cmpSingleChild.setVisible(false);
		}

		// A browser panel gets hideBrowser before it is reparented; the target's cached child gets
		// the same below.
		if (vSourceSinglePane.cmpSingleChild instanceof V2CWebBrowserPanel)
		    ((V2CWebBrowserPanel)vSourceSinglePane.cmpSingleChild).
			hideBrowser();

		vSourceSinglePane.removeTabbedPanePanel();
		vSourceSinglePane.add(vSourceSinglePane.cmpSingleChild,
				      BorderLayout.CENTER);
		vSourceSinglePane.revalidate();
	    }
	}
	vSourceSinglePane.checkEdges(true);


	// The moved panel goes in as a tab when the target shows single tabs, is in single-child mode,
	// or already has more than one tab. A single-child target first turns its cached child back
	// into tab 0, so the new tab can be inserted beside it.
	if (vTargetSinglePane.getTabGeometry().bShowSingleTab ||
	    vTargetSinglePane.bSingleChildSet ||
	    jTargetTabbedPane.getTabCount() > 1) {
	    if (vTargetSinglePane.bSingleChildSet) {
		vTargetSinglePane.bSingleChildSet = false;
		vTargetSinglePane.remove(vTargetSinglePane.cmpSingleChild);
		if (vTargetSinglePane.cmpSingleChild instanceof V2CWebBrowserPanel)
		    ((V2CWebBrowserPanel)vTargetSinglePane.cmpSingleChild).
			hideBrowser();
			
		jTargetTabbedPane.addTab(vTargetSinglePane.stSingleChild,
					 vTargetSinglePane.icSingleChild,
					 vTargetSinglePane.cmpSingleChild);
		vTargetSinglePane.setFBColorAt(0, vSelectedPanel,
					       vTargetSinglePane.cSingleChildFG,
					       vTargetSinglePane.cSingleChildBG);
		vTargetSinglePane.cmpSingleChild = null;
		vTargetSinglePane.addTabbedPanePanel();
	    }

	    jTargetTabbedPane.insertTab(stSingleChild, icSingleChild,
					cmpSingleChild, null,
					nTargetPosition);
	    vTargetSinglePane.setFBColorAt(nTargetPosition, vSelectedPanel,
					   cSingleChildFG, cSingleChildBG);

	    // Adds the tab area back to the column if it is not attached.
	    if (vTargetSinglePane.jcTabbedPanePanel.getParent() == null) {
		vTargetSinglePane.addTabbedPanePanel();
		vTargetSinglePane.revalidate();
		jTargetTabbedPane.repaint();
	    }
	}
	else {
	    // Otherwise the moved panel becomes the target's single child, shown without a tab.
	    vTargetSinglePane.cmpSingleChild = cmpSingleChild;
	    vTargetSinglePane.icSingleChild = icSingleChild;
	    vTargetSinglePane.stSingleChild = stSingleChild;
	    vTargetSinglePane.cSingleChildBG = cSingleChildBG;
	    vTargetSinglePane.cSingleChildFG = cSingleChildFG;
	    vTargetSinglePane.add(cmpSingleChild, BorderLayout.CENTER);
	    vTargetSinglePane.bSingleChildSet = true;
	    cmpSingleChild.repaint();
	    vTargetSinglePane.revalidate();
	}
	vTargetSinglePane.checkEdges(true);

	if (oldScrollPane != null)
	    vTargetSinglePane.hmScrollPanes.put(vSelectedPanel, oldScrollPane);

	// The target column becomes active and asks for focus when it was not active already.
	if (vTargetSinglePane != getActiveSinglePane())
	    setActiveSinglePane(vTargetSinglePane, true);

	return true;
    }

    /**
     * Same index walk as removePanel(int); null when the index is past the last panel.
     */
    public final V2CPanel getPanelAt(int nIndex) {
	int nPanelIndex = 0;
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn)
		return vSinglePane.getPanelAt(nIndex);

	    nPanelIndex += numColumn;
	    nIndex -= numColumn;
	}
	
	return null;
    }

    public final String getTitleAt(int nIndex) {
	int nPanelIndex = 0;
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn)
		return vSinglePane.getTitleAt(nIndex);

	    nPanelIndex += numColumn;
	    nIndex -= numColumn;
	}
	
	return null;
    }

    final int rotatePanel(int nFrom) {
	return getActiveSinglePane().rotatePanel(nFrom);
    }

    final void showPanel(V2CPanel vPanel) {
	getActiveSinglePane().showPanel(vPanel);
    }

    /**
     * Total over all columns; the global indices used here run from 0 to one less than this.
     */
    public final int getPanelCount() {
	int nPanelCount = 0;
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    nPanelCount += jlTabbedPane[i].getPanelCount();
	}

	return nPanelCount;
    }

    /**
     * Returns -1 when no column holds the panel.
     */
    final int getColumnIndexOfPanel(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    if (jlTabbedPane[i].indexOfPanel(vPanel) >= 0)
		return i;
	}
	
	return -1;
    }

    /**
     * Global index of the active column's selection: the panel counts of earlier columns plus its
     * selected index, or -1 when that column has nothing selected.
     */
    public final int getSelectedIndex() {
	V2CSingleTabbedPane vActivePane = getActiveSinglePane();
	int nIndex = 0;
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vPane = jlTabbedPane[i];
	    
	    if (vPane == vActivePane) {
		int nSelectedIndex = vPane.getSelectedIndex();
		return (nSelectedIndex >= 0) ? (nIndex + nSelectedIndex) : -1;
	    }
	    nIndex += vPane.getPanelCount();
	}
	
	return -1;
    }

    final void selectInitialTab() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].selectInitialTab();
    }

    /**
     * Only indices 1 and up are applied; 0 or an index out of range leaves the active column as it
     * is.
     */
    void setInitialSelectedSinglePane(int nColumn) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	if (nColumn > 0 && nColumn < jlTabbedPane.length) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[nColumn];
	    refLastFocusedSinglePane = new WeakReference(vSinglePane);
	}
    }

    /**
     * Out-of-range columns are ignored; the index is handed to the column unchanged.
     */
    final void setInitialSelectedIndex(int nIndex, int nColumn) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	if (nColumn >= 0 && nColumn < jlTabbedPane.length) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[nColumn];
	    vSinglePane.setInitialSelectedIndex(nIndex);
	}
    }

    /**
     * Selects by global index without changing which column is active; an index past the end does
     * nothing.
     */
    final void setSelectedIndex(int nIndex) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndexInColumn = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn) {
		vSinglePane.setSelectedIndex(nIndex);
		return;
	    }

	    nIndexInColumn += numColumn;
	    nIndex -= numColumn;
	}
    }

    /**
     * Selects the panel in whichever column holds it; a panel in no column is ignored.
     */
    final void setSelectedPanel(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int nIndexInColumn = vSinglePane.indexOfPanel(vPanel);
	    if (nIndexInColumn >= 0) {
		vSinglePane.setSelectedIndex(nIndexInColumn);
		return;
	    }
	}
    }

    final void selectTab(boolean bForward, boolean bFocusPanel) {
	getActiveSinglePane().selectTab(bForward, bFocusPanel);
    }

    /**
     * Same index walk as getPanelAt; null past the end.
     */
    public final Icon getIconAt(int nIndex) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndexInColumn = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn)
		return vSinglePane.getIconAt(nIndex);

	    nIndexInColumn += numColumn;
	    nIndex -= numColumn;
	}
	
	return null;
    }

    final void setIconAt(int nIndex, Icon vIcon) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	int nIndexInColumn = 0;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    int numColumn = vSinglePane.getPanelCount();
	    if (nIndex < numColumn) {
		vSinglePane.setIconAt(nIndex, vIcon);
		return;
	    }

	    nIndexInColumn += numColumn;
	    nIndex -= numColumn;
	}
    }

    /**
     * Turns the panel into a global index first; a panel in no column is ignored.
     */
    final void setIcon(V2CPanel vPanel, Icon vIcon) {
	int nIndex = indexOfPanel(vPanel);
	if (nIndex >= 0)
	    setIconAt(nIndex, vIcon);
    }

    /**
     * Forwards to the first column holding the panel; updateTabColor, repaintTab, titleChanged and
     * setTabLock below work the same way.
     */
    final void iconUpdated(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane.indexOfPanel(vPanel) >= 0) {
		vSinglePane.iconUpdated(vPanel);
		return;
	    }
	}
    }

    final void updateTabColor(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane.indexOfPanel(vPanel) >= 0) {
		vSinglePane.updateTabColor(vPanel);
		return;
	    }
	}
    }

    final void updateAllTabColors() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].updateAllTabColors();
    }

    final void updateAllTabIcons() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].updateAllTabIcons();
    }

    final void repaintTab(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane.indexOfPanel(vPanel) >= 0) {
		vSinglePane.repaintTab(vPanel);
		return;
	    }
	}
    }

    public final void titleChanged(V2CPanel vPanel) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane.indexOfPanel(vPanel) >= 0) {
		vSinglePane.titleChanged(vPanel);
		return;
	    }
	}
    }

    /**
     * -1 when this pane has no restore key; otherwise the stored flag, with true when the key is
     * absent, converted by V2CMiscUtil.bool2Int.
     */
    int getRestoreOpenTabs() {
	String sKey = getRestoreOpenTabsKey();
	return (sKey == null) ? -1 :
	    V2CMiscUtil.bool2Int(V2CApp.getUserProperty().
				 getBoolean(sKey, true));
    }

    /**
     * Default of -1, the same value getRestoreOpenTabs gives when there is no setting.
     */
    int getUpdateSelectedTab() {
	return -1;
    }

    String getRestoreTabByWheelClickName() {
        return null;
    }

    void setScrollTabLayout(boolean bScrollTabLayout) {
    }

    void setTabLock(V2CPanel vPanel, boolean bLock) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++) {
	    V2CSingleTabbedPane vSinglePane = jlTabbedPane[i];
	    if (vSinglePane.indexOfPanel(vPanel) >= 0) {
		vSinglePane.setTabLock(vPanel, bLock);
		return;
	    }
	}
    }

    void lockAllTabs() {
        setAllTabLock(true);
    }

    void unlockAllTabs() {
        setAllTabLock(false);
    }

    /**
     * Hands the lock state to every column through its own setAllTabLock.
     */
    final void setAllTabLock(boolean bLock) {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].setAllTabLock(bLock);
    }

    void closeChildPopups() {
	V2CSingleTabbedPane[] jlTabbedPane = this.jlTabbedPane;
	for (int i = 0; i < jlTabbedPane.length; i++)
	    jlTabbedPane[i].closeChildPopups();
    }

    /**
     * Restoring is stored as the absence of the key, which getRestoreOpenTabs reads as true; only
     * false is written. With no key for this pane nothing is stored.
     */
    void setRestoreOpenTabs(boolean bRestore) {
	String sKey = getRestoreOpenTabsKey();
	if (sKey == null)
	    return;

	V2CProperty userProperty = V2CApp.getUserProperty();
	if (bRestore)
	    userProperty.remove(sKey);
	else
	    userProperty.putBoolean(sKey, false);
    }

    /**
     * Null here, which turns off both restore-open-tabs methods above unless an override supplies
     * a key.
     */
    String getRestoreOpenTabsKey() {
        return null;
    }

    /**
     * The same popup name for every panel in this pane.
     */
    String getPopupName(V2CPanel vPanel) {
	return "TabbedPane";
    }
}
