/*
 * Builds the account, reply-target, footer and image-attachment controls of a write panel's name
 * row for a Twitter-style board, replacing the inherited name field with an account combo box. The
 * footer history is one static Vector shared by every instance. It is loaded from the user
 * property when the class loads and saved back after each edit, then every V2CTwitterName in
 * alNameAndMail refreshes its footer combo box. Chosen images are kept per instance in
 * alImageFiles until cleared. When V2CTwitterBBS.bTwitPic is set, a chosen image is uploaded at
 * once and the returned URL is appended to the text instead. Per-thread footer state round-trips
 * through restoreState and saveState as one packed value.
 */
package org.welrazo.v2c;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class V2CTwitterName extends V2CNameAndMail {

	/**
	 * Per-thread key of the packed footer state: flag 'f' holds the append checkbox and string 'F'
	 * holds the footer text.
	 */
	final static String sFooterKey = "Twitter.Footer";

	/**
	 * User-property key of the footer history, read with V2CMiscUtil.split and written with
	 * putStringInVector.
	 */
	final static String sFooterListKey = "Twitter.FooterList";

	/**
	 * Camera icons are built once by createIcons and shared by all instances: gray when no image
	 * is attached, blue when at least one is.
	 */
	static ImageIcon vImageIcon;

	static ImageIcon vImageRolloverIcon;

	static ImageIcon vImageActiveIcon;

	static ImageIcon vImageActiveRolloverIcon;

	/**
	 * Card names in jTargetPanel; sInReplyTo and sDM also serve as the checkbox labels.
	 */
	final static String sDummy = "D", sInReplyTo = "IRT", sDM = "DM";

	/**
	 * Footer history, most recent first, backing every instance's jcbFooter model.
	 */
	static Vector vFooter = new Vector();

	JPanel jTargetPanel;

	CardLayout vTargetPanelLayout;

	JPanel vDummyTargetPanel;

	JCheckBox jcbInReplyTo;

	JCheckBox jcbDirectMessage;

	JTextField jtfTarget;

	JButton jbImage;

	JCheckBox jcbAppendFooter;

	NameAndMailComboBox jcbFooter;

	V2CCoveredComboBox ccbFooter;

	V2CPopupListener vplFooter;

	/**
	 * Card last shown by setCheckBoxState. The two target getters return a tweet only when this
	 * matches their card, so setCheckBoxState must run first, as the constructor does.
	 */
	String sSelectedPanel;

	/**
	 * Set only by getSelectedUser(true), so it keeps the account from that call until the next
	 * one.
	 */
	V2CTwitterUser vLastSelectedUser;

	V2CTweetItem vLastDMTarget;

	/**
	 * Attached images, or null rather than empty when there are none; imageFileCount counts null
	 * as 0.
	 */
	ArrayList alImageFiles;

	static {
		// Loaded at class load so the first instance's combo box already holds the saved history.
		restoreFooter();
	}

	static void restoreFooter() {
		V2CProperty vP = V2CMain.getUserProperty();
		String s = vP.get(sFooterListKey);
		if (s != null && s.length() > 0) {
			String a[] = V2CMiscUtil.split(s);
			for (int j = 0; j < a.length; j++) {
				vFooter.add(a[j]);
			}
		}
		// With no saved value, the history holds a single empty string instead of nothing.
		if (vFooter.size() == 0) {
			vFooter.insertElementAt("", 0);
		}
	}

	/**
	 * Walks from the last index down under the list's lock. Only V2CTwitterName entries are
	 * refreshed; other entries are skipped.
	 */
	private static void updateAllUIs() {
		ArrayList alND = alNameAndMail;
		int size;
		synchronized (alND) {
			for (size = alND.size() - 1; size >= 0; size--) {
				Object o = alND.get(size);
				if (o instanceof V2CTwitterName) {
					((V2CTwitterName) o).updateFooterUI();
				}
			}
		}
	}

	private static void deleteAllFooter() {
		deleteFooter(null, true);
	}

	private static void deleteFooter(String f) {
		deleteFooter(f, false);
	}

	/**
	 * bAll empties the list; otherwise only the first entry equal to f is removed. The property is
	 * saved and the UIs refreshed only when something was removed. A null or absent f, or an
	 * already empty list, returns untouched.
	 */
	private static void deleteFooter(String f, boolean bAll) {
		int i = -1;
		boolean bS = false;

		if (bAll) {
			if (vFooter.size() <= 0) {
				return;
			}
			vFooter.clear();
			bS = true;
		} else {
			if (f == null) {
				return;
			}
			i = vFooter.indexOf(f);
			if (i < 0) {
				return;
			}
			vFooter.remove(i);
			bS = true;
		}

		if (bS) {
			V2CProperty vP = V2CMain.getUserProperty();
			V2CMiscUtil.putStringInVector(vP, sFooterListKey, vFooter);
			updateAllUIs();
		}
	}

	/**
	 * Moves f to the front. For history [a,b,c], f=c gives i=2, so c is removed and reinserted,
	 * giving [c,a,b]. f=a gives i=0, so nothing changes or is saved. An unknown f gives i=-1 and
	 * is inserted first. UIs refresh for any non-null f.
	 */
	static void updateAllFooter(String f) {

		if (f == null) {
			return;
		}

		V2CProperty vP = V2CMain.getUserProperty();
		boolean bS = false;
		int i = vFooter.indexOf(f);
		if (i > 0) {
			vFooter.remove(i);
			bS = true;
		}
		if (i != 0) {
			vFooter.insertElementAt(f, 0);
			bS = true;
		}
		if (bS) {
			V2CMiscUtil.putStringInVector(vP, sFooterListKey, vFooter);
		}
		updateAllUIs();
	}

	/**
	 * Fills the body polygon three times for a bevel. First it is drawn shifted up-left in white
	 * with alpha 0x7f, from Integer.MAX_VALUE. Then it is shifted down-right in half-transparent
	 * black, and finally drawn in place in vColor, since the translations net to zero. The lens is
	 * a 2-pixel oval stroke.
	 */
	private static ImageIcon createCameraIcon(Color vColor, Color vLensColor) {
		int xPoints[] = { 1, 1, 17, 17, 14, 12, 7, 5 };
		int yPoints[] = { 5, 16, 16, 5, 5, 3, 3, 5 };
		BufferedImage vBI = new BufferedImage(18, 18, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) vBI.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(Integer.MAX_VALUE, true));
		g.translate(-1, -1);
		g.fillPolygon(xPoints, yPoints, xPoints.length);
		g.setColor(new Color(0x7f000000, true));
		g.translate(2, 2);
		g.fillPolygon(xPoints, yPoints, xPoints.length);
		g.setColor(vColor);
		g.translate(-1, -1);
		g.fillPolygon(xPoints, yPoints, xPoints.length);
		g.setColor(vLensColor);
		g.setStroke(new BasicStroke(2F));
		g.drawOval(6, 7, 6, 6);
		g.dispose();
		return new ImageIcon(vBI);
	}

	private static void createIcons() {
		// Icons are built once; the rollover variants swap body and lens colors.
		if (vImageIcon != null) {
			return;
		}
		Color vColor1 = new Color(0x6f6f6f);
		Color vColor2 = new Color(0x8f8f8f);
		vImageIcon = createCameraIcon(vColor1, vColor2);
		vImageRolloverIcon = createCameraIcon(vColor2, vColor1);

		vColor1 = new Color(0x00a0c0);
		vColor2 = new Color(0x00d0ff);
		vImageActiveIcon = createCameraIcon(vColor1, vColor2);
		vImageActiveRolloverIcon = createCameraIcon(vColor2, vColor1);
	}

	public V2CTwitterName(V2CWritePanel vP) {
		super(vP, false);

		// The account list replaces the name model and is not editable, so the selection stays a
		// V2CTwitterUser, which getSelectedUser casts to.
		V2CTwitterUser a[] = V2CTwitterUser.getUsers();
		jcbName.setModel(new DefaultComboBoxModel(a));
		jcbName.setEditable(false);

		V2CTwitterUser vTU = V2CTwitterBBS.getUser(vP.getThreadItem());
		// The box is also locked when at most one account exists. With no thread user, it stays
		// enabled.
		if (vTU != null) {
			boolean b = false;
			for (int i = 0; i < a.length; i++) {
				long l = vTU.getID();
				if (l == a[i].getID()) {
					jcbName.setSelectedItem(vTU);
					b = true;
					break;
				}
			}
			// the thread's user is fixed once found among the accounts
			if (b || a.length <= 1) {
				jcbName.setEnabled(false);
			}
		}

		jcbName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changing the account makes the write panel recompute its colors.
				vWritePanel.defaultColorChanged();
			}
		});

		V2CPopupListener vPl = new V2CPopupListener("TweetTarget", this);
		// Shows one card at a time: an empty card, the in-reply-to checkbox or the direct-message
		// checkbox.
		CardLayout vCl = new CardLayout();
		vTargetPanelLayout = vCl;
		JPanel jP = new JPanel(vTargetPanelLayout);
		jTargetPanel = jP;
		jP.setOpaque(false);
		jP.setVisible(false);
		vDummyTargetPanel = new JPanel();
		vDummyTargetPanel.setOpaque(false);
		jP.add(vDummyTargetPanel, sDummy);

		JCheckBox jC = new JCheckBox(sInReplyTo);
		jcbInReplyTo = jC;
		jC.setFocusable(false);
		jC.setOpaque(false);
		jC.addActionListener(this);
		jC.addMouseListener(vPl);
		jP.add(jC, sInReplyTo);

		jC = new JCheckBox(sDM);
		jcbDirectMessage = jC;
		jC.setFocusable(false);
		jC.setOpaque(false);
		jC.addActionListener(this);
		jC.addMouseListener(vPl);
		jP.add(jC, sDM);

		appendComponent(jP);

		// Read-only display of the target's user name, shown only while the visible checkbox is
		// ticked.
		JTextField jT = new JTextField(10);
		jtfTarget = jT;
		jT.setVisible(false);
		jT.setEditable(false);
		jT.addMouseListener(vPl);
		appendComponent(jT);

		// Must follow creation of jtfTarget and jTargetPanel, which setCheckBoxState writes to.
		setCheckBoxState(true);

		jC = new JCheckBox("ﾌｯﾀ");
		jcbAppendFooter = jC;
		jC.setFocusable(false);
		jC.setOpaque(false);
		jC.addActionListener(this);
		appendComponent(jC);

		vplFooter = new V2CPopupListener("PostFooter", this);

		NameAndMailComboBox vCB = new NameAndMailComboBox(vFooter, vplFooter);
		jcbFooter = vCB;
		vCB.setEditable(true);
		vCB.addActionListener(this);

		V2CSwingUtil.listenToComboBoxButton(vCB, vplFooter);

		Component jC2 = vCB;
		// When a covered combo box is used, it is the component added and toggled, and
		// setFooterComponentVisible prefers it.
		if (V2CSwingUtil.shouldUseCoveredComboBox()) {
			ccbFooter = new V2CCoveredComboBox(vCB, vplFooter);
			vCB.setCoveredComboBox(ccbFooter);
			jC2 = ccbFooter;
		}
		jC2.setVisible(false);
		appendComponent(jC2);

		createIcons();
		Dimension vD = new Dimension(20, 20);
		JButton jbi = new JButton(vImageIcon);
		jbImage = jbi;
		jbi.setRolloverIcon(vImageRolloverIcon);
		jbi.setPreferredSize(vD);
		jbi.setMinimumSize(vD);
		jbi.setContentAreaFilled(false);
		jbi.setBorderPainted(false);
		jbi.setFocusable(false);
		jbi.addActionListener(this);
		jbi.addMouseListener(new V2CPopupListener("AttachImage", this));
		// Files dropped on the camera button go through PostImageDropListener.
		new DropTarget(jbi, new PostImageDropListener());
		appendComponent(jbi);
	}

	void setCheckBoxState(boolean bSelected) {
		V2CThreadPanel vTP = vWritePanel.getThreadPanel();
		String sKey;
		boolean bDM = vTP.isDirectMessage();
		V2CTweetItem vTarget = vTP.getInReplyToTweetItem();
		// bIR counts a direct-message thread as checked too.
		boolean bIR = bDM || vTP.isInReplyTo();
		JCheckBox jCB;
		String sUserName;
		// With a target tweet, the card is DM or in-reply-to by thread type. Without one, the
		// dummy card is chosen and the whole target panel is hidden.
		if (vTarget != null) {
			jCB = bDM ? jcbDirectMessage : jcbInReplyTo;
			sKey = bDM ? sDM : sInReplyTo;
			sUserName = vTarget.getUserName();
		} else {
			jCB = null;
			sKey = sDummy;
			sUserName = "";
		}

		// True resets the tick from the thread; false keeps the user's choice.
		if (bSelected) {
			if (jCB != null) {
				jCB.setSelected(bIR);
			}
		}

		vTargetPanelLayout.show(jTargetPanel, sKey);
		sSelectedPanel = sKey;
		jtfTarget.setText(sUserName);
		jTargetPanel.setVisible(vTarget != null);
		// jCB.isSelected() is reached only when vTarget is non-null, and then jCB was set.
		jtfTarget.setVisible(vTarget != null && jCB.isSelected());

		revalidate();
	}

	void resetState() {
		super.resetState();
		clearImageFiles();
	}

	void updateMiscState(boolean bEndOfThread) {
		super.updateMiscState(bEndOfThread);
		// The checkbox is reset from the thread only at end of thread.
		setCheckBoxState(bEndOfThread);
	}

	/**
	 * Returns the thread's target only while the DM card is shown and ticked and the thread is a
	 * DM; otherwise null. bLastDM stores the result, including null.
	 */
	V2CTweetItem getDirectMessageTweetItem(boolean bLastDM) {
		V2CTweetItem vTarget = null;
		if (sSelectedPanel.equals(sDM) && jcbDirectMessage.isSelected()) {
			V2CThreadPanel vTP = vWritePanel.getThreadPanel();
			if (vTP.isDirectMessage()) {
				vTarget = vTP.getInReplyToTweetItem();
			}
		}
		if (bLastDM) {
			vLastDMTarget = vTarget;
		}
		return vTarget;
	}

	/**
	 * Mirrors getDirectMessageTweetItem for replies, but records nothing.
	 */
	V2CTweetItem getInReplyToTweetItem() {
		V2CTweetItem vTarget = null;
		if (sSelectedPanel.equals(sInReplyTo) && jcbInReplyTo.isSelected()) {
			V2CThreadPanel vTP = vWritePanel.getThreadPanel();
			if (!vTP.isDirectMessage()) {
				vTarget = vTP.getInReplyToTweetItem();
			}
		}
		return vTarget;
	}

	V2CTwitterUser getSelectedUser(boolean s) {
		V2CTwitterUser vTU = (V2CTwitterUser) jcbName.getSelectedItem();
		if (s) {
			vLastSelectedUser = vTU;
		}
		return vTU;
	}

	V2CTwitterUser getLastSelectedUser() {
		return vLastSelectedUser;
	}

	V2CTweetItem getLastDMTarget() {
		return vLastDMTarget;
	}

	void restoreState(V2CProperty vP, boolean bMailOnly) {

		vThreadProperty = vP;
		// bRestoringState is cleared in finally even if restoring throws.
		bRestoringState = true;
		try {
			boolean b;
			String s;

			V2CPackedPropValue vPV = vP.getPackedValue(sFooterKey);
			// With no stored value, the box is unticked and the footer is empty.
			if (vPV != null) {
				b = vPV.getBoolean('f');
				s = vPV.getString('F');
			} else {
				b = false;
				s = "";
			}

			jcbAppendFooter.setSelected(b);
			setFooterComponentVisible(b);
			setPostFooter(s);

		} finally {
			bRestoringState = false;
		}
	}

	void saveState() {
		super.saveState();

		V2CProperty vP = vThreadProperty;
		boolean bA = jcbAppendFooter.isSelected();
		String s = getPostFooter(true);
		// The key is removed only when the box is unticked and the text is empty. Unticked with
		// text "abc" is still stored, so the text survives.
		if (!bA && (s == null || s.length() <= 0)) {
			vP.remove(sFooterKey);
		} else {
			V2CPackedPropValue vPV = new V2CPackedPropValue();
			vPV.setBoolean('f', bA);
			vPV.setString('F', s);
			vP.putPackedValue(sFooterKey, vPV);
		}
	}

	/**
	 * Sage has no effect here: always false, and its setters do nothing.
	 */
	boolean getSageCheck() {
		return false;
	}

	void setFixSage(boolean b) {
	}

	void toggleFixSage() {
	}

	void updateComboBoxModel(boolean bUpdateSP2ch, boolean bChangeSelectedIndex) {
	}

	void performEntryAction(String s) {
		if (s != null) {
			// FT commands act on the typed footer even when appending is off. Unknown FT commands
			// do nothing and never reach super.
			if (s.startsWith("FT")) {
				if (s.equals("FTAdd")) {
					updateAllFooter(getPostFooter(true));
				} else if (s.equals("FTDel")) {
					deleteFooter(getPostFooter(true));
				} else if (s.equals("FTDelAll")) {
					deleteAllFooter();
				}
				return;
			}
			// Clears the tweet target, rebuilds the cards, then lets super react as to an action.
			if (s.equals("TTDel")) {
				V2CThreadPanel vTP = vWritePanel.getThreadPanel();
				vTP.clearTweetInfo();
				setCheckBoxState(true);
				super.actionPerformed(null);
				return;
			}
			if (s.equals("CAI")) {
				clearImageFiles();
				return;
			}
		}
		// Null and any other command go to super.
		super.performEntryAction(s);
	}

	public void actionPerformed(ActionEvent ae) {
		Object o = ae.getSource();
		if (o == jbImage) {
			// The chooser starts at the last directory stored under 'T', or the home directory.
			// Cancel leaves everything unchanged.
			File vDir = V2CApp.getLastDir('T');
			if (vDir == null) {
				vDir = new File(System.getProperty("user.home"));
			}
			JFileChooser vJFC = V2CSwingUtil.createFileChooser(vDir);
			V2CSwingUtil.ImageFilter vIF = new V2CSwingUtil.ImageFilter();
			vJFC.addChoosableFileFilter(vIF);
			vJFC.setFileFilter(vIF);
			if (vJFC.showOpenDialog(V2CMain.v2cMain) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File vIF2 = vJFC.getSelectedFile();
			postImage(vIF2);

			// Stored after postImage, so it is kept even if the file was rejected.
			V2CApp.setLastDir('T', vIF2.getParentFile());
		} else {
			if (o == jcbInReplyTo) {
				// Shown only while the target panel is visible, its card is current and the box is
				// ticked.
				jtfTarget.setVisible(jTargetPanel.isVisible()
						&& sSelectedPanel.equals(sInReplyTo) && jcbInReplyTo.isSelected());
				revalidate();
			} else if (o == jcbDirectMessage) {
				jtfTarget.setVisible(jTargetPanel.isVisible() && sSelectedPanel.equals(sDM)
						&& jcbDirectMessage.isSelected());
				revalidate();
			} else if (o == jcbAppendFooter) {
				setFooterComponentVisible(jcbAppendFooter.isSelected());
				revalidate();
			}
			// Image-button events are not passed to super; all others are.
			super.actionPerformed(ae);
		}
	}

	void toggleFooter() {
		// doClick fires actionPerformed, so footer visibility follows as for a real click.
		jcbAppendFooter.doClick();
	}

	void setFooterComponentVisible(boolean b) {
		Component jC = ccbFooter;
		if (jC == null) {
			jC = jcbFooter;
		}
		jC.setVisible(b);
	}

	void doPaste(String s) {
		// Only "Footer" pastes into the footer editor; other names are passed to super.
		if (!s.equals("Footer")) {
			super.doPaste(s);
			return;
		}

		Component c = jcbFooter.getEditor().getEditorComponent();
		if (c instanceof JTextComponent) {
			((JTextComponent) c).paste();
		} else {
			V2CMain.setErrorMessage("ペーストができません"
					+ " （" + (c != null ? c.getClass().getName() : "null") + "）");
		}
	}

	private void imageFileStateChanged() {
		JButton jbi = jbImage;
		// attached files are not used when posting via Twitpic
		if (imageFileCount() > 0 && V2CTwitterBBS.bTwitPic) {
			clearImageFiles();
		}

		// Blue icon while images are attached, gray otherwise; the write panel status is then
		// refreshed.
		if (imageFileCount() > 0) {
			jbi.setIcon(vImageActiveIcon);
			jbi.setRolloverIcon(vImageActiveRolloverIcon);
		} else {
			jbi.setIcon(vImageIcon);
			jbi.setRolloverIcon(vImageRolloverIcon);
		}
		vWritePanel.updateWritePanelStatus();
	}

	int imageFileCount() {
		return alImageFiles != null ? alImageFiles.size() : 0;
	}

	/**
	 * Returns null, not an empty array, when nothing is attached.
	 */
	File[] getImageFiles() {
		File vF[] = null;
		if (alImageFiles != null && alImageFiles.size() > 0) {
			vF = (File[]) alImageFiles.toArray(new File[alImageFiles.size()]);
		}
		return vF;
	}

	void clearImageFiles() {
		alImageFiles = null;
		imageFileStateChanged();
	}

	private void addImageFile(File vIF) {
		String s = addImageFile0(vIF);
		if (s != null) {
			V2CSwingUtil.showErrorMessage(s);
		} else {
			imageFileStateChanged();
		}
	}

	/**
	 * Returns an error message, or null once added. Checks run in order: count, empty file, size.
	 * With MAX_MEDIA_PER_UPLOAD files already attached, another is rejected before its length is
	 * read.
	 */
	private String addImageFile0(File vIF) {
		if (imageFileCount() >= V2CTwitterBBS.MAX_MEDIA_PER_UPLOAD) {
			return "投稿可能な画像数を越えています。";
		}
		long l = vIF.length();
		if (l == 0) {
			return "ファイルの内容が空です。";
		}
		if (l > V2CTwitterBBS.PHOTO_SIZE_LIMIT) {
			return "ファイルサイズが上限（" + V2CTwitterBBS.PHOTO_SIZE_LIMIT + "）を越えています。";
		}
		if (alImageFiles == null) {
			alImageFiles = new ArrayList();
		}
		alImageFiles.add(vIF);
		return null;
	}

	private void postImage(File vF) {
		if (V2CTwitterBBS.bTwitPic) {
			postImageToTwitPic(vF);
		} else {
			addImageFile(vF);
		}
	}

	private void postImageToTwitPic(File vF) {
		if (vF == null) {
			return;
		}
		V2CTwitterUser vTU = getSelectedUser(false);
		if (vTU == null) {
			return;
		}
		// Cancel returns null and aborts; an empty message still uploads. A non-null URL is
		// appended to the text.
		String sMessage = "" + vF + "\nをTwitpicに投稿します。";
		V2CInputDialog vId = new V2CInputDialog(sMessage, "メッセージ：", null, "",
				40,
				"Twitpic 画像投稿");
		String sInput = vId.showDialog();
		if (sInput == null) {
			return;
		}

		String sURL = V2CTwitterBBS.postImageToTwitpic(vF, sInput, vTU);
		if (sURL != null) {
			vWritePanel.appendText(sURL, true);
		}
	}

	private void setPostFooter(String s) {
		jcbFooter.setSelectedItem(s);
	}

	/**
	 * bForce reads the editor text whatever the checkbox state; otherwise null while unticked. The
	 * editor item includes typed, uncommitted text.
	 */
	private String getPostFooter(boolean bForce) {
		String s = null;
		if (bForce || jcbAppendFooter.isSelected()) {
			s = jcbFooter.getEditor().getItem().toString();
		}
		return s;
	}

	/**
	 * Examples: "hi" with footer "#t" gives "hi #t"; "hi " gives "hi #t"; an empty s gives "#t".
	 * With no footer, s is returned as is, even null.
	 */
	String appendFooter(String s) {
		String sFooter = getPostFooter(false);
		if (sFooter == null || sFooter.length() == 0) {
			return s;
		}
		if (s == null || s.length() == 0) {
			return sFooter;
		}
		if (s.charAt(s.length() - 1) == ' ') {
			s += sFooter;
		} else {
			s = s + " " + sFooter;
		}
		return s;
	}

	/**
	 * updateUI may reset the editor after the shared history changed. The text captured before is
	 * restored if it differs, so a typed footer survives.
	 */
	void updateFooterUI() {
		String s = getPostFooter(true);
		jcbFooter.updateUI();
		if (!s.equals(getPostFooter(true))) {
			setPostFooter(s);
		}
	}

	/**
	 * Accepts exactly one readable regular file. Several files show an error, and true is returned
	 * only when the file is posted.
	 */
	private class PostImageDropListener extends V2CFileDropListener {
		boolean fileDropped(List vL) {
			if (vL == null || vL.size() == 0) {
				return false;
			}
			if (vL.size() > 1) {
				V2CSwingUtil.showErrorMessage("複数のファイルを一度に投稿することはできません。");
				return false;
			}
			Object o = vL.get(0);
			if (!(o instanceof File)) {
				return false;
			}
			File vF = (File) o;
			if (!vF.isFile() || !vF.canRead()) {
				return false;
			}
			postImage(vF);
			return true;
		}
	}
}
