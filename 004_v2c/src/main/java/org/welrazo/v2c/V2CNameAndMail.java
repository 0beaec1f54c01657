/*
 * Builds a write-toolbar panel with an editable name combo box, an editable mail combo box, a sage
 * checkbox and an optional proxy selector, and keeps name and mail history Vectors shared by every
 * registered instance. The history is loaded once at class initialization from the user property,
 * and each add, move or delete rewrites that property and refreshes every instance in
 * alNameAndMail. Per-instance values belong to a thread property that restoreState(V2CProperty,
 * boolean) installs; saveState, updateComboBoxModel and restoreState(boolean, boolean) read it
 * without a null check, so that call must come first. Instances register themselves in the
 * constructor and stay in the shared list until close is called.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/*
** 書き込み時の名前欄・メール欄・sage チェック・プロキシ選択を
** まとめたパネル。名前とメールの履歴は全インスタンスで共有する。
*/
public class V2CNameAndMail extends JPanel implements ItemListener, ActionListener, V2CKeyPopupMenu
{
	/**
	 * Name, Mail and SageCheck are keys in the per-thread property, while NameList and MailList
	 * hold the shared history in the user property.
	 */
	static final String sNameKey	  = "WritePanel.Name";
	static final String sMailKey	  = "WritePanel.Mail";
	/**
	 * When the panel is in new-thread mode, these keys are used instead of the plain ones, so a
	 * draft for a new thread is kept apart from normal replies.
	 */
	static final String sNewThreadNameKey = "WritePanel.NewThreadName";
	static final String sNewThreadMailKey = "WritePanel.NewThreadMail";
	static final String sSageCheckKey = "WritePanel.SageCheck";
	static final String sNameListKey  = "WritePanel.NameList";
	static final String sMailListKey  = "WritePanel.MailList";

	static final String sSage = "sage";

	// コンストラクタで自動的にリストに加えられ、 V2CNameAndMail.close() で外される。
	static final ArrayList alNameAndMail = new ArrayList();

	/**
	 * Each instance's name and mail combo models are built on these same Vectors, so changing them
	 * affects every panel once updateNameAndMailUI runs.
	 */
	static Vector vName = new Vector(), // 'Name:'
		      vMail = new Vector(); // 'E-mail:' ／ 'mail:'
	static String sNameFileName = null,
		      sMailFileName = null;
	static { // クラス初期化時に名前とメールの履歴を読み込む
		restoreNameAndMail();
	}

	/**
	 * Appends the split stored lists to the Vectors. An empty name history is seeded with "" and
	 * an empty mail history with "sage", so each combo box has at least one item.
	 */
	static void restoreNameAndMail()
	{
		V2CProperty vProp = V2CMain.getUserProperty();
		String sNameList = vProp.get(sNameListKey);
		if (sNameList != null && sNameList.length() > 0) {
			String[] sItems = V2CMiscUtil.split(sNameList);
			for (int i = 0; i < sItems.length; ++i) vName.add(sItems[i]);
		}
		if (vName.size() == 0) vName.insertElementAt("", 0);
		String sMailList = vProp.get(sMailListKey);
		if (sMailList != null && sMailList.length() > 0) {
			String[] sItems = V2CMiscUtil.split(sMailList);
			for (int i = 0; i < sItems.length; ++i) vMail.add(sItems[i]);
		}
		if (vMail.size() == 0) vMail.insertElementAt(sSage, 0);
	}
	
	/**
	 * Locks the instance list while iterating so a constructor or close on another thread cannot
	 * change it mid-loop. It re-applies the label texts and revalidates each panel, because the
	 * label widths change.
	 */
	static void truncateWriteToolBarLabel(boolean bFlag)
	{
		synchronized (alNameAndMail) {
			for (int i = 0; i < alNameAndMail.size(); ++i) {
				V2CNameAndMail vSub =
					(V2CNameAndMail)alNameAndMail.get(i);
				vSub.setLabelTexts();
				vSub.revalidate();
				vSub.repaint();
			}
		}
	}

