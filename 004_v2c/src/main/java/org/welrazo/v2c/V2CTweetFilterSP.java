/*
 * Builds the editor for one tweet filter item. The panel holds a label field, two user lists
 * (unselected and selected) with buttons to move users between them, keyword options, and a
 * retweet-exclusion box. The constructor fills the selected list from the item's user IDs and
 * removes those IDs from the caller's map, so the map passed in is changed. The rest of the map is
 * sorted into the unselected list. The move buttons go through actionPerformed to moveUsers, which
 * sets bUsersChanged. showDialog later reads that flag to decide whether to send a new user array
 * to setParms.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CTweetFilterSP implements ActionListener {
	final V2CTweetFilterItem vTweetFilterItem;

	JPanel jPanel;
	JTextField jtfLabel;

	JCheckBox jcbHideSelectedUsers;
	DefaultListModel vSelectedUserModel;
	DefaultListModel vUnSelectedUserModel;
	JList jlSelectedUsers;
	JList jlUnSelectedUsers;
	JButton jbSelect;
	JButton jbUnSelect;
	boolean bUsersChanged;

	JTextField jtfWords;
	JCheckBox jcbNot;
	JCheckBox jcbRegExp;
	JCheckBox jcbCaseSens;
	JCheckBox jcbAnd;
	JCheckBox jcbOr;
	JCheckBox jcbTextOnly;
	JCheckBox jcbExRT;

	public V2CTweetFilterSP(final V2CTweetFilterItem pTweetFilterItem, HashMap pUserMap) {
		GridBagConstraints gbc, gbc2, gbc3;
		JPanel panel;
		vTweetFilterItem = pTweetFilterItem;
		// panel is a short alias for jPanel; both refer to the same outer container that the
		// sub-panels are added to at the end.
		panel = jPanel = new JPanel(new GridBagLayout());

		gbc = V2CSwingUtil.createGridBagConstraints();
		// The zero right inset keeps the label and the text field close together.
		gbc.insets = new Insets(2, 2, 2, 0);

		JPanel lpan = new JPanel(new GridBagLayout());
		lpan.add(new JLabel(" 名称： "), gbc);
		gbc.gridx ++;
		lpan.add(jtfLabel = new V2CTextField(pTweetFilterItem.getLabel(), 10), gbc);

		V2CTwitterUserID[] userIDs = pTweetFilterItem.createUserIDArray();

		gbc2 = V2CSwingUtil.createGridBagConstraints();
		JPanel userPanel = new JPanel(new GridBagLayout());
		userPanel.setBorder(new TitledBorder("ユーザ"));

		DefaultListModel mSelectedModel;
		mSelectedModel = vSelectedUserModel = new DefaultListModel();
		DefaultListModel mUnSelectedModel;
		mUnSelectedModel = vUnSelectedUserModel = new DefaultListModel();

		// User IDs of this filter item.
		for (int i = 0; i < userIDs.length; i ++) {
			V2CTwitterUserID userid = userIDs[i];
			// The map is keyed by getID(), so each selected user is removed from it. That leaves
			// only users not already in this filter.
			pUserMap.remove(userid.getID());
			mSelectedModel.addElement(userid);
		}
		// The size is taken after the removals, so the array is sized for unselected users only.
		int mUnselItems = pUserMap.size();
		// Remaining user IDs not in this filter item.
		V2CTwitterUserID[] unselUserIDs =
			(V2CTwitterUserID[]) pUserMap.values().toArray(new V2CTwitterUserID[mUnselItems]);
		// The natural ordering of the user IDs is used here, and moveUsers relies on the same
		// compareTo when it inserts into either list.
		Arrays.<V2CTwitterUserID>sort(unselUserIDs);
		for (int i = 0; i < unselUserIDs.length; i ++) {
			mUnSelectedModel.addElement(unselUserIDs[i]);
		}

		gbc2.weightx = 1.0;
		gbc2.insets = new Insets(3, 3, 3, 3);
		userPanel.add(new JLabel("未選択"), gbc2);
		gbc2.gridx = 2;
		userPanel.add(new JLabel(" 選択 "), gbc2);

		gbc2.weightx = 0.0;
		gbc2.gridx = 0;
		gbc2.gridy ++;
		// This NONE setting is overridden just below for the scroll pane, then restored to NONE
		// for the button column.
		gbc2.fill = GridBagConstraints.NONE;

		JList mUnSelectedList = new JList(mUnSelectedModel);
		jlUnSelectedUsers = mUnSelectedList;
		mUnSelectedList.setSelectedIndex(0);
		gbc2.fill = GridBagConstraints.BOTH;
		// Only the two list scroll panes get vertical weight, so extra height goes to the lists
		// and not to the header row or the button column.
		gbc2.weighty = 1.0;
		JScrollPane usp = new JScrollPane(mUnSelectedList);
		usp.setPreferredSize(new Dimension(150, 150));
		userPanel.add(usp, gbc2);
		gbc2.fill = GridBagConstraints.NONE;
		gbc2.weighty = 0.0;

		gbc2.gridx ++;
		Box bbox = new Box(BoxLayout.Y_AXIS);
		bbox.add(jbSelect = new JButton("選択→"));
		// The buttons are not focusable, so clicking one does not take focus from a list and its
		// selection stays visible.
		jbSelect.setFocusable(false);
		jbSelect.addActionListener(this);
		bbox.add(jbUnSelect = new JButton("←解除"));
		jbUnSelect.setFocusable(false);
		jbUnSelect.addActionListener(this);
		userPanel.add(bbox, gbc2);

		gbc2.gridx ++;
		JList mSelectedList = new JList(mSelectedModel);
		jlSelectedUsers = mSelectedList;
		mSelectedList.setSelectedIndex(0);
		gbc2.fill = GridBagConstraints.BOTH;
		usp = new JScrollPane(mSelectedList);
		usp.setPreferredSize(new Dimension(150, 150));
		userPanel.add(usp, gbc2);

		gbc2.fill = GridBagConstraints.NONE;
		gbc2.gridx = 0;
		gbc2.gridy ++;
		// The hide checkbox spans all three columns on its own row, centred under the lists.
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.anchor = GridBagConstraints.CENTER;
		jcbHideSelectedUsers = V2CSwingUtil.addCheckBox("選択ユーザを表示しない",
			pTweetFilterItem.getHideSelectedUsers(), userPanel, gbc2, true);

		gbc3 = V2CSwingUtil.createGridBagConstraints();
		JPanel mWordPanel = new JPanel(new GridBagLayout());
		mWordPanel.setBorder(new TitledBorder("キーワード"));

		mWordPanel.add(new JLabel(" 抽出語句： "), gbc3);
		gbc3.gridx ++;
		jtfWords = new V2CTextField(pTweetFilterItem.getRawWord(), 30);
		gbc3.gridwidth = GridBagConstraints.REMAINDER;
		gbc3.weightx = 1.0;
		gbc3.fill = GridBagConstraints.HORIZONTAL;
		mWordPanel.add(jtfWords, gbc3);

		gbc3.gridy ++;
		gbc3.gridwidth = 1;
		gbc3.weightx = 0.0;
		gbc3.fill = GridBagConstraints.NONE;
		jcbNot = V2CSwingUtil.addCheckBox("!", pTweetFilterItem.isNot(), mWordPanel, gbc3, false);
		jcbNot.setToolTipText("含まない");
		jcbRegExp = V2CSwingUtil.addCheckBox("RE",
			pTweetFilterItem.isRegEx(), mWordPanel, gbc3, false);
		jcbRegExp.setToolTipText("正規表現");
		jcbCaseSens = V2CSwingUtil.addCheckBox("A/a",
			pTweetFilterItem.isCaseSens(), mWordPanel, gbc3, false);
		jcbCaseSens.setToolTipText("大/小文字を区別");
		jcbAnd = V2CSwingUtil.addCheckBox("And", pTweetFilterItem.isAnd(), mWordPanel, gbc3, false);
		// Only And and Or report back to this listener, so actionPerformed can keep them from both
		// being checked.
		jcbAnd.addActionListener(this);
		jcbOr = V2CSwingUtil.addCheckBox("Or", pTweetFilterItem.isOr(), mWordPanel, gbc3, false);
		jcbOr.addActionListener(this);
		jcbTextOnly = V2CSwingUtil.addCheckBox("本文のみ",
			pTweetFilterItem.isTextOnly(), mWordPanel, gbc3, false);

		gbc3 = V2CSwingUtil.createGridBagConstraints();
		JPanel rtPanel = new JPanel(new GridBagLayout());
		rtPanel.setBorder(new TitledBorder("リツイート（公式RT）"));

		jcbExRT = V2CSwingUtil.addCheckBox("リツイートを除外する",
			pTweetFilterItem.isExRT(), rtPanel, gbc3, false);

		gbc = V2CSwingUtil.createGridBagConstraints();
		panel.add(lpan, gbc);
		gbc.gridy ++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(userPanel, gbc);
		gbc.gridy ++;
		panel.add(mWordPanel, gbc);
		gbc.gridy ++;
		panel.add(rtPanel, gbc);
	}

	/**
	 * Returns false when the dialog is cancelled. If setParms rejects the values, the same panel
	 * is shown again with the user's edits kept. The method returns true only after setParms
	 * succeeds.
	 */
	boolean showDialog() {
		while (true) {
			if (!V2CSwingUtil.showOKCancelDialog(jPanel, "Twitter抽出設定")) {
				return false;
			}

			// userIDs stays null unless a move happened, so an untouched user selection is passed
			// to setParms as null instead of a rebuilt array.
			V2CTwitterUserID[] userIDs = null;
			if (bUsersChanged) {
				DefaultListModel mSelectedModel =
					(DefaultListModel) jlSelectedUsers.getModel();
				int mLen = mSelectedModel.size();
				userIDs = new V2CTwitterUserID[mLen];
				for (int i = 0; i < mLen; i ++) {
					userIDs[i] = (V2CTwitterUserID) mSelectedModel.get(i);
				}
			}
			if (vTweetFilterItem.setParms(
				jtfLabel.getText(),
				userIDs, jcbHideSelectedUsers.isSelected(),
				jtfWords.getText(), jcbNot.isSelected(), jcbRegExp.isSelected(),
				jcbCaseSens.isSelected(), jcbAnd.isSelected(), jcbOr.isSelected(),
				jcbTextOnly.isSelected(), jcbExRT.isSelected())) {

				break;
			}
		}
		return true;
	}

	/**
	 * pSelect true moves from the unselected list to the selected list, and false moves the other
	 * way. Selected indices are handled from last to first, so each removal leaves the earlier
	 * indices unchanged. For example, with [1, 3] index 3 is removed first and index 1 still
	 * points to the right item. Each moved ID is inserted into the target in order.
	 */
	void moveUsers(boolean pSelect) {
		JList mSource, mTarget;
		if (pSelect) {
			mSource = jlUnSelectedUsers;
			mTarget = jlSelectedUsers;
		} else {
			mSource = jlSelectedUsers;
			mTarget = jlUnSelectedUsers;
		} 
		int[] mIndices = mSource.getSelectedIndices();
		// An empty selection changes nothing and leaves bUsersChanged as it was.
		if (mIndices == null || mIndices.length == 0) {
			return;
		}
		bUsersChanged = true;
		DefaultListModel mSourceModel = (DefaultListModel) mSource.getModel();
		DefaultListModel mTargetModel = (DefaultListModel) mTarget.getModel();
		for (int i = mIndices.length - 1; i >= 0; i --) {
			V2CTwitterUserID moveID =
				(V2CTwitterUserID) mSourceModel.remove(mIndices[i]);
			// Insert keeping the target list sorted.
			for (int j = mTargetModel.size() - 1; j >= 0; j --) {
				if (moveID.compareTo(mTargetModel.get(j)) >= 0) {
					mTargetModel.insertElementAt(moveID, j + 1);
					moveID = null;
					break;
				}
			}
			// moveID is still set only when no element was smaller or equal, including an empty
			// target, so it goes to the front.
			if (moveID != null) {
				mTargetModel.insertElementAt(moveID, 0);
			}
		}
	}

	public void actionPerformed(ActionEvent pE) {
		Object target = pE.getSource();
		if (target == jbSelect) {
			moveUsers(true);
		} else if (target == jbUnSelect) {
			moveUsers(false);
		}
		// Unchecking either box is always allowed. Checking one clears the other only when both
		// end up checked, so the two can be off together but never on together.
		if (target == jcbAnd) {
			if (jcbAnd.isSelected() && jcbOr.isSelected()) {
				jcbOr.setSelected(false);
			}
		} else if (target == jcbOr) {
			if (jcbAnd.isSelected() && jcbOr.isSelected()) {
				jcbAnd.setSelected(false);
			}
		}
	}
}
