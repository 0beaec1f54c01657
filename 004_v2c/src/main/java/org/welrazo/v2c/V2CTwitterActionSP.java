/*
 * Builds a Swing settings panel of check boxes and one search-language combo box, grouped into
 * four titled sub-panels (display, update, search, post) that are stacked vertically in one root
 * panel. Each control starts from the matching static setting in V2CTwitterBBS. getPanel hands out
 * the root panel. postConfig later reads every control back and writes them to V2CTwitterBBS in
 * one setActionConf call. That call also takes the retain-newline value from a
 * V2CTwitterDisplaySP, so the display settings panel must exist when it runs.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CTwitterActionSP {
	/**
	 * Root panel built by the constructor and returned by getPanel.
	 */
	JPanel jPanel;
	JCheckBox
		jcbNewTweetTop,
		jcbDefExpandIRT,
		jcbPopupToolPalette,
		jcbJumpToNewResAutomatically,
		jcbAutoDownloadSearchIcon;
	JComboBox jcbSearchLang;
	JCheckBox
		jcbShowTrayIcon,
		jcbNotifyWhenActive,
		jcbConditionalAutoUpdate,
		jcbUseMensionAssist,
		jcbUpdateAfterWrite,
		jcbTwitPic;

	public V2CTwitterActionSP() {
		JPanel jp = new JPanel(new GridBagLayout());
		jPanel = jp;

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		// REMAINDER makes each component added with gbc end its row, so the display check boxes
		// stack one per line.
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		// ins is the Insets object inside gbc itself, not a copy. Changing it below also changes
		// gbc. GridBagLayout copies constraints when a component is added, so this only affects
		// components added afterwards.
		Insets ins = gbc.insets;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		JPanel jpDisplay = new JPanel(new GridBagLayout());
		jpDisplay.setBorder(new TitledBorder("表示"));{
			jcbNewTweetTop =
				V2CSwingUtil.addCheckBox("新しいTweetを上に表示する", V2CTwitterBBS.getShowFromNewest(),
										 jpDisplay, gbc, true);

			jcbDefExpandIRT =
				V2CSwingUtil.addCheckBox("デフォルトで返信先を展開", V2CTwitterBBS.bDefExpandIRT,
										 jpDisplay, gbc, true);

			jcbPopupToolPalette =
				V2CSwingUtil.addCheckBox("Tweetの左下隅にマウスオーバーでツールバーをポップアップ",
										 V2CTwitterBBS.bPopupToolPalette,
										 jpDisplay, gbc, true);
		}

		GridBagConstraints gbcUpdate = V2CSwingUtil.createGridBagConstraints();
		gbcUpdate.fill = GridBagConstraints.HORIZONTAL;
		gbcUpdate.weightx = 1.0;

		JPanel jpUpdate = new JPanel(new GridBagLayout());
		jpUpdate.setBorder(new TitledBorder("更新"));{
			jcbConditionalAutoUpdate =
				V2CSwingUtil.addCheckBox("絞り込み状態やグラフ・サムネイルモードで自動更新を抑止",
										 V2CTwitterBBS.bConditionalAutoUpdate,
										 jpUpdate, gbcUpdate, true);

			jcbJumpToNewResAutomatically =
				V2CSwingUtil.addCheckBox("更新時新着Tweetにジャンプ",
										 V2CTwitterBBS.bJumpToNewResAutomatically,
										 jpUpdate, gbcUpdate, true);

			jcbShowTrayIcon =
				V2CSwingUtil.addCheckBox("新着をポップアップで通知する[JRE6以上]",
										 V2CTwitterBBS.bShowTrayIcon,
										 jpUpdate, gbcUpdate, true);

			// indent the sub-option under the popup notification
			ins.left += 20;
			// gbcUpdate now shares the same Insets object. The sub-option gets 20 more pixels on
			// the left and 4 more below, e.g. left 2 becomes 22.
			ins.bottom += 4;
			gbcUpdate.insets = ins;
			jcbNotifyWhenActive =
				V2CSwingUtil.addCheckBox("アクティブ時も通知する",
										 V2CTwitterBBS.bNotifyWhenActive,
										 jpUpdate, gbcUpdate, true);
			// Undoes the +20/+4 so the shared Insets object returns to its earlier values before
			// anything else is laid out with it.
			ins.left -= 20;
			ins.bottom -= 4;
			gbcUpdate.insets = ins;

			// Tray-icon notification is labelled as needing JRE 6. On older runtimes both boxes
			// are only disabled, so they keep their initial selection and postConfig still reads
			// them.
			if(V2CApp.javaVersionLessThan(1, 6)) {
				jcbShowTrayIcon.setEnabled(false);
				jcbNotifyWhenActive.setEnabled(false);
			}
		}

		GridBagConstraints gbcSearch = V2CSwingUtil.createGridBagConstraints();
		gbcSearch.fill = GridBagConstraints.HORIZONTAL;
		gbcSearch.gridwidth = GridBagConstraints.REMAINDER;

		JPanel jpSearch = new JPanel(new GridBagLayout());
		jpSearch.setBorder(new TitledBorder("検索"));{
			jcbAutoDownloadSearchIcon =
				V2CSwingUtil.addCheckBox("検索タブでアイコンを自動ダウンロードする",
										 V2CTwitterBBS.bAutoDownloadSearchIcon,
										 jpSearch, gbcSearch, true);

			// Width 1 and no fill let the label and the combo box share one row. The gridx
			// increment below puts the combo in the next column.
			gbcSearch.gridwidth = 1;
			gbcSearch.fill = GridBagConstraints.NONE;
			jpSearch.add(new JLabel("　　デフォルト検索言語： "), gbcSearch);{
				++gbcSearch.gridx;{
					final JComboBox jc =
						V2CTwitterSearchSP.createSearchLangCB(V2CTwitterBBS.sDefSearchLang);
					jcbSearchLang = jc;
					// A fresh Insets object replaces the shared one, so only the combo gets this
					// 2/0/4/0 spacing.
					gbcSearch.insets = new Insets(2, 0, 4, 0);
					gbcSearch.weightx = 1.0;
					jpSearch.add(jc, gbcSearch);
				}
			}
		}

		GridBagConstraints gbcPost = V2CSwingUtil.createGridBagConstraints();
		gbcPost.fill = GridBagConstraints.HORIZONTAL;
		gbcPost.weightx = 1.0;

		JPanel jpPost = new JPanel(new GridBagLayout());
		jpPost.setBorder(new TitledBorder("投稿"));{
			jcbUseMensionAssist =
				V2CSwingUtil.addCheckBox("@ID入力補助を使用する",
										 V2CTwitterBBS.bUseMensionAssist,
										 jpPost, gbcPost, true);

			jcbUpdateAfterWrite =
				V2CSwingUtil.addCheckBox("投稿後TLを更新する（Twitter検索以外）",
										 V2CTwitterBBS.bUpdateAfterWrite,
										 jpPost, gbcPost, true);

			jcbTwitPic =
				V2CSwingUtil.addCheckBox("画像をTwitpicに投稿する",
										 V2CTwitterBBS.bTwitPic, jpPost,
										 gbcPost, true);
		}

		// gbcMain places the four sub-panels in column 0, and gridy steps 0, 1, 2, 3 below stack
		// them in that order.
		GridBagConstraints gbcMain = V2CSwingUtil.createGridBagConstraints();{
			gbcMain.fill = GridBagConstraints.HORIZONTAL;
			gbcMain.weightx = 1.0;
			gbcMain.insets = new Insets(2, 5, 2, 5);
		}

		jp.add(jpDisplay, gbcMain);{
			++gbcMain.gridy;{
				jp.add(jpUpdate, gbcMain);
			}
		}

		++gbcMain.gridy;{
			jp.add(jpSearch, gbcMain);
		}

		++gbcMain.gridy;{
			jp.add(jpPost, gbcMain);
		}
	}

	JPanel getPanel() { return jPanel; }

	/**
	 * setActionConf takes its arguments by position, so their order here must match its parameter
	 * list. The retain-newline flag comes from displaysp because that check box lives on the
	 * display panel.
	 */
	void postConfig(V2CTwitterDisplaySP displaysp) {
		V2CTwitterBBS.setActionConf(jcbNewTweetTop.isSelected(),
			jcbDefExpandIRT.isSelected(), jcbPopupToolPalette.isSelected(),
			displaysp.getRetainNewLine(), jcbConditionalAutoUpdate.isSelected(),
			jcbJumpToNewResAutomatically.isSelected(),
			jcbAutoDownloadSearchIcon.isSelected(),
			V2CTwitterSearchSP.getSelectedLang(jcbSearchLang),
			jcbShowTrayIcon.isSelected(), jcbNotifyWhenActive.isSelected(),
			jcbUseMensionAssist.isSelected(), jcbUpdateAfterWrite.isSelected(),
			jcbTwitPic.isSelected());
	}
}
// End of V2CTwitterActionSP.java