	/**
	 * Returns at once when neither list changed, which avoids a pointless updateUI on every panel.
	 */
	private static void updateAllUIs(boolean bName, boolean bMail)
	{
		if (!bName && !bMail) return;
		synchronized (alNameAndMail) {
			for (int i = 0; i < alNameAndMail.size(); ++i) {
				V2CNameAndMail vSub =
					(V2CNameAndMail)alNameAndMail.get(i);
				vSub.updateNameAndMailUI(bName, bMail);
			}
		}
	}

	private static void deleteAllName() { deleteName(null, true); }
	private static void deleteName(String sName)
	{
		deleteName(sName, false);
	}
	/**
	 * With bAll it clears the list, or does nothing if the list is already empty; otherwise it
	 * ignores null, empty or absent names. After a removal it refreshes the name field of every
	 * panel first and then persists the list.
	 */
	private static void deleteName(String sName, boolean bAll)
	{
		if (bAll) {
			if (vName.size() <= 0) return;
			vName.clear();
		} else {
			if (sName == null || sName.length() == 0) return;
			int nIndex = vName.indexOf(sName);
			if (nIndex < 0) return;
			vName.remove(nIndex);
		}
		updateAllUIs(true, false);
		V2CMiscUtil.putStringInVector(
			V2CMain.getUserProperty(), sNameListKey, vName);
	}

	private static void deleteAllMail() { deleteMail(null, true); }
	private static void deleteMail(String sMail)
	{
		deleteMail(sMail, false);
	}
	private static void deleteMail(String sMail, boolean bAll)
	{
		if (bAll) {
			if (vMail.size() <= 0) return;
			vMail.clear();
		} else {
			// Unlike deleteName, an empty string is accepted here, so an empty mail entry can be
			// removed.
			if (sMail == null) return;
			int nIndex = vMail.indexOf(sMail);
			if (nIndex < 0) return;
			vMail.remove(nIndex);
		}
		updateAllUIs(false, true);
		V2CMiscUtil.putStringInVector(
			V2CMain.getUserProperty(), sMailListKey, vMail);
	}

	// 指定された名前・メールを履歴の先頭に移す
	static void updateAllNameAndMail(String sName, String sMail)
	{
		V2CProperty vProp = V2CMain.getUserProperty();
		boolean bName = false, bMail = false;
		if (sName != null) {
			// Trace: a name at index 3 is removed and reinserted at 0; a name at index 0 changes
			// nothing and nothing is saved; an absent name (-1) is only inserted at 0. A null
			// argument leaves that list untouched.
			int nIndex = vName.indexOf(sName);
			if (nIndex > 0) {
				vName.remove(nIndex);
				bName = true;
			}
			if (nIndex != 0) {
				vName.insertElementAt(sName, 0);
				bName = true;
			}
			if (bName) {
				V2CMiscUtil.putStringInVector(
					vProp, sNameListKey, vName);
			}
		}
		if (sMail != null) {
			int nIndex = vMail.indexOf(sMail);
			if (nIndex > 0) {
				vMail.remove(nIndex);
				bMail = true;
			}
			if (nIndex != 0) {
				vMail.insertElementAt(sMail, 0);
				bMail = true;
			}
			if (bMail) {
				V2CMiscUtil.putStringInVector(
					vProp, sMailListKey, vMail);
			}
		}
		updateAllUIs(bName, bMail);
	}

	/*
	** 以下、インスタンス固有の処理
	*/

	V2CWritePanel vWritePanel;
	JLabel jlNameLabel;
	NameAndMailComboBox jcbName;
	V2CPopupListener vplName;
	JLabel jlMailLabel;
	NameAndMailComboBox jcbMail;
	V2CPopupListener vplMail;
	JCheckBox jcbSageCheck;
	NameAndMailComboBox jcbProxy;
	V2CProperty vThreadProperty;
	boolean bNewThread;
	boolean bRestoringState;
	boolean bNinpochoSet;

