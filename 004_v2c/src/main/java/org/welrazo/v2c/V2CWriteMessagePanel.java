/*
 * Builds and runs the compose area of a write panel. It has an optional title field with a byte
 * counter for new threads, the message text area, and an optional file and delete-password row for
 * boards that accept uploads. The constructor lays these out in rows of a GridBagLayout and
 * registers this object as focus, title-document, action and input-method listener; the owning
 * V2CWritePanel receives the message document's change events. Editing commands read and rewrite
 * the message through getText/setText, which first end any unfinished input-method composition.
 * Memo items can swap another document into the text area, and the shared undo/redo actions follow
 * the undo manager of the focused field. Static helpers show board information dialogs that loop
 * while the user asks for a refetch.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.io.File;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class V2CWriteMessagePanel extends JPanel
	implements V2CPanel, V2CEditOperation, DocumentListener, InputMethodListener,
	ActionListener, FocusListener, V2CKeyPopupMenu {

    /**
     * Keys in the user property store for the selected memo index, the tab width and the
     * display-font flag.
     */
    private static final String sMemoIndexKey = "WritePanel.MemoIndex";
    private static final String sTabWidthKey = "WritePanel.TabWidth";
    private static final String sUseDisplayFontKey = "WritePanel.UseDisplayFont";

    /**
     * Shared by every instance; updateUndoRedoState sets their enabled state and label, so they
     * reflect whichever undo manager was pushed through it last.
     */
    private static V2CAbstractAction undoAction, redoAction;

    /**
     * Process-wide settings loaded once by the static initializer; nTabWidth drives tab expansion
     * in convertToNBSP and bUseDisplayFont drives getMessageFont.
     */
    static int nTabWidth;
    static boolean bUseDisplayFont;

    /**
     * Consulted by MessageMouseListener to decide whether a press or a release opens the message
     * popup.
     */
    static final V2CGestureMap vGestureMap = V2CGestureMap.getGestureMap("Write");

    static {
	// Defaults apply when a property is absent: the display font is on and the tab width is 4, the
	// same 4 that setTabWidth removes from the store.
	V2CProperty vProp = V2CApp.getUserProperty();
	bUseDisplayFont = vProp.getBoolean(sUseDisplayFontKey, true);
	nTabWidth = vProp.getInt(sTabWidthKey, 4);
	undoAction = V2CAction.getAction("UndoWriteMessage");
	redoAction = V2CAction.getAction("RedoWriteMessage");
    }

    static void setUseDisplayFont(boolean bUseDF) {
	// The field is updated and thread panels notified only when setBooleanUserProperty, given the
	// old value, the new value and true, reports true.
	if(V2CApp.setBooleanUserProperty(sUseDisplayFontKey, bUseDisplayFont, bUseDF, true)) {
	    bUseDisplayFont = bUseDF;
	    V2CThreadPanel.notifyUseDefaultFontChanged();
	}
    }

    V2CWritePanel vwpWritePanel;
    String sName;
    /**
     * True when the thread item is a V2CNewThreadItem; only then do jtfTitle, umTitle,
     * vTitlePopupListener and vTitleLimit exist, and only replies keep memo state.
     */
    boolean bNewThread;
    JTextField jtfTitle;
    TitlePopupListener vTitlePopupListener;
    V2CNumLimitTextField vTitleLimit;
    JTextArea jtaMessage;
    /**
     * The text area's own document, kept so memoSelectionChanged can reinstall it after a memo and
     * getOriginalText can read it while a memo is shown.
     */
    Document vOriginalDocument;
    V2CMemoItem vMemoItem;
    /**
     * Title text as recomputed by titleChanged, not the raw field contents; "" until the first
     * title edit.
     */
    String sTitleString = "";
    UndoManager umTitle, umMessage;
    boolean bUploadFile;
    /**
     * The upload row controls, created only when bUploadFile is true.
     */
    JTextField jtfImageFile;
    JButton jbBrowse, jbClear;
    String[] slInputBuffer;
    int iSelectedIndex;
    boolean bDelPass;
    JPasswordField jpfDelPass;
    /**
     * Values from the last input method event: the committed characters versus all characters in
     * the event text; a difference means text is still being composed.
     */
    int nCommittedCharacterCount, nCombinedCharacterCount;
    /**
     * Set only when the constructor copied a previous thread's title.
     */
    boolean bContentSet;

    public V2CWriteMessagePanel(V2CWritePanel vwp, String sS)
    {
	// Rows are added top to bottom, with vGBC.gridy incremented after each: the title row for new
	// threads, the message scroll pane (the only row with vertical weight, so it takes spare
	// height), then the upload row.
	super(new GridBagLayout());

	vwpWritePanel = vwp;
	sName = sS;

	V2CThreadItem vti = vwp.getThreadItem();
	bNewThread = (vti instanceof V2CNewThreadItem);
	V2CBoardItem boi = vti.getBoardItem();

	V2CImageBBSProps ibp = boi.getImageBBSProps();
	// bDelPass is only evaluated when uploads are allowed, so it stays false otherwise;
	// postMessage relies on both flags before it reads jpfDelPass.
	if((bUploadFile = ibp.canUploadFile(bNewThread)))
	    bDelPass = ibp.canSetDelPass();

	GridBagConstraints vGBC = new GridBagConstraints();
	Insets vInsets = vGBC.insets;
	vGBC.gridx = vGBC.gridy = 0;

	// A null font leaves components with their look-and-feel font, which is why every setFont
	// below is guarded.
	Font vFont = getMessageFont(false);

	if(bNewThread) {
	    GridBagConstraints vSubGBC = new GridBagConstraints();
	    vSubGBC.gridx = vSubGBC.gridy = 0;
	    JPanel jp = new JPanel(new GridBagLayout());

	    V2CNewThreadItem vnti = (V2CNewThreadItem)vti;

	    jp.add(new JLabel("タイトル： "), vSubGBC);
	    ++vSubGBC.gridx;

	    // The title gets its own undo manager, separate from the message one, so undo in one field
	    // never reverts the other.
	    umTitle = new UndoManager();
	    jtfTitle = V2CSwingUtil.createTextField();
	    jtfTitle.setDragEnabled(true);
	    if(V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak())
		V2CMacQuaquaSupport.resetVisualMargin(jtfTitle);
	    if(vFont != null)
		jtfTitle.setFont(vFont);
	    jtfTitle.addFocusListener(this);
	    Document vDoc = jtfTitle.getDocument();
	    // This panel listens to the title document, so every title edit recomputes the byte
	    // counter in titleChanged.
	    vDoc.addDocumentListener(this);
	    vDoc.addUndoableEditListener(new MyUndoableEditListener());
	    vTitlePopupListener = new TitlePopupListener("NewThreadTitle", this);
	    jtfTitle.addMouseListener(vTitlePopupListener);
	    vSubGBC.weightx = 1.;
	    vSubGBC.fill = GridBagConstraints.HORIZONTAL;
	    jp.add(jtfTitle, vSubGBC);
	    vSubGBC.weightx = 0.;
	    vSubGBC.fill = GridBagConstraints.NONE;

	    ++vSubGBC.gridx;
	    jp.add(new JLabel(" 文字:"), vSubGBC);
	    ++vSubGBC.gridx;
	    int subjectCount = boi.getSettingProperty().getInt("BBS_SUBJECT_COUNT");

	    // The first argument is 3 for limits of 100 or more and 2 otherwise; the second is 90
	    // percent of the limit, truncated, e.g. 48 gives 43 (43.2) and 120 gives 108.
	    vTitleLimit = new V2CNumLimitTextField((subjectCount >= 100)? 3: 2,
						   (int)(subjectCount * 0.9d),
						   subjectCount);
	    vSubGBC.insets = new Insets(2, 2, 2, 2);
	    jp.add(vTitleLimit, vSubGBC);

	    vGBC.fill = GridBagConstraints.HORIZONTAL;
	    add(jp, vGBC);
	    vGBC.fill = GridBagConstraints.NONE;
	    ++vGBC.gridy;
	}

	umMessage = new UndoManager();

	V2CTextArea vTextArea = new V2CTextArea(false);
	// Twitter boards wrap long lines and watch for a typed '@' to offer user names.
	if(boi.isTwitter()) {
	    vTextArea.setLineWrap(true);
	    vTextArea.addKeyListener(new TwitterKeyListener());
	}
	vTextArea.enableTabFocusTraversal();
	// Captured before any memo swap, so this is always the panel's own document.
	vOriginalDocument = vTextArea.getDocument();
	jtaMessage = vTextArea;

	Insets vTAI = vTextArea.getInsets();
	// If any inset is 4 pixels or less, a 2-pixel margin is set on all four sides.
	if(vTAI.top <= 4 || vTAI.left <= 4 ||
	   vTAI.bottom <= 4 || vTAI.right <= 4)
	    vTextArea.setMargin(new Insets(2, 2, 2, 2));

	vTextArea.setDragEnabled(true);
	if(V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak())
	    V2CMacQuaquaSupport.resetVisualMargin(vTextArea);
	if(vFont != null)
	    vTextArea.setFont(vFont);
	// disable Shift+BackSpace in the message area
	vTextArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_DOWN_MASK), "none");
	// Focus on the message area refreshes the shared undo/redo actions for it.
	vTextArea.addFocusListener(this);
	setColors();

	Document vDoc = vTextArea.getDocument();
	// Message edits are reported to the write panel rather than to this object;
	// memoSelectionChanged moves this listener along with the displayed document.
	vDoc.addDocumentListener(vwp);
	vDoc.addUndoableEditListener(new MyUndoableEditListener());

	MessageMouseListener mml = new MessageMouseListener();
	vTextArea.addMouseListener(mml);
	vTextArea.addMouseMotionListener(mml);

	// Lets inputMethodTextChanged track whether a composition is in progress.
	vTextArea.addInputMethodListener(this);

	vGBC.weightx = 1.;
	vGBC.weighty = 1.;
	vGBC.fill = GridBagConstraints.BOTH;
	add(new JScrollPane(vTextArea), vGBC);
	++vGBC.gridy;
	vGBC.weightx = 0.;
	vGBC.weighty = 0.;
	vGBC.fill = GridBagConstraints.NONE;

	// A new thread started from a previous one copies its title; if a template res item has a
	// non-empty message, that message is also put in the area.
	if(bNewThread) {
	    V2CNewThreadItem vnti = (V2CNewThreadItem)vti;
	    V2CThreadItem vPreviousThread = vnti.getPreviousThread();
	    if(vPreviousThread != null) {
		bContentSet = true;
		// This setText fires the title document listener, so titleChanged runs here; vTitleLimit
		// must already exist, and it does, having been created above.
		jtfTitle.setText(vPreviousThread.getTitle());

		V2CResItem vri = vnti.getTemplateResItem();
		if(vri != null) {
		    CharSequence message = vri.getMessage();
		    // The template's whole message is taken; an empty one leaves the area empty.
		    CharSequence tmplt = null;
		    if(message != null && message.length() > 0)
			vTextArea.setText((tmplt = message).toString());

		}
	    }
	}

	// The upload row holds the file path, the browse and clear buttons and, when allowed, a
	// delete-password field.
	if(bUploadFile) {
	    GridBagConstraints vSubGBC = new GridBagConstraints();
	    vSubGBC.gridx = vSubGBC.gridy = 0;
	    JPanel jp = new JPanel(new GridBagLayout());

	    jp.add(new JLabel("ファイル："), vSubGBC);
	    ++vSubGBC.gridx;
	    JTextField tf = V2CSwingUtil.createTextField();
	    jtfImageFile = tf;
	    if(vFont != null)
		jtfImageFile.setFont(vFont);
	    // The path field cannot be focused or typed into; only the browse dialog and the clear
	    // button change it.
	    tf.setFocusable(false);
	    tf.setEditable(false);
	    tf.addMouseListener(new IFPopupListener());
	    vSubGBC.weightx = 1.;
	    vSubGBC.fill = GridBagConstraints.HORIZONTAL;
	    jp.add(tf, vSubGBC);
	    vSubGBC.weightx = 0.;

	    ++vSubGBC.gridx;
	    jbBrowse = new JButton("参照…");
	    jbBrowse.setFocusable(false);
	    jbBrowse.addActionListener(this);
	    jp.add(jbBrowse, vSubGBC);
	    ++vSubGBC.gridx;
	    jbClear = new JButton("クリア");
	    jbClear.setFocusable(false);
	    jbClear.addActionListener(this);
	    jp.add(jbClear, vSubGBC);

	    if(bDelPass) {
		++vSubGBC.gridx;
		jp.add(new JLabel("  削除パス："), vSubGBC);
		++vSubGBC.gridx;
		jpfDelPass = new JPasswordField(6);
		jp.add(jpfDelPass, vSubGBC);
	    }

	    vGBC.fill = GridBagConstraints.HORIZONTAL;
	    add(jp, vGBC);
	    vGBC.fill = GridBagConstraints.NONE;
	    ++vGBC.gridy;
	}

	// Binds the "Write" key map for the time any component inside this panel has focus.
	V2CInputMap.setKeyBind(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "Write");
    }

    void showUserNameInputAssist(boolean bInsertMark) {
	// Only on Twitter thread panels: collects user names from the thread res and shows an assist
	// list at the caret. When there are no names it returns before inserting '@'.
	if(!(vwpWritePanel.getThreadPanel().isTwitter()))
	    return;

	HashSet hs = new HashSet();
	((V2CTwitterThreadRes)(vwpWritePanel.getThreadPanel().getThreadRes())).getUserNames(hs);
	int size = hs.size();
	if(size == 0)
	    return;

	String[] slUserNames = (String[])hs.toArray(new String[size]);
	if(bInsertMark)
	    insertText("@");

	JTextArea ta = jtaMessage;
	Rectangle rc = null;
	try {
	    // modelToView can fail; the fallback anchors at the magic caret position, with the lower
	    // point 20 pixels under it.
	    rc = ta.modelToView(ta.getCaretPosition());
	}
	catch(Exception e) {}

	Point ptHere, ptBelow;
	// ptHere is the top of the caret's line and ptBelow its bottom, both converted to screen
	// coordinates for the list.
	if(rc != null) {
	    ptHere = new Point(rc.x, rc.y);
	    ptBelow = new Point(rc.x, rc.y + rc.height);
	    SwingUtilities.convertPointToScreen(ptHere, ta);
	    SwingUtilities.convertPointToScreen(ptBelow, ta);
	}
	else {
	    ptHere = getCaretPositionOnScreen();
	    ptBelow = new Point(ptHere.x, ptHere.y + 20);
	}

	V2CInputAssistList.showList(this, slUserNames, ptHere, ptBelow);
    }

    Font getMessageFont(boolean bForce) {
	// Returns null when write-panel fonts are ignored globally. Unless forced, with
	// bUseDisplayFont off it returns null on Macintosh and the default V2CSSFont otherwise. All
	// other cases use the thread panel's font.
	if(V2CWritePanel.bIgnoreWritePanelFont)
	    return null;
	if(!bForce && !bUseDisplayFont) {
	    if (V2CApp.isMacintosh())
		return null;

	    V2CSSFont ssfFont = V2CSSFont.getDefaultFont();
	    return ((ssfFont != null)? ssfFont.getAwtFont(): null);
	}

	return getMessageFont(vwpWritePanel.getThreadPanel(), bForce);
    }

    static Font getMessageFont(V2CAbstractThreadPanel vatp, boolean bForce) {
	// Takes the first message font of the thread panel's default res style.
	return vatp.getDefaultResStyle(false).getMessageFont()[0].getAwtFont();
    }

    void updateFont() {
	// Unlike the constructor, this passes a null font through, so a component then takes its font
	// from its parent.
	Font vFont = getMessageFont(false);
	if(jtfTitle != null)
	    jtfTitle.setFont(vFont);
	jtaMessage.setFont(vFont);
	if(jtfImageFile != null)
	    jtfImageFile.setFont(vFont);
    }

  /* V2CPanel */

    public String getTitleString() {
	// The tab title is the name passed to the constructor; the other V2CPanel members below return
	// fixed answers or do nothing.
	return sName;
    }

    public Icon getIcon() {
	return null;
    }

    public void saveState() {}

    public String getSaveTabString() {
	return null;
    }

    public boolean needsScrollPane() {
	return false;
    }

    public Point getViewPosition() {
	return null;
    }

    public void detouch() {}

    public boolean close() {
	// Closing always succeeds and saves nothing.
	return true;
    }

    public V2CProgressState getProgressState() {
	return null;
    }

    public Icon getDefaultIcon() {
	return vwpWritePanel.getDefaultIcon();
    }

    public boolean canLock() {
	return false;
    }

    public boolean isLocked() {
	return false;
    }

    public void setLocked(boolean bLock) {}

    public void closeChildPopups() {}

  /* end */

    void restoreMemoState(V2CProperty vProperty,
			  V2CMemoSelector vMemoSelector) {
	// New-thread panels keep no memo state. A stored index above 0 is selected through the memo
	// selector when one exists, so its control follows; otherwise the memo is looked up and shown
	// directly.
	if(bNewThread)
	    return;

	int index = vProperty.getInt(sMemoIndexKey);
	if(index > 0) {
	    if(vMemoSelector != null)
		vMemoSelector.selectMemo(index);
	    else {
		V2CMemoItem vmi = V2CMemoSelector.getMemo(index);
		if(vmi != null)
		    memoSelectionChanged(vmi);
	    }
	}
    }

    void saveMemoState(V2CProperty vProperty) {
	if(bNewThread)
	    return;

	// Stores the shown memo's index, or removes the key when none is shown, then saves the memo
	// items.
	V2CMemoItem vmi = vMemoItem;
	if(vmi != null)
	    vProperty.putInt(sMemoIndexKey, vmi.getIndex());
	else
	    vProperty.remove(sMemoIndexKey);
	V2CMemoItem.save();
    }

    void setSamba24Time() {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	V2CBoardItem boi = vti.getBoardItem();
	boi.setSamba24Time();
    }

    void setColors() {
	jtaMessage.setForeground(V2CThreadStyle.getDefaultForeground());
	jtaMessage.setBackground(vwpWritePanel.getMessageBG());
	jtaMessage.setCaretColor(V2CThreadStyle.getDefaultForeground());
    }

    V2CWritePanel getWritePanel() {
	return vwpWritePanel;
    }

    void setDefaultWritePanelHeight() {
	vwpWritePanel.setDefaultHeight();
    }

    void setAutoPostLabel() {
	V2CAutoPostLabelSP.showPanel(vwpWritePanel.getThreadItem());
    }

    static void setTabWidth(int width) {
	// Only a changed width is written; width 4 removes the key so the static default applies
	// again.
	if(width != nTabWidth) {
	    nTabWidth = width;

	    V2CProperty vProp = V2CApp.getUserProperty();
	    if(width != 4) // 4: default value
		vProp.putInt(sTabWidthKey, width);
	    else
		vProp.remove(sTabWidthKey);
	}
    }

    void closeWritePanel() {
	vwpWritePanel.getThreadPanel().closeWritePanel(false);
    }

    void toggleWritePanel(boolean bFloat) {
	vwpWritePanel.getThreadPanel().toggleWritePanel(bFloat);
    }

    boolean isContentSet() {
	return bContentSet;
    }

    void endMessageComposition() {
	// Ends the composition only while uncommitted text remains, e.g. 3 committed of 5 characters.
	// Callers run this before reading or rewriting the message so that composed text is settled in
	// the document first.
	if(nCommittedCharacterCount != nCombinedCharacterCount) {
	    InputContext ic = jtaMessage.getInputContext();
	    if(ic != null)
		ic.endComposition();
	}
    }

    void setText(String sText) {
	endMessageComposition();
	jtaMessage.setText(sText);
    }

    void selectMessageAll() {
	// An empty message is not selected.
	if(jtaMessage.getText().length() > 0)
	    jtaMessage.selectAll();
    }

    String getText(boolean bEndMessageComposition) {
	if(bEndMessageComposition) {
	    endMessageComposition();
	}
	return jtaMessage.getText();
    }

    String getOriginalText() {
	endMessageComposition();
	String sRet = null;
	try {
	    // Reads the panel's own document, not the shown one, so this returns the message while a
	    // memo is displayed; on BadLocationException it falls back to the shown text.
	    sRet = vOriginalDocument.getText(0, vOriginalDocument.getLength());
	}
	catch(BadLocationException e) {
	    sRet = getText(false);
	}
	return sRet;
    }

    void setTitle(String sTitle) {
	if(jtfTitle != null)
	    jtfTitle.setText(sTitle);
    }

    String getTitle() {
	// Returns the form computed by titleChanged; getNewThreadTitle returns the raw field text
	// instead.
	return sTitleString;
    }

    void memoSelectionChanged(V2CMemoItem vmi) {
	// Nothing happens when no memo was shown and none is chosen. The write panel's listener is
	// removed from the current document and added to whichever document is installed afterwards;
	// the finally keeps it attached even if the swap throws.
	if(vmi != null || vMemoItem != null) {
	    endMessageComposition();
	    vMemoItem = vmi;

	    JTextArea ta = jtaMessage;
	    ta.getDocument().removeDocumentListener(vwpWritePanel);
	    try {
		if(vmi != null)
		    vmi.setDocument(ta);
		else
		    ta.setDocument(vOriginalDocument);
	    }
	    finally {
		ta.getDocument().addDocumentListener(vwpWritePanel);
	    }
	}
    }

    void selectNextMemo(boolean bForward) {
	// Goes through the selector when it exists so its display stays in step; otherwise the next
	// memo is looked up and shown directly.
	V2CMemoSelector vms = vwpWritePanel.getMemoSelector();
	if(vms != null)
	    vms.selectNext(bForward);
	else
	    memoSelectionChanged(V2CMemoItem.getNext(vMemoItem, bForward));
    }

    boolean writePanelHidden() {
	// True when no memo is shown; otherwise the memo's document stops notifying the write panel
	// and false is returned.
	V2CMemoItem vmi = vMemoItem;
	if(vmi == null)
	    return true;
	vmi.removeDocumentListener(vwpWritePanel);
	return false;
    }

    JTextComponent getTargetTextComponent(String sTarget) {
	JTextComponent jtc = null;
	// "T" gives the title field (null on reply panels) and "M" the message area; any other value,
	// or null, gives null.
	if(sTarget != null) {
	    if(sTarget.equals("T"))
		jtc = jtfTitle;
	    else if(sTarget.equals("M"))
		jtc = jtaMessage;
	}
	return jtc;
    }

    public void cut(String sTarget) {
	// This and the following clipboard commands do nothing for an unknown target or an absent
	// title field.
	JTextComponent jtc = getTargetTextComponent(sTarget);
	if(jtc != null)
	    jtc.cut();
    }

    public void copy(String sTarget) {
	JTextComponent jtc = getTargetTextComponent(sTarget);
	if(jtc != null)
	    jtc.copy();
    }

    public void paste(String sTarget) {
	JTextComponent jtc = getTargetTextComponent(sTarget);
	if(jtc != null)
	    jtc.paste();
    }

    public void selectAll(String sTarget) {
	JTextComponent jtc = getTargetTextComponent(sTarget);
	if(jtc != null) {
	    // Focus is requested first so the selection is visible in the target field.
	    jtc.requestFocusInWindow();
	    jtc.selectAll();
	}
    }

    void generateReferenceAndInsertText(String selText) {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	// Character references use the board charset; the third argument is true for boards other than
	// 2ch.
	insertText(V2CMiscUtil.generateReference(selText, vti.getBoardItem().getCharsetString(), !vti.is2ch(), true));
    }

    void appendText(String sText, boolean bInsertSpace) {
	// getText(true) ends the composition first. One space goes before sText only when the message
	// is non-empty and does not end in a space, e.g. "abc" plus "d" gives "abc d".
	String sMessage = getText(true);
	JTextArea jta = jtaMessage;
	if(bInsertSpace) {
	    int len = sMessage.length();
	    if(len > 0 && sMessage.charAt(len - 1) != ' ')
		jta.append(" ");
	}
	jta.append(sText);
    }

    void insertText(String sText) {insertText(sText, 0, 0);}

    void insertText(String sText, int begin, int end) {
	// Inserts at the caret. When begin < end, the range relative to the insert point is selected,
	// e.g. caret 10, begin 2, end 5 selects 12 to 15.
	endMessageComposition();
	JTextArea jta = jtaMessage;
	int pos = jta.getCaretPosition();
	jta.insert(sText, pos);
	if(begin < end)
	    jta.select(pos + begin, pos + end);
    }

    void removeAndInsertText(int beforeLen, String sText) {
	// Replaces the beforeLen characters just before the caret, e.g. caret 8 with beforeLen 3
	// replaces 5 to 8; beforeLen must not exceed the caret position.
	endMessageComposition();
	JTextArea ta = jtaMessage;
	int pos = ta.getCaretPosition();
	ta.replaceRange(sText, pos - beforeLen, pos);
    }

    void clearMessage() {
	// Also resets the document's "i18n" property to FALSE when it was TRUE.
	setText("");
	Document doc = jtaMessage.getDocument();
	if(Boolean.TRUE.equals(doc.getProperty("i18n")))
	    doc.putProperty("i18n", Boolean.FALSE);
    }

    void clear() {
	// The file path is cleared only when the upload row exists.
	clearMessage();
	if(jtfTitle != null)
	    jtfTitle.setText("");
	if(bUploadFile)
	    jtfImageFile.setText("");
    }

    void insertBugReportTemplate() {
	insertText(V2CMiscUtil2.createBugReportTemplate());
    }

    void insertFullWidthSpace() {
	// The permanent focus owner is used, so the target is still found while a popup holds
	// temporary focus. The title insertion goes through its document at the caret, and a
	// BadLocationException there is ignored.
	Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
	if(c == jtaMessage)
	    insertText("　");
	else if(jtfTitle != null && c == jtfTitle) {
	    int pos = jtfTitle.getCaretPosition();
	    Document doc = jtfTitle.getDocument();
	    try {
		doc.insertString(pos, "　", null);
	    }
	    catch(BadLocationException e) {}
	}
    }

    void moveCaretToEnd() {
	// Places the caret after the last character of the message, or at 0 when the text is null.
	int iPos = 0;
	String msg = jtaMessage.getText();
	if (msg != null) {
	    iPos = msg.length();
	}
	jtaMessage.setCaretPosition(iPos);
    }

    Point getCaretPositionOnScreen() {
	// The magic caret position is copied so that the screen conversion does not alter the caret's
	// own Point; without one, the text area's origin is used.
	Point pt = null;
	Caret cr = jtaMessage.getCaret();
	if(cr != null)
	    pt = cr.getMagicCaretPosition();
	if(pt != null)
	    pt = new Point(pt);
	else
	    pt = new Point();
	SwingUtilities.convertPointToScreen(pt, jtaMessage);
	return pt;
    }

    public boolean isFocusOwner() {
	return jtaMessage.isFocusOwner();
    }

    void armRequestFocus(boolean bR) {
	V2CSwingUtil.armRequestFocus(jtaMessage, bR);
    }

 /* implementation of ActionListener */
    public void actionPerformed(ActionEvent e) {
	// Browse with an empty path starts in the ImageSaveDir directory, or in getV2CDir when that is
	// unset or does not exist; with a path, that file is preselected. A chosen file is taken only
	// when the board's image properties find a MIME type for it.
	Object source = e.getSource();
	if(source == jbBrowse) {
	    File d = null;

	    String curf = jtfImageFile.getText();
	    if(curf == null || curf.length() == 0) {
		String sDir = V2CMain.getUserProperty().get("ImageSaveDir");

		if(sDir != null)
		    d = new File(sDir);
		if(d == null || !d.exists())
		    d = V2CLocalFileHandler.getV2CDir();
	    }

	    JFileChooser vchooser = V2CSwingUtil.createFileChooser(d);
	    if(curf != null && curf.length() > 0)
		vchooser.setSelectedFile(new File(curf));

	    V2CSwingUtil.ImageFilter vfilter = new V2CSwingUtil.ImageFilter();
	    vchooser.addChoosableFileFilter(vfilter);
	    vchooser.setFileFilter(vfilter);
	    if(vchooser.showOpenDialog(V2CMain.v2cMain) == JFileChooser.APPROVE_OPTION) {
		File vdir = vchooser.getSelectedFile();
		long filesize = vdir.length();
		V2CImageBBSProps ibp = vwpWritePanel.getThreadItem().getBoardItem().getImageBBSProps();
		if(ibp.guessMimeType(vdir) != null)
		    jtfImageFile.setText(vdir.getAbsolutePath());
	    }
	}
	else if(source == jbClear)
	    jtfImageFile.setText("");
    }

    void postMessage(char cNeedsTranscode,
		     char cNeedsCPConversion) {

	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	boolean isTwitter = vti.isTwitter();

	// cNeedsCPConversion equal to 'B' on Twitter or 'T' on a board stops posting with an error
	// message; any other value continues.
	if(cNeedsCPConversion == (isTwitter? 'B': 'T')) {
	    V2CMain.setErrorMessage((isTwitter? "Twitter": "掲示板") + "に投稿しようとしています。");
	    return;
	}

	V2CImageBBSProps ibp = vti.getBoardItem().getImageBBSProps();
	// Multipart boards get the file path and delete password, each null when that feature is off.
	// New threads go to the create methods; only replies pass cNeedsTranscode.
	if(ibp.postByMultiPart(bNewThread)) {
	    V2CFileUploadParameters vfup = new V2CFileUploadParameters();
	    vfup.sFileName = bUploadFile? jtfImageFile.getText(): null;
	    vfup.sDelPass = (bUploadFile && bDelPass)? new String(jpfDelPass.getPassword()): null;
	    if(bNewThread)
		vwpWritePanel.createThreadByMultiPart(vfup, this);
	    else
		vwpWritePanel.postMessageByMultiPart(vfup, this, cNeedsTranscode);
	}
	else {
	    if(bNewThread)
		vwpWritePanel.createThread(this);
	    else
		vwpWritePanel.postMessage(this, cNeedsTranscode);
	}
    }

    String getNewThreadTitle()
    {
	// Only valid on new-thread panels; jtfTitle is null otherwise.
	return jtfTitle.getText();
    }

    void trimTitle() {trimTextComponent("T");}
    void trimMessage() {trimTextComponent("M");}
    void trimTextComponent() {
	// Uses the current focus owner; with neither field focused, nothing is trimmed.
	KeyboardFocusManager vKFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	Component vcFocusOwner = vKFM.getFocusOwner();
	String sTarget;
	if(vcFocusOwner == jtfTitle)
	    sTarget = "T";
	else if(vcFocusOwner == jtaMessage)
	    sTarget = "M";
	else
	    return;
	trimTextComponent(sTarget);
    }

    void trimTextComponent(String sTarget) {
	// The title field also loses leading whitespace. The text is replaced only when trimming
	// shortened it, so an unchanged text makes no document edit or undo entry.
	JTextComponent vjtc = getTargetTextComponent(sTarget);
	if(vjtc == null)
	    return;

	String sIn = vjtc.getText();
	if(sIn == null || sIn.length() == 0)
	    return;

	String sOut = trimString(sIn, vjtc instanceof JTextField);
	if(sOut.length() < sIn.length())
	    vjtc.setText(sOut);
    }

    // Removes trailing whitespace of the text and of every line;
    // with bFirstLine, leading whitespace is removed as well.
    static String trimString(String sIn, boolean bFirstLine) {
	// zWR turns true at the first non-whitespace character from the end; zWSOnly is true from a
	// newline until a non-whitespace character on the line before it.
	boolean zWR = false, zWSOnly = false;
	StringBuffer sOut = new StringBuffer(sIn);

	// Scanning backward keeps indexes into sOut aligned with sIn, since every removal is at or
	// after the current index. Example: "a \nb\t\n\n" loses the last two newlines and the tab,
	// keeps 'b' and the newline, deletes the space before it, and becomes "a\nb".
	for(int vi = sIn.length() - 1; vi >= 0; --vi) {
	    char c = sIn.charAt(vi);
	    if(zWR) {
		if(c == '\n')
		    zWSOnly = true;
		else if(zWSOnly) {
		    if(c == ' ' || c == '　' || c == '\t')
			sOut.deleteCharAt(vi);
		    else
			zWSOnly = false;
		}
	    }
	    else {
		if(c == ' ' || c == '　' || c == '\t' || c == '\n')
		    sOut.setLength(vi);
		else
		    zWR = true;
	    }
	}

	// Cuts spaces, full-width spaces and tabs up to the first other character, e.g. "  x" becomes
	// "x"; a newline also ends the cut, since it is not in that set.
	if(bFirstLine) {
	    for(int vi = 0; vi < sOut.length(); ++vi) {
		char c = sOut.charAt(vi);
		if(c != ' ' && c != '　' && c != '\t') {
		    if(vi > 0)
			sOut.delete(0, vi);
		    break;
		}
	    }
	}

	return sOut.toString();
    }

    // Moves iBegin to the start of the next line when it lies inside a line.
    private int removeFirstPartialLine(String sText, int iBegin, int iEnd) {
	// vi < iBegin covers indexOf returning -1. Example: in "ab\ncd" with range 1 to 5, the
	// character before 1 is 'a' and the newline is at 2, so begin becomes 3; with range 1 to 2,
	// iEnd is returned and callers see an empty range.
	if(iBegin > 0 && sText.charAt(iBegin - 1) != '\n') {
	    int vi = sText.indexOf('\n', iBegin);
	    if(vi < iBegin || vi >= iEnd)
		return iEnd;
	    iBegin = vi + 1;
	}
	return iBegin;
    }

    void addCitationMark() {
	// Marks go only on whole lines of the selection; the text is replaced only when
	// addReferenceMark returned a longer string.
	JTextArea ta = jtaMessage;
	int begin = ta.getSelectionStart(), end = ta.getSelectionEnd();
	if(begin >= end)
	    return;
	String text = ta.getText();
	begin = removeFirstPartialLine(text, begin, end);
	if(begin >= end)
	    return;
	String s = text.substring(begin, end);
	String d = V2CAbstractThreadPanel.addReferenceMark(s);
	if(d != null && d.length() > s.length())
	    ta.replaceRange(d, begin, end);
    }

    void deleteCitationMark() {
	// Same line handling as addCitationMark; the text is replaced only when removeReferenceMark
	// returned a shorter string.
	JTextArea ta = jtaMessage;
	int iBegin = ta.getSelectionStart(), iEnd = ta.getSelectionEnd();
	if(iBegin >= iEnd)
	    return;
	String sIn = ta.getText();
	iBegin = removeFirstPartialLine(sIn, iBegin, iEnd);
	if(iBegin >= iEnd)
	    return;
	String sCenter = sIn.substring(iBegin, iEnd);
	String sCenterNew = V2CAbstractThreadPanel.removeReferenceMark(sCenter);
	if(sCenterNew != null && sCenterNew.length() < sCenter.length())
	    ta.replaceRange(sCenterNew, iBegin, iEnd);
    }

    void popupShortPhraseList(boolean bFromCB, int modifiers) {
	vwpWritePanel.popupShortPhraseList(bFromCB, modifiers);
    }

    void forceGenerateCharacterReference(String sTarget) {
	generateCharacterReference(sTarget, true);
    }

    void generateCharacterReference(String sTarget) {
	generateCharacterReference(sTarget, false);
    }

    private void generateCharacterReference(String sTarget, boolean bForce) {
	// Without bForce, the selection is used when it is non-empty and getSelectedText returns
	// exactly end - begin characters; otherwise the whole text is converted. Nothing changes when
	// generateReference returns null or the same string.
	JTextComponent jtc = getTargetTextComponent(sTarget);
	if(jtc == null)
	    return;

	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	String cs = vti.getBoardItem().getCharsetString();

	String selText = null;

	if(!bForce) {
	    int begin, end;
	    begin = jtc.getSelectionStart();
	    end = jtc.getSelectionEnd();
	    selText = jtc.getSelectedText();
	    bForce = (begin >= end || selText == null ||
		      selText.length() != end - begin);
	}

	String sEncoded;
	if(!bForce) { // 選択あり && テキスト取得
	    sEncoded = V2CMiscUtil.generateReference(selText, cs, !vti.is2ch(), true);
	    if(sEncoded == null || sEncoded.equals(selText))
		return;
	    jtc.replaceSelection(sEncoded);
	}
	else{
	    selText = jtc.getText();
	    if(selText == null)
		return;
	    sEncoded = V2CMiscUtil.generateReference(selText, cs, !vti.is2ch(), true);
	    if(sEncoded == null || sEncoded.equals(selText))
		return;
	    jtc.setText(sEncoded);
	}
    }

    void shortenURL() {
	// Works on the unshortened links of the write preview's res item; with several, the user picks
	// one, and a null choice stops here.
	V2CResItem ri = vwpWritePanel.getResItemForWritePreview();
	if(ri == null)
	    return;

	V2CLinkTextSegment[] lts_arr = ri.getUnshortenedLinkTextSegments();
	if(lts_arr == null) {
	    V2CMain.setMessage("短縮するURLがありません。");
	    return;
	}

	V2CLinkTextSegment lts;
	if(lts_arr.length > 1)
	    lts = (V2CLinkTextSegment)V2CSwingUtil.showComboBoxDialog(lts_arr, null,
								      "j.mp" + "で短縮するURLを選択してください。",
								      "短縮URL選択");
	else
	    lts = lts_arr[0];

	if(lts == null)
	    return;

	String s = V2CShortURLUtil.shorten(lts.getURLString());
	if(s == null)
	    return;

	// The segment offsets are applied to the current message text, so they have to match it as it
	// is when getText(true) returns.
	StringBuffer buf = new StringBuffer(getText(true));
	buf.replace(lts.getSegmentStartIndex(), lts.getSegmentEndIndex(), s);
	setText(buf.toString());
    }

    void convertToNBSP() {
	// First pass: only leading tabs are expanded, each into one space plus nTabWidth - 1 inserted
	// spaces, e.g. width 4 turns "\tx" into "    x"; vi skips the inserted spaces. With width 1 or
	// less a tab becomes a single space.
	String sTabBuffer = null;
	if(nTabWidth > 1) {
	    char[] ca = new char[nTabWidth - 1];
	    for(int vi = 0; vi < ca.length; ++vi)
		ca[vi] = ' ';
	    sTabBuffer = new String(ca);
	}

	StringBuffer buf = new StringBuffer(getText(true));
	boolean bMaybeIndent = true;
	int vi = 0;
	char c;
	for(; vi < buf.length(); ++vi) {
	    c = buf.charAt(vi);
	    if(c == '\n')
		bMaybeIndent = true;
	    else if(bMaybeIndent) {
		if(c == '\t') {
		    buf.setCharAt(vi, ' ');
		    if(sTabBuffer != null) {
			buf.insert(vi + 1, sTabBuffer);
			vi += nTabWidth - 1;
		    }
		}
		else
		    bMaybeIndent = false;
	    }
	}

	// The second pass turns every other leading space, starting with the first, into "&#160;", so
	// "    x" becomes "&#160; &#160; x". vi += 5 steps over "#160;", and bNext restarts on each
	// line.
	bMaybeIndent = true;
	boolean bNext = true;
	for(vi = 0; vi < buf.length(); ++vi) {
	    c = buf.charAt(vi);
	    if(c == '\n') {
		bMaybeIndent = true;
		bNext = true;
	    }
	    else {
		if(bMaybeIndent) {
		    if(c == ' ') {
			if(bNext) {
			    buf.setCharAt(vi, '&');
			    buf.insert(vi + 1, "#160;");
			    vi += 5;
			}
			bNext = !bNext;
		    }
		    else
			bMaybeIndent = false;
		}
	    }
	}

	setText(buf.toString());
    }

    void encodeSelText(String sCS) {
	// A selection containing characters sCS cannot encode is refused with a message and a beep.
	// Otherwise wave dashes are replaced, the text is URL-encoded in sCS, and the result replaces
	// the selection and stays selected.
	JTextArea ta = jtaMessage;
	int vb = ta.getSelectionStart(), ve = ta.getSelectionEnd();
	if(vb >= ve)
	    return;
	String s = getText(true).substring(vb, ve);

	if(!V2CJPConverter.checkCharsetConversion(s, sCS)) {
	    V2CMain.setMessage("変換できない文字が含まれています。");
	    Toolkit.getDefaultToolkit().beep();
	    return;
	}

	s = V2CJPConverter.replaceWaveDash(s, sCS);
	s = V2CJPConverter.urlEncode(s, sCS);
	if(s != null) {
	    ta.replaceRange(s, vb, ve);
	    ta.select(vb, vb + s.length());
	}
    }

    void addSelTextToShortPhrase() {
	// getSelectedText returns null for an empty or inconsistent selection.
	V2CSwingUtil.addToShortPhrase(getSelectedText());
    }

    void showTitlePicture() {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	showTitlePicture(vti.getBoardItem(),
			 vwpWritePanel.getThreadPanel());
    }

    static void showTitlePicture(V2CBoardItem vboi, V2CAbstractThreadPanel vatp) {
	// Shows the local picture, else the local script text, else a status message in a read-only
	// area. Choosing the second option (index 1) refetches with getTitlePictureBG(true, true) and,
	// when that reports success, reloads and shows the dialog again; any other choice, or a
	// refetch that fails, ends the loop. The finally always turns popup suppression back off.
	Image imgPicture = vboi.getLocalTitlePicture();
	String sScript = (imgPicture == null)? vboi.getLocalTitleScript(): null;

	V2CAbstractThreadPanel.suppressPopupWithoutFocus(true);
	try {
	    do {
		JComponent jcPanel = (imgPicture != null)? new JLabel(new ImageIcon(imgPicture)): new JTextArea((sScript != null)? sScript: (vboi.titlePictureExists()? "看板を表示することができません。": "まだ看板を取得していません。"));
		if(imgPicture == null) {
		    JTextArea ta = (JTextArea)jcPanel;
		    ta.setEditable(false);
		    ta.setFont(getMessageFont(vatp, true));
		    V2CThreadStyle.setFBColors(ta);
		    ta.setMargin(new Insets(5, 5, 5, 5));
		    jcPanel = V2CSwingUtil.createBoundedScrollPane(ta, 0.8, 0.8);
		}
		Object[] oaOptions = V2CSwingUtil.createJButtonForOptionPane(new String[] {"閉じる", "更新"});

		if(JOptionPane.showOptionDialog(V2CMain.v2cMain, jcPanel,
						"看板", JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE,
						null, oaOptions, oaOptions[0]) != 1 ||
		   !vboi.getTitlePictureBG(true, true))
		    break;

		imgPicture = vboi.getLocalTitlePicture();
		sScript = (imgPicture == null)? vboi.getLocalTitleScript(): null;
		// When neither picture nor script can be loaded after a refetch, an error is shown and the
		// loop shows the status text again.
		if(imgPicture == null && sScript == null)
		    V2CSwingUtil.showErrorMessage("看板を取得できませんでした。");
	    }
	    while(true);
	}
	finally {
	    V2CAbstractThreadPanel.suppressPopupWithoutFocus(false);
	}
    }

    void showLocalRule() {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	showLocalRule(vti.getBoardItem());
    }

    static void showLocalRule(V2CBoardItem vboi) {
	String s;
	Object[] oaOptions;

	// One listener serves every loop pass; activated links are opened with openUnknownLink.
	HyperlinkListener hl = new HyperlinkListener() {
		public void hyperlinkUpdate(HyperlinkEvent e) {
		    if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			URL url = e.getURL();
			if(url != null) {
			    String sURL = url.toString();
			    V2CMiscUtil.openUnknownLink(sURL, true, false, true);
			}
		    }
		}
	    };

	V2CAbstractThreadPanel.suppressPopupWithoutFocus(true);
	try {
	    do {
		// head.txt is wrapped in html and body tags, with a fixed text when nothing is stored
		// locally; the second option refetches it with getHeadTxtBG(true, true), as in
		// showTitlePicture.
		s = vboi.getLocalHeadTxt();
		s = (s != null)? new StringBuffer("<html><body>")
		    .append(s).append("</body></html>")
		    .toString(): "<html><body>head.txt 未取得</body></html>";

		JEditorPane jep = new JEditorPane("text/html", s);
		// The default display font is applied only on Java 5 or later.
		if(V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
		    jep.setFont(V2CSSFont.getDefaultFont().getAwtFont());
		    V2CJ2SE5Util.setHonorDisplayProperties(jep, true);
		}
		jep.setEditable(false);
		jep.setMargin(new Insets(5, 5, 5, 5));
		jep.addHyperlinkListener(hl);

		oaOptions = V2CSwingUtil.createJButtonForOptionPane(new String[] {"閉じる", "更新"});
		if(JOptionPane.showOptionDialog(V2CMain.v2cMain, V2CSwingUtil.createBoundedScrollPane(jep, 0.5, 0.7),
						"ローカルルール： " + vboi.getName(),
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE, null,
						oaOptions, oaOptions[0]) != 1 ||
		   !vboi.getHeadTxtBG(true, true))
		    break;
	    }
	    while(true);
	}
	finally {
	    V2CAbstractThreadPanel.suppressPopupWithoutFocus(false);
	}
    }

    void showSettingTxt() {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	showSettingTxt(vti.getBoardItem(),
		       vwpWritePanel.getThreadPanel());
    }

    static void showSettingTxt(V2CBoardItem vboi, V2CAbstractThreadPanel vatp) {
	String s;
	Object[] oaOptions;

	V2CAbstractThreadPanel.suppressPopupWithoutFocus(true);
	try {
	    do {
		s = vboi.getLocalSettingTxt();
		if(s == null || s.length() == 0)
		    s = "SETTING.TXT 未取得";
		else {
		    // One trailing newline is dropped, e.g. "A=1\n" shows as "A=1"; an empty or absent
		    // file shows a fixed text.
		    if(s.charAt(s.length() - 1) == '\n')
			s = s.substring(0, s.length() - 1);
		}

		JTextArea jta = new JTextArea(s);
		jta.setEditable(false);
		jta.setFont(getMessageFont(vatp, true));
		V2CThreadStyle.setFBColors(jta);
		jta.setMargin(new Insets(5, 5, 5, 5));

		oaOptions = V2CSwingUtil.createJButtonForOptionPane(new String[] {"閉じる", "更新"});
		if(JOptionPane.showOptionDialog(V2CMain.v2cMain, V2CSwingUtil.createBoundedScrollPane(jta, 0.5, 0.7),
						"SETTING.TXT",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.PLAIN_MESSAGE, null,
						oaOptions, oaOptions[0]) != 1 ||
		   !vboi.getSettingTxtBG(true, true))
		    break;
	    }
	    while(true);
	}
	finally {
	    V2CAbstractThreadPanel.suppressPopupWithoutFocus(false);
	}
    }

    void showPostProvisions() {
	V2CThreadItem vti = vwpWritePanel.getThreadItem();
	showPostProvisions(vti);
    }

    static void showPostProvisions(V2CThreadItem vti) {
	V2CPostProvision vpp = vti.getBBS().getPostProvision();
	// Warns and returns when no provisions are stored.
	String s = (vpp != null)? vpp.getProvisions(): null;
	if(s == null) {
	    V2CSwingUtil.showWarningMessage("投稿規約が保存されていません。");
	    return;
	}

	JPanel jp = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = gbc.gridy = 0;
	Insets insets = gbc.insets;
	gbc.insets = new Insets(5, 5, 5, 5);
	long lDate = vpp.getDate();
	// A positive date is formatted in the Japanese locale with the weekday; zero or below shows a
	// fixed text instead.
	jp.add(new JLabel("同意日時： " + ((lDate > 0)? (new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss", Locale.JAPANESE)).format(new Date(lDate)): "（不明）")), gbc);
	// Puts back the original insets, so only the date label has the 5-pixel padding.
	gbc.insets = insets;
	++gbc.gridy;

	V2CHTMLPane vhp = new V2CHTMLPane(s);
	vhp.setEditable(false);
	vhp.setMargin(new Insets(5, 5, 5, 5));
	jp.add(V2CSwingUtil.createBoundedScrollPane(vhp, 0.5, 0.7), gbc);
	JOptionPane.showMessageDialog(V2CMain.v2cMain, jp, "投稿規約", JOptionPane.PLAIN_MESSAGE);
    }

    String getSelectedText() {
	// Null for an empty selection or when the selected text length differs from the offsets.
	endMessageComposition();
	int begin, end;
	JTextArea ta = jtaMessage;
	begin = ta.getSelectionStart();
	end = ta.getSelectionEnd();
	if(begin == end)
	    return null;
	String s = ta.getSelectedText();
	return (s != null && s.length() == end - begin)? s: null;
    }

    void performAction(String sActionCommand) {
	if(sActionCommand == null)
	    return;

	// Handles only "DeleteT" and "DeleteM", whose last character names the target. The selection
	// is removed by rebuilding the text and calling setText, e.g. "hello world" with 5 to 11
	// selected becomes "hello". An empty text, an empty selection or any other command does
	// nothing.
	if(sActionCommand.startsWith("Delete") && sActionCommand.length() == 7) {
	    JTextComponent jtc = getTargetTextComponent(sActionCommand.substring(6));
	    if(jtc == null)
		return;

	    String sMessage = jtc.getText();
	    int len = sMessage.length();
	    if(len == 0)
		return;
	    int vb = jtc.getSelectionStart(), ve = jtc.getSelectionEnd();
	    if(vb < 0 || vb >= ve || ve > len)
		return;
	    String esc;
	    if(vb == 0) {
		if(ve < len)
		    esc = sMessage.substring(ve);
		else
		    esc = "";
	    }
	    else {
		if(ve < len)
		    esc = (new StringBuffer(sMessage.substring(0, vb)))
			.append(sMessage.substring(ve, len))
			.toString();
		else
		    esc = sMessage.substring(0, vb);
	    }
	    jtc.setText(esc);
	}
    }

    public void inputMethodTextChanged(InputMethodEvent e) {
	// Keeps both counts so endMessageComposition can tell whether uncommitted text remains; a null
	// text counts as 0.
	nCommittedCharacterCount = e.getCommittedCharacterCount();
	AttributedCharacterIterator aci = e.getText();
	if(aci != null)
	    nCombinedCharacterCount = aci.getEndIndex() - aci.getBeginIndex();
	else
	    nCombinedCharacterCount = 0;
    }

    public void caretPositionChanged(InputMethodEvent e) {}

 /* DocumentListener */
    public void insertUpdate(DocumentEvent e) {
	// Registered only on the title document, so every event here is a title edit.
	titleChanged();
    }

    public void removeUpdate(DocumentEvent e) {
	titleChanged();
    }

    public void changedUpdate(DocumentEvent e) {
	titleChanged();
    }

    void titleChanged() {
	// jtfTitle exists here, because this listener is only added on new-thread panels.
	String s = jtfTitle.getText();
	int nTStorage = 0;
	if(s != null && s.length() > 0) {
	    String sCS = vwpWritePanel.getThreadItem().getBoardItem().getCharsetString();
	    // The count is in bytes of the board charset after &, < and > are escaped, so "a<b" counts
	    // as the 6 bytes of "a&lt;b" in a single-byte charset. sTitleString holds the decoded form
	    // and is "" for an empty title.
	    byte[] ba = V2CJPConverter.getBytes(V2CMiscUtil.replaceAll(V2CMiscUtil.replaceAll(V2CMiscUtil.replaceAll(V2CJPConverter.replaceWaveDash(s, sCS), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), sCS);
	    nTStorage = ba.length;
	    sTitleString = V2CResItem.replaceEscapes(V2CJPConverter.createString(ba, sCS));
	}
	else
	    sTitleString = "";

	// The counter gets the byte count (0 for an empty title) before the write panel is told.
	vTitleLimit.setNumber(nTStorage);
	vwpWritePanel.titleChanged();
    }
 /* end */

    public void showPopupMenuByKB(ActionEvent e) {
	KeyboardFocusManager vKFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	// The permanent focus owner is used; the message menu opens at the caret since there is no
	// mouse event.
	Component vcFocusOwner = vKFM.getPermanentFocusOwner();
	if(vcFocusOwner == jtfTitle)
	    vTitlePopupListener.showPopup(jtfTitle);
	else if(vcFocusOwner == jtaMessage)
	    showPopup(null);
    }

    void showPopup(MouseEvent e) {
	V2CBBS bbs = vwpWritePanel.getThreadItem().getBBS();
	// Board-dependent actions are enabled and the message undo state refreshed before the menu is
	// chosen.
	boolean is2ch = (bbs == V2CBBS.get2chBBS()),
	    bCRSpace = V2CWritePanel.bCheckRedundantSpace;

	V2CAction.setEnabled("SetSamba24Time", bbs.isSambaSupported());
	V2CAction.setEnabled("ShowLocalRule", bbs.getHeadTxt());
	V2CAction.setEnabled("ShowSettingTxt", bbs.getSetting());
	V2CAction.setEnabled("ShowPostProvisions", is2ch);
	updateUndoRedoState(getMessageUndoManager());

	JTextArea ta = jtaMessage;
	int selStart = ta.getSelectionStart(), selEnd = ta.getSelectionEnd();
	String sMenuName = "WriteMessage";
	Point pt;

	// With a mouse event, the selected-text menu is chosen only when the click lies on the
	// selection. Offsets from start to end are mapped to rectangles, and the scan stops at a row
	// below the click. A hit needs the click's x to lie between the previous offset's x and the
	// current rectangle's right edge on the click's row.
	if(e != null) {
	    pt = e.getPoint();
	    boolean bSelText = false;
	    e.consume();
	    try {
		int lastX = -1;
		for(int vi = selStart; vi <= selEnd; ++vi) {
		    Rectangle rc = ta.modelToView(vi);
		    if(rc != null && pt.y < rc.y + rc.height) {
			if(pt.y < rc.y)
			    break;
			else if(lastX >= 0 && rc.x >= lastX &&
				pt.x >= lastX && pt.x < rc.x + rc.width) {
			    bSelText = true;
			    break;
			}
			lastX = rc.x;
		    }
		}
		if(bSelText)
		    sMenuName = "WPSelText";
	    }
	    catch(BadLocationException ex) {
		System.out.println(ex);
	    }
	}
	else {
	    // From the keyboard, the menu opens 14 pixels below the magic caret position, or at the
	    // origin, and the selected-text menu is used whenever the selection is non-empty.
	    pt = ta.getCaret().getMagicCaretPosition();
	    if(pt != null)
		pt.y += 14;
	    else
		pt = new Point();
	    boolean bSelText = selStart >= 0 && selEnd >= 0 &&
		selStart < selEnd;
	    if(bSelText)
		sMenuName = "WPSelText";
	}

	JPopupMenu jp = V2CMain.getPopupMenu(sMenuName);
	if(jp == null)
	    return;
	// The point is converted from the text area to this panel, which is the popup's invoker.
	Point conv = SwingUtilities.convertPoint(ta, pt, this);
	V2CPopupListener.showPopup(jp, e, this, conv.x, conv.y);
    }

/* for undo/redo */

    UndoManager getMessageUndoManager() {
	// While a memo is shown its own undo manager is used, so undo applies to the displayed memo
	// document.
	return (vMemoItem != null)? vMemoItem.getUndoManager(): umMessage;
    }

    UndoManager getTargetUndoManager() {return getTargetUndoManager(null);}

    UndoManager getTargetUndoManager(String sTarget) {
	// An explicit "T" or "M" is tried first; when that gives null, the permanently focused field
	// decides. Null is returned when neither field has focus.
	UndoManager um = null;
	if(sTarget != null) {
	    if(sTarget.equals("T"))
		um = umTitle;
	    else if(sTarget.equals("M"))
		um = getMessageUndoManager();
	}
	if(um == null) {
	    KeyboardFocusManager vKFM = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	    Component vcFocusOwner = vKFM.getPermanentFocusOwner();
	    if(jtfTitle != null && vcFocusOwner == jtfTitle)
		um = umTitle;
	    else if(vcFocusOwner == jtaMessage)
		um = getMessageUndoManager();
	}
	return um;
    }

    void doUndo(String sTarget) {
	// A failed undo is printed, and the shared actions are refreshed either way.
	UndoManager um = getTargetUndoManager(sTarget);
	if(um != null) {
	    try {
		um.undo();
	    }
	    catch(CannotUndoException e) {
		System.out.println("Unable to undo: " + e);
	    }
	    updateUndoRedoState(um);
	}
    }

    void doRedo(String sTarget) {
	// Same pattern as doUndo, for redo.
	UndoManager um = getTargetUndoManager(sTarget);
	if(um!= null) {
	    try {
		um.redo();
	    }
	    catch(CannotRedoException e) {
		System.out.println("Unable to redo: " + e);
	    }
	    updateUndoRedoState(um);
        }
    }

    static void updateUndoRedoState(UndoManager um) {
	// Null is not accepted; callers pass a manager they have found.
	updateRedoState(um);
	updateUndoState(um);
    }

    static void updateUndoState(UndoManager um) {
	// The label comes from the manager's presentation name, or falls back to "Undo" when nothing
	// can be undone.
	if(um.canUndo()) {
	    undoAction.setEnabled(true);
	    undoAction.putValue(Action.NAME, um.getUndoPresentationName());
	}
	else {
	    undoAction.setEnabled(false);
	    undoAction.putValue(Action.NAME, "Undo");
	}
    }

    static void updateRedoState(UndoManager um) {
	// The label comes from the manager's presentation name, or falls back to "Redo" when nothing
	// can be redone.
	if(um.canRedo()) {
	    redoAction.setEnabled(true);
	    redoAction.putValue(Action.NAME, um.getRedoPresentationName());
	}
	else {
	    redoAction.setEnabled(false);
	    redoAction.putValue(Action.NAME, "Redo");
	}
    }


 /* FocusListener */
    public void focusGained(FocusEvent e) {
	// Each field pushes its own undo manager to the shared actions on focus, and the write panel
	// is told either way.
	Component c = e.getComponent();
	if(jtfTitle != null && c == jtfTitle) {
	    updateUndoRedoState(umTitle);
	    vwpWritePanel.messagePanelFocusGained();
	}
	else if(c == jtaMessage) {
	    updateUndoRedoState(getMessageUndoManager());
	    vwpWritePanel.messagePanelFocusGained();
	}
    }

    public void focusLost(FocusEvent e) {}

 /* end */

 /* beginning of customized popup listener */
    private class TitlePopupListener extends V2CPopupListener
    {
	TitlePopupListener(String sMenus, Component vcIO) {
	    super(sMenus, vcIO);
	}

	/**
	 * Refreshes the shared undo/redo actions for the title before its menu is built.
	 */
	void setupAction(MouseEvent e) {
	    updateUndoRedoState(umTitle);
	}
    }

    private class IFPopupListener extends V2CPopupListener
    {
	IFPopupListener() {
	    super("TextComponent");
	    setRequestFocus(true);
	}

	/**
	 * The constructor makes the path field not editable, so no menu is shown while that holds.
	 */
	JPopupMenu getPopupMenu(MouseEvent e) {
	    return jtfImageFile.isEditable()? super.getPopupMenu(e): null;
	}
    }
 /* end */

 /* for undo/redo */
    private class MyUndoableEditListener implements UndoableEditListener {
	public void undoableEditHappened(UndoableEditEvent e) {
	    // Routes each edit by source: the title document to umTitle, and the document currently in
	    // the message area to umMessage; other sources are not recorded here.
	    Object source = e.getSource();
	    UndoManager um = null;
	    if(jtfTitle != null && source == jtfTitle.getDocument())
		um = umTitle;
	    else if(source == jtaMessage.getDocument())
		um = umMessage;

	    if (um != null) {
		um.addEdit (e.getEdit());
		updateUndoRedoState(um);
	    }
	}
    }

    private class MessageMouseListener extends MouseInputAdapter {

	public void mouseDragged(MouseEvent e) {
	    // Drags are passed to the gesture map.
	    if(vGestureMap.mouseDragged(e))
		return;
        }

	public void mousePressed(MouseEvent e) {
	    // Only events that V2CPopupListener accepts go on; the gesture map then decides whether
	    // this press or release opens the menu.
	    if(!V2CPopupListener.isDefined(e))
		return;
	    if(vGestureMap.mousePressed(e, true))
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
	    if(!V2CPopupListener.isDefined(e))
		return;
	    if(vGestureMap.mouseReleased(e))
		showPopup(e);
	}

	void showPopup(MouseEvent e) {
	    // Same menu choice as the outer showPopup for a mouse event, but the point is converted
	    // from the event's component.
	    e.consume();

	    V2CBBS vbbs = vwpWritePanel.getThreadItem().getBBS();
	    boolean is2ch = (vbbs == V2CBBS.get2chBBS()),
		bCRSpace = V2CWritePanel.bCheckRedundantSpace;
	    V2CAction.setEnabled("SetSamba24Time", vbbs.isSambaSupported());
	    V2CAction.setEnabled("ShowLocalRule", vbbs.getHeadTxt());
	    V2CAction.setEnabled("ShowSettingTxt", vbbs.getSetting());
	    V2CAction.setEnabled("ShowPostProvisions", is2ch);
	    updateUndoRedoState(getMessageUndoManager());

	    Point pt = e.getPoint();
	    int selEnd = jtaMessage.getSelectionEnd();
	    String sMenuName = "WriteMessage";
	    try {
		int lastX = -1;
		for(int vi = jtaMessage.getSelectionStart();
		    vi <= selEnd; ++vi) {
		    Rectangle rc = jtaMessage.modelToView(vi);
		    if(rc != null && pt.y < rc.y + rc.height) {
			if(pt.y < rc.y)
			    break;
			else if(lastX >= 0 && rc.x >= lastX &&
				pt.x >= lastX && pt.x < rc.x + rc.width) {
			    sMenuName = "WPSelText";
			    break;
			}
			lastX = rc.x;
		    }
		}
	    }
	    catch(BadLocationException ex) {
		System.out.println(ex);
	    }

	    JPopupMenu jp = V2CMain.getPopupMenu(sMenuName);
	    if(jp != null) {
		Point conv = SwingUtilities.convertPoint(e.getComponent(), pt,
							 V2CWriteMessagePanel.this);
		V2CPopupListener.showPopup(jp, e, V2CWriteMessagePanel.this, conv.x, conv.y);
	    }
	}
    }
 /* end */

    private class TwitterKeyListener implements KeyListener, Runnable {

	public void run() {
	    showUserNameInputAssist(false);
	}

	/**
	 * With mention assist on, typing '@' schedules run with invokeLater, so the list opens after
	 * the '@' is in the document; run passes false so no second '@' is inserted.
	 */
	public void keyTyped(KeyEvent ke) {
	    if(V2CTwitterBBS.bUseMensionAssist && ke.getKeyChar() == '@')
		SwingUtilities.invokeLater(this);
	}

	public void keyPressed(KeyEvent ke) {}
	public void keyReleased(KeyEvent ke) {}
    }
}
