/*
 * Manages Twitter accounts and the bit.ly API key in one panel. Account buttons act at once
 * through V2CTwitterUser and V2CTwitterBBS, and updateUsers reloads the list from
 * V2CTwitterUser.getUsers() after changes. The API key is only stored when a caller invokes
 * postConfig. bFilterStreamChanged is set when an edited account's filter-stream option was
 * toggled and the edit was confirmed, for the caller to check.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class V2CTwitterAccountSP implements ActionListener {
	JPanel jPanel;

	JList jlUsers;
	JButton jbAddUser;
	JButton jbAuthUser;
	JButton jbEditUser;
	JButton jbDeleteUser;
	JButton jbUpdateUser;
	JButton jbChangeUser;
	JButton jbMoveUp;

	V2CTwitterUser vLastSelectedUser;
	V2CLoginPanel vLoginPanel;

	boolean bFilterStreamChanged;

	public V2CTwitterAccountSP() {
		GridBagConstraints gbc;
		JPanel panel;
		gbc = V2CSwingUtil.createGridBagConstraints();

		{
			JPanel twitterPanel = new JPanel(new GridBagLayout());
			twitterPanel.setBorder(new TitledBorder("Twitter"));
			jlUsers = new JList();
			jlUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane jsp = new JScrollPane(jlUsers);
			jsp.setPreferredSize(new Dimension(100, 50));

			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			// The list spans seven rows, matching the seven buttons placed in the column beside
			// it.
			gbc.gridheight = 7;
			twitterPanel.add(jsp, gbc);
			gbc.gridheight = 1;

			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx ++;
			gbc.anchor = GridBagConstraints.NORTH;
			jbAddUser = V2CSwingUtil.addButton("追加…", this, twitterPanel, gbc, true);
			jbAuthUser = V2CSwingUtil.addButton("再認証…", this, twitterPanel, gbc, true);
			jbChangeUser = V2CSwingUtil.addButton("変更…", this, twitterPanel, gbc, true);
			jbEditUser = V2CSwingUtil.addButton("設定…", this, twitterPanel, gbc, true);
			jbDeleteUser = V2CSwingUtil.addButton("削除", this, twitterPanel, gbc, true);
			jbUpdateUser = V2CSwingUtil.addButton("更新", this, twitterPanel, gbc, true);
			jbMoveUp = V2CSwingUtil.addButton("上へ移動", this, twitterPanel, gbc, true);

			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(3, 3, 3, 3);
			twitterPanel.add(new JLabel("（アカウントの変更は即座に反映されます）"), gbc);
			gbc.gridy ++;

			// This must run after the buttons exist, because updateUsers enables or disables
			// jbDeleteUser.
			updateUsers();
			panel = twitterPanel;
		}
		{
			// With no stored key both fields start empty. Otherwise element 0 fills the ID field
			// and element 1 the key field.
			String[] mJMPAPIKey = V2CShortURLUtil.getJMPAPIKey();
			V2CLoginPanel vlp = vLoginPanel = new V2CLoginPanel(
				(mJMPAPIKey != null) ? mJMPAPIKey[0] : "", 	//ID
				(mJMPAPIKey != null) ? mJMPAPIKey[1] : "", 	//Password
				" ユーザ名：", " APIキー：",					//Labels
				null, 30, false);

			JPanel vspan = vlp.getPanel();
			vspan.setBorder(new TitledBorder("bit.ly(j.mp) APIキー"));

			jPanel = new JPanel(new GridBagLayout());
			gbc = V2CSwingUtil.createGridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			jPanel.add(panel, gbc);
			gbc.gridy ++;
			gbc.weighty = 0.0;
			jPanel.add(vspan, gbc);
		}
	}
	private void updateUsers() {
		boolean mAccountIsEmpty;
		V2CTwitterUser[] mUsers = V2CTwitterUser.getUsers();
		mAccountIsEmpty = (mUsers.length == 0);
		JList mJlUsers = jlUsers;
		mJlUsers.setListData(mUsers);
		// After a reload, the account the user last acted on is reselected. With no such account,
		// the first entry is selected if the list has any.
		V2CTwitterUser mLastUser = vLastSelectedUser;
		if (mLastUser != null) {
			mJlUsers.setSelectedValue(mLastUser, true);
		} else if (!mAccountIsEmpty) {
			mJlUsers.setSelectedIndex(0);
		}
		// Delete is disabled when there are no accounts, so it cannot fire on an empty list.
		jbDeleteUser.setEnabled(!mAccountIsEmpty);
	}
	JPanel getPanel() {
		return jPanel;
	}
	public void actionPerformed(ActionEvent pE) {
		// The selection is recorded before every action so that updateUsers can restore it after
		// the list is rebuilt.
		V2CTwitterUser mUser = (V2CTwitterUser)jlUsers.getSelectedValue();
		vLastSelectedUser = mUser;
		Object target = pE.getSource();

		if (target == jbAddUser) {
			String userName =
				new V2CInputDialog(null, "ユーザ名: ", null, null, 20,
					"Twitter アカウント追加").showDialog();
			// A cancelled or blank name adds nothing. The list is reloaded only when addID reports
			// success.
			if ((userName == null) || (userName.length() == 0)) {
				return;
			}
			if (V2CTwitterBBS.addID(userName)) {
				updateUsers();
			}
			return;
		}
		// Every action except adding needs a selected account.
		if (mUser == null) {
			return;
		} else if (target == jbAuthUser) {
			V2CTwitterBBS.getAccessSecret(mUser);
			return;
		} else if (target == jbChangeUser) {
			V2CTwitterBBS.updateUserProfile(mUser);
			return;
		} else if (target == jbEditUser) {
			V2CTwitterAccountEditSP editSP = new V2CTwitterAccountEditSP(mUser);
			// The flag is set only when the edit dialog was confirmed and the option actually
			// changed. It is never cleared here.
			if (editSP.showDialog() && editSP.isFilterStreamChanged()) {
				bFilterStreamChanged = true;
			}
			return;
		} else if (target == jbDeleteUser) {
			if (!V2CSwingUtil.showOKCancelWarningDialog(
				"アカウント " + mUser.getUserName() + " を削除しますか？")) {

				return;
			}
			V2CTwitterUser.deleteUser(mUser);
			updateUsers();
		} else if (target == jbUpdateUser) {
			if (!V2CSwingUtil.showOKCancelWarningDialog(
				"アカウント " + mUser.getUserName() + " の情報を更新します。\n"
					+ "リスト等に対応する仮想スレッドが存在しない場合は作成されます。")) {
				return;
			}
			V2CTwitterBBS.updateDefaultThreadInfo(mUser);
			// Repainting makes the list show any account data changed by the update.
			jPanel.repaint();
		} else if (target == jbMoveUp) {
			// The first entry, or no selection (-1), cannot move up. Otherwise setDefaultUser
			// performs the move, and the reload shows the new order.
			if (jlUsers.getSelectedIndex() <= 0) {
				return;
			}
			V2CTwitterUser.setDefaultUser(mUser);
			updateUsers();
		}
	}
	void postConfig() {
		V2CLoginPanel vLoginPanel = this.vLoginPanel;
		// The ID is trimmed. A null key string becomes empty before trimming, so setJMPAPIKey
		// never receives null from here.
		String mJMPAPIKey = vLoginPanel.getID().trim();
		String mJMPAPISecret = vLoginPanel.getPasswordString();
		if (mJMPAPISecret == null) {
			mJMPAPISecret = "";
		}
		V2CShortURLUtil.setJMPAPIKey(mJMPAPIKey, mJMPAPISecret.trim());
	}
}