	public V2CNameAndMail(V2CWritePanel vPanel) { this(vPanel, true); }

	/**
	 * Lays out one GridBag row, moving right one column with each gridx++. With bComplete false,
	 * the mail label, the mail combo and the sage checkbox are hidden, and no popup listeners are
	 * created, so vplName and vplMail stay null.
	 */
	public V2CNameAndMail(V2CWritePanel vPanel, boolean bComplete)
	{
		super(new GridBagLayout());
		setOpaque(false);

		vWritePanel = vPanel;

		GridBagConstraints vGbcsConstraints = new GridBagConstraints();

		vGbcsConstraints.gridx = vGbcsConstraints.gridy = 0;
		jlNameLabel = new JLabel(" 名前:");
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
			V2CMacQuaquaSupport.resetVisualMargin(jlNameLabel);
		}
		jlNameLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent vEvent) {
				if (V2CSwingUtil.isSimpleClick(vEvent)) {
					// A plain click on the name label asks the write panel to show its
					// short-phrase list.
					vWritePanel.popupShortPhraseList(false, 5);
				}
			}
		});
		add(jlNameLabel, vGbcsConstraints);

		vGbcsConstraints.gridx++;
		if (bComplete) vplName = new V2CPopupListener("PostName", this);
		jcbName = new NameAndMailComboBox(vName, vplName);
		jcbName.setEditable(true);
		jcbName.addActionListener(this);
		V2CSwingUtil.listenToComboBoxButton(jcbName, vplName);
		vGbcsConstraints.fill = GridBagConstraints.HORIZONTAL;
		vGbcsConstraints.weightx = 1.0;
		// When covered combo boxes are in use, the wrapper is added in place of the combo box, and
		// the combo box keeps a back-reference so its doLayout can notify the wrapper.
		boolean bCovered = V2CSwingUtil.shouldUseCoveredComboBox();
		// From here on in the constructor, this local shadows the static name history vector
		// vName.
		Component vName = jcbName;
		if (bCovered) {
			vName = new V2CCoveredComboBox(jcbName, vplName);
			jcbName.setCoveredComboBox((V2CCoveredComboBox)vName);
		}
		add(vName, vGbcsConstraints);

		// The label column is reset to no stretch, because the constraints object is shared with
		// the previous column.
		vGbcsConstraints.weightx = 0.0;
		vGbcsConstraints.fill = GridBagConstraints.NONE;
		vGbcsConstraints.gridx++;
		jlMailLabel = new JLabel();
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.needsGeometryTweak()) {
			V2CMacQuaquaSupport.resetVisualMargin(jlMailLabel);
		}
		add(jlMailLabel, vGbcsConstraints);

		vGbcsConstraints.gridx++;
		if (!bComplete) jlMailLabel.setVisible(false);
		if (bComplete) vplMail = new V2CPopupListener("PostMail", this);
		jcbMail = new NameAndMailComboBox(vMail, vplMail);
		jcbMail.setEditable(true);
		jcbMail.addActionListener(this);
		V2CSwingUtil.listenToComboBoxButton(jcbMail, vplMail);
		vGbcsConstraints.fill = GridBagConstraints.HORIZONTAL;
		vGbcsConstraints.weightx = 1.0;

		// This local shadows the static mail history vector vMail for the rest of the constructor.
		Component vMail = jcbMail;
		if (bCovered) {
			vMail = new V2CCoveredComboBox(jcbMail, vplMail);
			jcbMail.setCoveredComboBox((V2CCoveredComboBox)vMail);
		}
		add(vMail, vGbcsConstraints);
		if (!bComplete) vMail.setVisible(false);

		vGbcsConstraints.weightx = 0.0;
		vGbcsConstraints.fill = GridBagConstraints.NONE;
		vGbcsConstraints.gridx++;
		jcbSageCheck = new JCheckBox();
		jcbSageCheck.setOpaque(false);
		jcbSageCheck.addItemListener(this);
		jcbSageCheck.setFocusable(false);
		add(jcbSageCheck, vGbcsConstraints);
		if (!bComplete) jcbSageCheck.setVisible(false);

		vGbcsConstraints.gridx++;
		// The proxy combo is added only when proxy items exist; otherwise jcbProxy stays null,
		// which getWriteProxy checks. It gets no popup listener.
		Vector vItems = V2CProxySetting.getProxyItems();
		if (vItems != null) {
			jcbProxy = new NameAndMailComboBox(vItems, null);
			jcbProxy.setFocusable(false);
			vGbcsConstraints.fill = GridBagConstraints.HORIZONTAL;
			vGbcsConstraints.weightx = 1.0;
			Component vProxy = jcbProxy;
			if (bCovered) {
				vProxy =
				new V2CCoveredComboBox(jcbProxy, null);
				jcbProxy.setCoveredComboBox(
					(V2CCoveredComboBox)vProxy);
			}
			add(vProxy, vGbcsConstraints);
		}

		// 設定に応じたラベル文
		setLabelTexts();

		// 全インスタンスの一覧に登録
		synchronized (alNameAndMail) { alNameAndMail.add(this); }
	}

	void setLabelTexts()
	{
		boolean bTruncate = V2CWritePanel.getTruncateToolBarLabel();
		// When labels are to be truncated, the text is shortened and the sage checkbox shows a
		// single-character label instead of "sage".
		jlMailLabel.setText(bTruncate ? " mail:" : " E-mail:");
		jcbSageCheck.setText(bTruncate ? "\u2193" : sSage);
	}

	void close()
	{
		synchronized (alNameAndMail) { alNameAndMail.remove(this); }
	}

	void restoreState(V2CProperty vProperty, boolean bNewThread)
	{
		vThreadProperty = vProperty;
		this.bNewThread = bNewThread;

		restoreState(true, true); // Name と Mail の両方
	}

	private void restoreState(boolean bName, boolean bMail)
	{
		// Setting the combo selections fires actionPerformed, and this flag stops those events
		// from triggering a preview refresh. The finally block clears the flag even if a property
		// read throws.
		bRestoringState = true;

		V2CProperty vThreadProperty = this.vThreadProperty;
		boolean bNewThread = this.bNewThread;

		try {
			if (bName) {
				String sName = null;
				// The new-thread key is read first, and the plain key (default "") is used when it
				// is absent.
				if (bNewThread) {
					sName = vThreadProperty.get(
						sNewThreadNameKey);
				}
				if (sName == null) {
					// スレ立て用の保持状態がなければ通常用に
					sName = vThreadProperty.get(
						sNameKey, "");
				}
				setPostName(sName);
			}
			if (bMail) {
				// メール欄：名前欄と同様
				String sMail = null;
				if (bNewThread) {
					sMail = vThreadProperty.get(
						sNewThreadMailKey);
				}
				if (sMail == null) {
					sMail = vThreadProperty.get(
						sMailKey, "");
				}
				setPostMail(sMail);

				// 保存済みの sage チェック、またはスレ立て時か
				// メール欄未保存で sage なら sage チェックを入れる
				boolean bSage = vThreadProperty.getBoolean(
						sSageCheckKey);
				// Example: a thread with no saved Mail key whose mail resolves to "sage" gets the
				// box checked; a normal thread with a saved "sage" mail and a false sage flag does
				// not. setSelected fires itemStateChanged, which ignores bRestoringState, so a
				// state change here also rewrites the mail field and enables or disables the mail
				// combo.
				jcbSageCheck.setSelected(
					bSage || ((bNewThread ||
						!vThreadProperty.
						containsKey(sMailKey)) &&
						sMail.equals(sSage)));
			}
		} finally { bRestoringState = false; }
	}

	void saveState()
	{
		V2CProperty vThreadProperty = this.vThreadProperty;
		// New-thread mode saves only the name and mail, under the new-thread keys; the sage flag
		// is saved only in normal mode.
		if (bNewThread) {
			vThreadProperty.put(sNewThreadNameKey, getPostName());
			vThreadProperty.put(sNewThreadMailKey, getPostMail());
		} else {
			vThreadProperty.putBoolean(
				sSageCheckKey, jcbSageCheck.isSelected());
			vThreadProperty.put(sNameKey, getPostName());
			vThreadProperty.put(sMailKey, getPostMail());
		}
	}

	void appendComponent(Component vComponent)
	{
		GridBagConstraints vGbcsConstraints2 = new GridBagConstraints();
		// The column index equals the component count only because every earlier component sits in
		// row 0 with one per column.
		vGbcsConstraints2.gridx = getComponentCount();
		vGbcsConstraints2.gridy = 0;
		vGbcsConstraints2.insets = new Insets(1, 1, 1, 1);
		if (vComponent instanceof JTextField ||
			vComponent instanceof JComboBox ||
			vComponent instanceof V2CCoveredComboBox) {
			vGbcsConstraints2.fill = GridBagConstraints.HORIZONTAL;
			vGbcsConstraints2.weightx = 1.0;
		}
		add(vComponent, vGbcsConstraints2);
	}

	void setNinpochoSet(boolean bSet) {}
	boolean isNinpochoSet() { return false; }

	void setPostName(String sName) { jcbName.setSelectedItem(sName); }
	void setPostMail(String sMail) { jcbMail.setSelectedItem(sMail); }

	String getPostName() {
		// Reads the editor rather than the selection, so text that has been typed but not
		// committed is included.
		return jcbName.getEditor().getItem().toString();
	}
	String getPostMail() {
		return jcbMail.getEditor().getItem().toString();
	}

	boolean postViaP2() { return false; }
	V2CProxyItem getWriteProxy()
	{
		return (jcbProxy != null) ?
			(V2CProxyItem)jcbProxy.getSelectedItem() : null;
	}

	void updateNameAndMailUI(boolean bName, boolean bMail)
	{
		if (bName) {
			// 編集途中の文字列を保つ
			String sCurrentName = getPostName();
			// updateUI can reset the editor text to the selected item, so text that was being
			// typed is captured first and put back if it changed.
			jcbName.updateUI();
			if (!sCurrentName.equals(getPostName()))
				setPostName(sCurrentName);
		}
		if (bMail) {
			String sCurrentMail = getPostMail();
			jcbMail.updateUI();
			if (!sCurrentMail.equals(getPostMail()))
				setPostMail(sCurrentMail);
		}
	}

	void resetState()
	{
	}

	void updateMiscState(boolean bImagePreservable)
	{
	}

	/**
	 * For each flag that is set, it drops the saved thread value (and, for mail, the sage flag)
	 * and lets restoreState re-read the fallback. For each flag that is clear, it pushes the
	 * current text to the front of the history. Example: name true and mail false reloads the name
	 * and moves only the current mail to the front.
	 */
	void updateComboBoxModel(boolean bName, boolean bMail)
	{
		String sName = null, sMail = null;
		boolean bNewThread = this.bNewThread;
		V2CProperty vThreadProperty = this.vThreadProperty;
		if (bName) {
			vThreadProperty.remove(bNewThread ?
				sNewThreadNameKey : sNameKey);
		} else {
			sName = getPostName();
		}
		if (bMail) {
			vThreadProperty.remove(bNewThread ?
				sNewThreadMailKey : sMailKey);
			vThreadProperty.remove(sSageCheckKey);
		} else {
			sMail = getPostMail();
		}
		if (bName || bMail) restoreState(bName, bMail);
		updateAllNameAndMail(sName, sMail);
	}

	public void itemStateChanged(ItemEvent vEvent)
	{
		int nState = vEvent.getStateChange();
		if (vEvent.getSource() == jcbSageCheck) {
			// Checking the box forces the mail to "sage" and locks the mail combo. The preview is
			// refreshed only when the text actually changed.
			if (nState == ItemEvent.SELECTED) {
				String sCurrentMail = getPostMail();
				setPostMail(sSage);
				jcbMail.setEnabled(false);
				if (!sSage.equals(sCurrentMail))
					vWritePanel.previewChanged();
				return;
			}
			// 保存済みのメール欄に戻す（sage なら空に）
			String sMail = "";
			if (vThreadProperty != null) {
				sMail = vThreadProperty.get(sMailKey, "");
				if (sMail.equals(sSage)) sMail = "";
			}
			setPostMail(sMail);
			vWritePanel.previewChanged();
			jcbMail.setEnabled(true);
		}
	}

	boolean getSageCheck() { return jcbSageCheck.isSelected(); }
	/**
	 * Fires itemStateChanged only when the state actually changes.
	 */
	void setFixSage(boolean bSage) { jcbSageCheck.setSelected(bSage); }

	void toggleFixSage()
	{
		jcbSageCheck.setSelected(!jcbSageCheck.isSelected());
	}

	boolean useSessionID() { return false; }
	boolean toggleMaru() { return false; }
	boolean toggleBe() { return false; }
	void toggleP2() {}

	public void actionPerformed(ActionEvent vEvent)
	{
		// Editing either combo fires an action; the flag suppresses it while state is being
		// restored.
		if (!bRestoringState) vWritePanel.previewChanged();
	}

	/**
	 * sName selects the "Name" or "Mail" field and any other value is ignored. A non-text editor
	 * produces an error message that names its class.
	 */
	void doPaste(String sName)
	{
		NameAndMailComboBox jc;
		if (sName.equals("Name")) jc = jcbName;
		else if (sName.equals("Mail")) jc = jcbMail;
		else return;

		Component vEditor = jc.getEditor().getEditorComponent();
		if (vEditor instanceof JTextComponent) {
			((JTextComponent)vEditor).paste();
		} else {
			V2CMain.setErrorMessage("ペーストができません"
				+ " （" + (vEditor != null ?
					vEditor.getClass().getName() : "null") + "）");
		}
	}

	void generateCharacterReference(String sName) // for Name / Mail
	{
		if (sName == null) return;
		boolean bName;
		if (sName.equals("Name")) bName = true;
		else if (sName.equals("Mail")) bName = false;
		else return; // 別のアクションは受けつけない

		String sText = bName ? getPostName() : getPostMail(),
		       sAfter;
		if (sText == null || sText.length() == 0) return;
		// Converts the text using the board's charset. The field is replaced only when the result
		// is non-null and differs from the original text.
		sAfter = V2CMiscUtil.generateReference(sText,
			vWritePanel.getThreadItem().
				getBoardItem().getCharsetString(),
			true, false);
		if (sAfter != null && !sAfter.equals(sText)) {
			if (bName) setPostName(sAfter);
			else setPostMail(sAfter);
		}
	}

	void performEntryAction(String sAction)
	{
		if (sAction == null) return;
		// Add moves the current text to the front of its history by passing null for the other
		// list; Del removes the current text; DelAll clears the list. Unknown actions are ignored.
		if      (sAction.equals("NameAdd"))	updateAllNameAndMail(getPostName(), null);
		else if (sAction.equals("NameDel"))	deleteName(getPostName());
		else if (sAction.equals("NameDelAll"))	deleteAllName();
		else if (sAction.equals("MailAdd"))	updateAllNameAndMail(null, getPostMail());
		else if (sAction.equals("MailDel"))	deleteMail(getPostMail());
		else if (sAction.equals("MailDelAll"))	deleteAllMail();
	}

	void setDefaultPostNameOrMail(String sAction)
	{
		// The action is a four-letter "Name" or "Mail" prefix followed by a non-empty suffix,
		// hence the minimum length of 5; the suffix selects the ancestor property that receives
		// the current field text.
		if (sAction == null || sAction.length() < 4 + 1) return;
		if (vThreadProperty == null) return;
		V2CProperty vAncestorProperty = vThreadProperty.
			getAncestor(sAction.substring(4));
		if (vAncestorProperty == null) return;
		if (sAction.startsWith("Name")) {
			vAncestorProperty.put(sNameKey, getPostName());
		} else if (sAction.startsWith("Mail")) {
			vAncestorProperty.put(sMailKey, getPostMail());
		}
	}

	void clearDefaultPostNameOrMail(String sAction)
	{
		// This uses the same prefix and suffix parsing as setDefaultPostNameOrMail, but removes
		// the key from the ancestor property instead of writing it.
		if (sAction == null || sAction.length() < 4 + 1) return;
		if (vThreadProperty == null) return;
		V2CProperty vAncestorProperty = vThreadProperty.
			getAncestor(sAction.substring(4));
		if (vAncestorProperty == null) return;
		if (sAction.startsWith("Name")) {
			vAncestorProperty.remove(sNameKey);
		} else if (sAction.startsWith("Mail")) {
			vAncestorProperty.remove(sMailKey);
		}
	}

	/**
	 * Caps the panel at its preferred size so that layouts which honor the maximum size do not
	 * stretch it.
	 */
	public Dimension getMaximumSize() { return super.getPreferredSize(); }

	public void showPopupMenuByKB(ActionEvent vEvent)
	{
		Component vEditor = KeyboardFocusManager.
			getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (!(vEditor instanceof JTextField)) return;
		// Walks up from the focused text field: the first ancestor that matches the name or mail
		// combo decides which popup is shown, and reaching this panel ends the search without
		// showing one.
		for (Container vParent = vEditor.getParent();
			vParent != null; vParent = vParent.getParent()) {
			if (vParent == jcbName) {
				vplName.showPopup((JTextField)vEditor);
				return;
			}
			if (vParent == jcbMail) {
				vplMail.showPopup((JTextField)vEditor);
				return;
			}
			if (vParent == this) return;
		}
	}

	/**
	 * A combo box over a DefaultComboBoxModel of the given Vector. It keeps the popup listener so
	 * it can be re-attached after a UI change, and the covered wrapper so it can be notified after
	 * layout.
	 */
	protected static class NameAndMailComboBox extends JComboBox
	{
		V2CPopupListener vPopupListener;
		V2CCoveredComboBox vCoveredComboBox;

		public NameAndMailComboBox(Vector vItems, V2CPopupListener vPL)
		{
			super(new DefaultComboBoxModel(vItems));
			if (V2CSwingUtil.isSynthLaF()) setOpaque(false);
			vPopupListener = vPL;
		}

		void setCoveredComboBox(V2CCoveredComboBox vComboBox)
		{
			vCoveredComboBox = vComboBox;
		}

		public void doLayout()
		{
			super.doLayout();
			// Once its own layout is done, the combo tells the covered wrapper so that the wrapper
			// can follow it.
			if (vCoveredComboBox != null)
				vCoveredComboBox.layoutComboBoxDone();
		}

		// Mac では幅を 100 以上に
		public Dimension getPreferredSize()
		{
			Dimension vSize = super.getPreferredSize();
			if (V2CApp.isMacintosh()) {
				if (vSize.width < 100) vSize.width = 100;
			}
			return vSize;
		}

		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}

		/**
		 * Example: a preferred width of 150 gives a minimum of 50, while 90 gives 40, because one
		 * third of the preferred width is floored at 40.
		 */
		public Dimension getMinimumSize()
		{
			Dimension vSize = getPreferredSize();
			return vSize != null ?
				new Dimension(Math.max(vSize.width / 3, 40),
					vSize.height) :
				super.getMinimumSize();
		}

		public void updateUI()
		{
			super.updateUI();
			// Installing a new UI replaces the arrow button, so the button listener has to be
			// attached again.
			V2CSwingUtil.listenToComboBoxButton(this, vPopupListener);
		}
	}
}
