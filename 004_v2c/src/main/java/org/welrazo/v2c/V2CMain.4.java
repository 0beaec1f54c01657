package org.welrazo.v2c;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class V2CMain extends JFrame
    implements ClipboardOwner,
	       Runnable,
	       ComponentListener,
	       PropertyChangeListener
{
    static final String sBoundsKey = V2CApp.createPropertyKey("Main.Bounds");
    static V2CMain v2cMain = null;
    static final HashMap hmPopupMenus = new HashMap();
    static final HashMap hmDefaultPanes = new HashMap();
    static JMenu jmBoardTree;
    static V2CProperty v2cUserProperty;
    static V2CBoardTreePane vtpTreePane;
    static V2CThreadListPane vtpTablePane;
    static V2CThreadViewPane vtpDisplayPane;
    static boolean b2PaneMode = false;
    static boolean bTablePaneShown = false;
    static boolean bShowTreePane = true;
    static int nPopupTreePaneLWidth = 0;
    static int nPopupTreePaneRWidth = 0;
    static int nPopupTreePaneDelay;
    static boolean bTablePaneHSpan = false;
    static boolean bTreePaneRight = false;
    static boolean bTablePaneBottom = false;
    static boolean bAutoTablePane = false;
    static boolean bRightVerticalSplit;
    static V2CSplitPane vspMain;
    static V2CSplitPane vspRight;
    static int nMainDividerLocation;
    static int nRightDividerLocation;
    static int nRightHorizontalDividerLocation;
    volatile V2CStartupPanel vStartupPanel;
    static boolean bUseJapaneseMenuLabel = false;
    static boolean bUseJDialogForPopup = false;
    static boolean bUseSystemTray;
    static HidableMenuBar jMenuBar;

    /**
     * Returns the current time so consecutive calls can measure successive intervals.
     */
    private static long printTime(final long lofTime, String sofMessage) {
	long lofCurrentTime = System.currentTimeMillis();
	System.out.println(sofMessage+ ": "+ (lofCurrentTime - lofTime));
	return lofCurrentTime;
    }

    /**
     * The bar is never removed from the frame. Hiding only reports a height of 0, so the layout
     * must be revalidated to take effect.
     */
    private class HidableMenuBar extends JMenuBar {

	boolean bHidden = false;

	void setShowMenuBar(boolean bofShow) {
	    bHidden = !bofShow;
	}

	void toggleHidden() {
	    bHidden = !bHidden;
	}

	public Dimension getPreferredSize() {
	    final Dimension dmSuperPreferredSize = super.getPreferredSize();
	    if (bHidden) dmSuperPreferredSize.height = 0;
	    return dmSuperPreferredSize;
	}

	public Dimension getMinimumSize() {
	    final Dimension dmSuperMinimumSize = super.getMinimumSize();
	    if (bHidden) dmSuperMinimumSize.height = 0;
	    return dmSuperMinimumSize;
	}
    }

    void createWindow() {
	System.currentTimeMillis();

	setTextFieldInsets();

	final V2CProperty v2cUserProperty = V2CApp.getUserProperty();
	V2CMain.v2cUserProperty = v2cUserProperty;

	// UIManager entries are set before any component is built, because Swing components read these
	// defaults when they are created.
	if (V2CApp.isMacintosh()) {
	    if (!V2CApp.isDefaultLAFDefined()) {
		V2CMacQuaquaSupport.tryQuaquaLookAndFeel();
	    }

	    if (V2CApp.isMacintosh(5)) {
		Border v2cCTB =
		    UIManager.getBorder("TitledBorder.aquaVariant");
		if (v2cCTB != null)
		    UIManager.put("TitledBorder.border", v2cCTB);
		UIManager.put("SplitPane.dividerSize", new Integer(6));
	    }
	}

	bUseSystemTray =
	    v2cUserProperty.getBoolean("Main.UseSystemTray");

	final String sfPaneStartMode =
	    v2cUserProperty.get("Main.AutoPane");
	// Auto table pane is on only when Main.AutoPane contains 'd'.
	bAutoTablePane =
	    (sfPaneStartMode != null &&
	     sfPaneStartMode.indexOf('d') >= 0);
	V2CProxySetting.createSettings();

	final V2CPackedPropValue vfPanePopupConf =
	    v2cUserProperty.getPackedValue("Main.PanePopupConf");
	// Each width is set only when its flag letter is present, and stays 0 otherwise. Values above
	// 20 become 20, and 0 or less become 10 (L) or 4 (R). For example, L=35 gives 20.
	if (vfPanePopupConf != null) {
	    if (vfPanePopupConf.getBoolean('L')) {
		int l = vfPanePopupConf.getInt('L');
		if (l > 0) {
		    if (l > 20) l = 20;
		} else {
		    l = 10;
		}
		nPopupTreePaneLWidth = l;
	    }
	    if (vfPanePopupConf.getBoolean('R')) {
		int l = vfPanePopupConf.getInt('R');
		if (l > 0) {
		    if (l > 20) l = 20;
		} else {
		    l = 4;
		}
		nPopupTreePaneRWidth = l;
	    }
	    nPopupTreePaneDelay = vfPanePopupConf.getIntInRange('D', 300, 10, 10000);
	} else {
	    // 300 matches the default passed to getIntInRange when the packed value exists.
	    nPopupTreePaneDelay = 300;
	}

	// Actions must exist before key binds, gestures and menus, because createJMenuItem looks each
	// action up by name and drops items whose action is unknown.
	createFonts();
	showStartupPanel();
	setStartupStatus("checking default files ...");
	checkDefaultFiles();
	setStartupStatus("reading actions ...");
	V2CAction.createActions();
	setStartupStatus("creating key binds  ...");
	V2CInputMap.restoreInputMap();
	setStartupStatus("creating mouse gestures  ...");
	V2CGestureMap.restoreGestureMap();
	setStartupStatus("creating menus ...");
	createPanes();
	createMainMenu();
	setStartupStatus("reading thread styles ...");
	setStartupStatus("creating BBS classes ...");
	V2CBBS.restoreBBS();
	V2CTwitterBBS.createTwitterBoard();
	setStartupStatus("creating RSS panel ...");
	V2CRSSPanel.createRSSPanel();
	setStartupStatus("reading favorite ...");
	V2CFavoritePanel.restoreFavorites();
	setStartupStatus("creating toolbar buttons ...");
	V2CToolBarButtonPanel.restoreButtons();
	setStartupStatus("reading link cache ...");
	V2CLink.restoreLinks();
	setStartupStatus("creating toolbars ...");
	createToolBars();
	V2CThreadItem.getDefaultIcon(); //create system icons
	setStartupStatus("restoring frame geometry ...");
	setFrameGeometry();
	
	final boolean bofTableStartUp;
	final boolean bofDisplayStartUp;
	// Choices made on the startup panel take precedence over the saved RestoreOpenTabs properties,
	// which default to true.
	if (vStartupPanel != null) {
	    bofTableStartUp = vStartupPanel.getRestoreOpenTableTabs();
	    bofDisplayStartUp = vStartupPanel.getRestoreOpenDisplayTabs();
	} else {
	    bofTableStartUp =
		v2cUserProperty.getBoolean("TablePane.RestoreOpenTabs", true);
	    bofDisplayStartUp =
		v2cUserProperty.getBoolean("Main.RestoreOpenTabs", true);
	}

	if (bofTableStartUp || bofDisplayStartUp)
	    setStartupStatus("restore open tabs ...");
	if (bofDisplayStartUp) restoreOpenDisplayTabs();
	if (bofTableStartUp) restoreOpenTableTabs();
	V2CActionMap.putTLSortActions();
	updateNotificationMenu();

	if (V2CApp.isMacintosh()) {
	    bUseJDialogForPopup = v2cUserProperty.getBoolean("Main.UseJDialogForPopup");
	}
	// Lightweight tooltips are enabled only on the Mac.
	ToolTipManager.sharedInstance().setLightWeightPopupEnabled(V2CApp.isMacintosh());
	setStartupStatus("done.");
    }

    void createPanes() {
	V2CProperty v2cUserProperty = V2CApp.getUserProperty();

	// The sign of Main.PaneMode says whether the table pane is shown (0 counts as shown), and its
	// magnitude 2 selects two-pane mode. For example, -2 means table hidden in two-pane mode, and
	// 3 means table shown, not two-pane.
	int i = v2cUserProperty.getInt("Main.PaneMode");
	if (i >= 0) {
	    bTablePaneShown = true;
	} else {
	    i *= -1;
	}
	b2PaneMode = (i == 2);

	bShowTreePane = v2cUserProperty.getBoolean("Main.ShowTreePane", true);
	bRightVerticalSplit =
	    v2cUserProperty.getBoolean("Main.RightVerticalSplit", true);
	bTablePaneHSpan =
	    v2cUserProperty.getBoolean("Main.TablePaneHSpan");
	bTreePaneRight =
	    v2cUserProperty.getBoolean("Main.TreePaneRight");
	bTablePaneBottom =
	    v2cUserProperty.getBoolean("Main.TablePaneBottom");

	vtpTreePane = new V2CBoardTreePane("Tree");
	vtpTablePane = new V2CThreadListPane("Table");
	vtpDisplayPane = new V2CThreadViewPane("Display");

	hmDefaultPanes.put("Board", vtpTreePane);
	hmDefaultPanes.put("Favorite", vtpTreePane);
	hmDefaultPanes.put("ThreadList", vtpTablePane);
	hmDefaultPanes.put("ThreadView", vtpDisplayPane);

	vspRight = new V2CSplitPane();
	// A stored 0 means "take the size from the pane's own property". A negative result leaves the
	// divider field at its previous value.
	i  = v2cUserProperty.getInt("Main.TablePaneDividerLocation", 150);
	if (i == 0) i = vtpTablePane.getPaneHeightFromProperty();
	if (i > 0) nRightDividerLocation = i;

	i = v2cUserProperty.getInt("Main.TablePaneHorizontalDividerLocation", 200);
	if (i == 0) i = vtpTablePane.getPaneWidthFromProperty();
	if (i > 0) nRightHorizontalDividerLocation = i;

	vspMain = new V2CSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	i = v2cUserProperty.getInt("Main.TreePaneDividerLocation", 200);
	if (i == 0) i = vtpTreePane.getPaneWidthFromProperty();
	if (i > 0) {
	    nMainDividerLocation = i;
	}
    }

    void setFrameGeometry() {
	// Separate Main.x/y/width/height keys are folded into the single "x,y,width,height" bounds key
	// and then removed, so this runs at most once. If any of the four is missing or empty, all
	// four are dropped and no bounds are written.
	if (v2cUserProperty.containsKey("Main.x")) {
	    String x = v2cUserProperty.get("Main.x");
	    String y = v2cUserProperty.get("Main.y");
	    String width = v2cUserProperty.get("Main.width");
	    String height = v2cUserProperty.get("Main.height");
	    v2cUserProperty.remove("Main.x");
	    v2cUserProperty.remove("Main.y");
	    v2cUserProperty.remove("Main.width");
	    v2cUserProperty.remove("Main.height");
	    if (x != null && x.length() > 0 &&
		y != null && y.length() > 0 &&
		width != null && width.length() > 0 &&
		height != null && height.length() > 0) {
		v2cUserProperty.put(sBoundsKey,
				    x
				    + "," + y
				    + "," + width
				    + "," + height);
	    }
	}
		
	// With no usable bounds, the frame fills the screen capped at 1024x768, minus the insets. On
	// 1920x1080 with a 40px bottom inset this gives 1024x728 at (0,0), tree width 716, table
	// height 291 and display height 436.
	Rectangle r = v2cUserProperty.getBounds(sBoundsKey);
	if (r == null ||
	    r.width <= 0 || r.height <= 0) {
	    final Toolkit kit = Toolkit.getDefaultToolkit();
	    final GraphicsDevice gdGD =
		GraphicsEnvironment.
		getLocalGraphicsEnvironment().getDefaultScreenDevice();
	    final Dimension dmScreen = kit.getScreenSize();
	    final Insets isScreen = kit.getScreenInsets(gdGD.getDefaultConfiguration());
	    int realScreenWidth = (int)dmScreen.getWidth();
	    if (realScreenWidth > 1024) realScreenWidth = 1024;
	    int realScreenHeight = (int)dmScreen.getHeight();
	    if (realScreenHeight > 768) realScreenHeight = 768;
	    final int ofnFrameWidth = realScreenWidth
		- (isScreen.left + isScreen.right);
	    final int ofnFrameHeight = realScreenHeight
		- (isScreen.top + isScreen.bottom);
	    final int ofnFrameX = isScreen.left;
	    final int ofnFrameY = isScreen.top;
	    r = new Rectangle(ofnFrameX, ofnFrameY, ofnFrameWidth, ofnFrameHeight);
	    v2cUserProperty.putBounds(sBoundsKey, r);
	    v2cUserProperty.putInt("TreePane.width", (int)(ofnFrameWidth * 0.7));
	    v2cUserProperty.putInt("TreePane.height", ofnFrameHeight);
	    v2cUserProperty.putInt("TablePane.width", ofnFrameWidth);
	    v2cUserProperty.putInt("TablePane.height", (int)(ofnFrameHeight * 0.4));
	    v2cUserProperty.putInt("DisplayPane.width", ofnFrameWidth);
	    v2cUserProperty.putInt("DisplayPane.height", (int)(ofnFrameHeight * 0.6));
	}
	V2CSwingUtil.checkWindowPosition(r);
	setBounds(r);
    }

    void createFonts() {
	V2CBaseFont.restoreBaseFonts();
    }

    static void clearMenus() {
	for (PMHolder pmh: (Collection<PMHolder>)hmPopupMenus.values()) {
	    pmh.clear();
	}
    }

    /**
     * Each menu.txt line is dispatched on its first character. "Menu,"/"BoardTreeMenu," start a
     * menu-bar menu, and "SubMenu,"/"PopupMenu," start a holder. Starting one clears the other, so
     * following items go to whichever is current. Items before any header are dropped.
     */
    void createMainMenu() {
	if (!V2CApp.isMacintosh()) bUseJapaneseMenuLabel = true;
	final HidableMenuBar menubar = new HidableMenuBar();
	BufferedReader br = V2CLocalFileHandler.getConfigReader("menu.txt");
	// Without menu.txt the process exits with status 1.
	if (br == null) {
	    System.out.println("cannot read menu.txt !");
	    V2CApp.immediateExit(1);
	    return;
	}

	try {
	    JMenu menu = null;
	    PMHolder pmhMenu = null;
	    for (int i = 0; ; i++) {
		String s = br.readLine();
		if (s == null) break;
		if (s.length() == 0) continue;
		final char c = s.charAt(0);
		if (c == '#') continue;
		if (c == 'B') {
		    if (s.startsWith("BoardTreeMenu,")) {
			pmhMenu = null;
			menu = createBoardTreeMenu(V2CMiscUtil.split(s));
			if (menu != null) menubar.add(menu);
		    } else if (s.equals("BoardHistoryMenu")
			       && pmhMenu != null) {
			pmhMenu.add(s);
		    }
		} else if (c == 'M') {
		    if (s.startsWith("Menu,")) {
			pmhMenu = null;
			menu = createJMenu(V2CMiscUtil.split(s));
			if (menu != null) menubar.add(menu);
		    } else if (s.startsWith("MenuItem,")) {
			if (menu != null) {
			    JMenuItem mi = createJMenuItem(V2CMiscUtil.split(s));
			    if (mi != null) menu.add(mi);
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    }
		} else if (c == 'S') {
		    if (s.startsWith("SubMenu,")) {
			menu = null;
			pmhMenu = createPMHolder(s, false);
		    } else if (s.startsWith("SubMenuItem,")) {
			if (menu != null) {
			    // SubMenuItem takes its holder out of hmPopupMenus, so the matching SubMenu must
			    // appear earlier in the file and can be attached only once.
			    JMenu m
				= getSubMenuItem(V2CMiscUtil.split(s), true);
			    if (m != null) menu.add(m);
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    } else if (s.equals("SendToMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    } else if (s.equals("SearchHistory")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    } else if (s.equals("Separator")) {
			if (menu != null) {
			    menu.addSeparator();
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    }
		} else if (c == 'P') {
		    if (s.startsWith("PopupMenu,")) {
			menu = null;
			pmhMenu = createPMHolder(s, true);
		    }
		} else if (c == 'Q') {
                    if (s.startsWith("QuickImageSaveMenu")) {
                        if (pmhMenu != null) pmhMenu.add(s);
                    }
		} else if (c == 'R') {
		    if (s.equals("ResLabelMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
		} else if (c == 'T') {
		    if (s.equals("ThreadLabelMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
		} else if (c == 'E') {
		    if (s.startsWith("ExtCommand,")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
                } else if (c == 'W') {
                    if (s.equals("WebSearchMenu")) {
                        if (pmhMenu != null) pmhMenu.add(s);
                    }
		} else {
		    System.out.println("unknown element: " + s);
		}
	    }
	    br.close();
	} catch (java.io.IOException ioe) {
	    System.out.println(ioe.getMessage());
	    return;
	}

	if (V2CApp.isMacintosh()) {
	    // drop the last two items of the first menu when the last one is disabled
	    final JMenu socialMenu = menubar.getMenu(0);
	    final int iofItemCount = socialMenu.getItemCount();
	    if (iofItemCount > 2) {
		final JMenuItem ofQuit = socialMenu.getItem(iofItemCount - 1);
		final JMenuItem ofAbout = socialMenu.getItem(iofItemCount - 2);
		if (!ofQuit.isEnabled()) {
		    socialMenu.remove(iofItemCount - 1);
		    socialMenu.remove(iofItemCount - 2);
		}
	    }
	}

	// jMenuBar is set before setShowMenuBar so the static accessors see this bar.
	jMenuBar = menubar;
	setJMenuBar(menubar);
	if (!getShowMenuBar()) {
	    jMenuBar.setShowMenuBar(false);
	} else {
	    V2CAbstractAction action = V2CAction.getAction("ToggleMenuBar");
	    if (action != null)
		action.setSelected(true);
	}
	V2CExtCommand.createGlobalMenu(true);
	V2CInputMap.checkGlobal();
    }

    /**
     * The Mac always shows the menu bar. Elsewhere an 'h' in Main.MenuBarConf hides it.
     */
    static boolean getShowMenuBar() {
	if (V2CApp.isMacintosh()) return true;
	String sMenuBarConf = V2CApp.getUserProperty().get("Main.MenuBarConf");
	return (sMenuBarConf == null || sMenuBarConf.indexOf('h') < 0);
    }

    static void setShowMenuBar(boolean bofShow) {
	if (jMenuBar != null) jMenuBar.setShowMenuBar(bofShow);
	V2CAbstractAction action = V2CAction.getAction("ToggleMenuBar");
	if (action != null)
	    action.setSelected(bofShow);
    }

    static JMenu getCommandMenu() {
	// Index 8 is the ninth top-level menu, so this depends on the order of the Menu and
	// BoardTreeMenu lines in menu.txt.
	return jMenuBar.getMenu(8);
    }

    static void toggleMenuBar() {
	if (V2CApp.isMacintosh()) return;
	jMenuBar.toggleHidden();
	// Only the reported size changes, so the content pane has to be revalidated for the hidden bar
	// to collapse.
	JComponent jc = (JComponent)v2cMain.getContentPane();
	jc.revalidate();
    }

    static PMHolder createPMHolder(final String sofSource,
				   final boolean bofPopup) {
	final String[] sArray = V2CMiscUtil.split(sofSource);
	if (sArray.length < 2) return null;
	final PMHolder pmh = new PMHolder(sArray, bofPopup);
	// Holders are keyed by the second field, so a later holder with the same name replaces the
	// earlier one.
	hmPopupMenus.put(sArray[1], pmh);
	return pmh;
    }

    static JMenu createJMenu(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	if (iofArrayLength < 3) return null;
	// Field 1 is the Japanese label and field 2 the other one. Field 3 becomes a mnemonic only if
	// it is exactly one character.
	final String label = sArray[bUseJapaneseMenuLabel ? 1 : 2];
	final JMenu jm = new JMenu(label);
	if (!V2CApp.isMacintosh()
	    && iofArrayLength >= 4 && sArray[3].length() == 1) {
	    final char mne = sArray[3].charAt(0);

	    jm.setMnemonic(mne);
	    jm.setText(V2CSwingUtil.addMnemonic(label, mne));
	}
	V2CScrollablePopupMenu.addMWListener(jm);
	return jm;
    }

    static JMenu createBoardTreeMenu(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	// A board tree menu line must have exactly four fields. The menu is also kept in jmBoardTree.
	if (iofArrayLength != 4) return null;
	final String label = sArray[bUseJapaneseMenuLabel ? 1 : 2];
	final JMenu jm = new JMenu(label);
	jmBoardTree = jm;
	if (!V2CApp.isMacintosh() && sArray[3].length() == 1) {
	    final char mne = sArray[3].charAt(0);

	    jm.setMnemonic(mne);
	    jm.setText(V2CSwingUtil.addMnemonic(label, mne));
	}
	V2CScrollablePopupMenu.addMWListener(jm);
	return jm;
    }

    /**
     * Fields are: 1 action name, 2 mnemonic, 3 label, 4 action command. Action types 0, 2 and 3
     * give plain, check and radio items. Any other type yields null.
     */
    static JMenuItem createJMenuItem(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	if (iofArrayLength < 2) return null;
	final String sofActionName = sArray[1];
	final V2CAbstractAction action
	    = V2CAction.getAction(sofActionName);
	if (action == null) {
	    System.out.println("unknown action: " + sofActionName);
	    return null;
	} else {
	    JMenuItem mi = null;
	    switch (action.getType()) {
	    case 0:
		mi = new JMenuItem(action);
		break;
	    case 2:
		{
		    final JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(action);
		    cbmi.setSelected(action.isSelected());
		    mi = cbmi;
		}
		break;
	    case 3:
		{
		    final JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(action);
		    final ButtonGroup bg = action.getButtonGroup();
		    if (bg != null) {
			bg.add(rbmi);
			// The first radio item added to a group starts selected.
			if (bg.getButtonCount() == 1) rbmi.setSelected(true);
		    }
		    mi = rbmi;
		}
		break;
	    default:
		break;
	    }
	    if (mi == null) return null;
	    action.add(mi);
	    if (!V2CLocalFileHandler.iconDirExists()) {
		mi.setIcon(action.getIcon());
		mi.setDisabledIcon(action.getDisabledIcon());
	    }
	    String sLabel = (iofArrayLength < 4)? action.getMenuLabel(): sArray[3];
	    if (sLabel == null) {
		System.out.println(sArray[1]);
		sLabel = "unknown action";
	    }
	    // An empty label field falls back to the action's own menu label.
	    if (sLabel.length() == 0) sLabel = action.getMenuLabel();

	    if (iofArrayLength >= 3 && !V2CApp.isMacintosh()
		&& sArray[2].length() == 1) {
		final char mne = sArray[2].charAt(0);
		mi.setMnemonic(mne);
		// The mnemonic is appended only if the label lacks it in both cases. mne-'A'+'a' turns an
		// upper-case letter into its lower-case form.
		if (sLabel.indexOf(mne) < 0
		    && sLabel.indexOf(mne-'A'+'a') < 0)
		    sLabel = V2CSwingUtil.addMnemonic(sLabel, mne);
	    }
	    mi.setText(sLabel);
	    if (iofArrayLength >= 5)
		mi.setActionCommand(sArray[4]);
	    return mi;
	}
    }

    /**
     * Off the Mac, Restart goes two items from the end. Inserting the separator at the same index
     * pushes the item down, so with 10 items the separator lands at 8 and Restart at 9.
     */
    static void addRestartV2C() {
	V2CAbstractAction action = V2CAction.getAction("Restart");
	if (action != null) {
	    JMenu socialMenu = jMenuBar.getMenu(0);
	    if (socialMenu != null) {
		boolean bofMac = V2CApp.isMacintosh();
		int iofItemCount = socialMenu.getItemCount();
		JMenuItem jmi = new JMenuItem(action);
		action.add(jmi);
		if (bofMac) {
		    jmi.setText("再起動");
		} else {
		    iofItemCount -= 2;
		    jmi.setMnemonic('R');
		    jmi.setText("再起動(R)");
		}
		socialMenu.insert(jmi, iofItemCount);
		socialMenu.insertSeparator(iofItemCount);
	    }
	}
    }

    static JMenu getSubMenuItem(final String[] sArray, final boolean bofRemove) {
	if (sArray.length < 2) return null;
	final String se = sArray[1];
	Object o = hmPopupMenus.get(se);
	if (bofRemove) {
	    if (o != null) hmPopupMenus.remove(se);
	}
	if (o instanceof PMHolder) {
	    return ((PMHolder)o).getSubMenu();
	}
	return null;
    }

}
