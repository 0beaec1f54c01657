/*
 * Builds the sound settings panel: a checkbox for the update-completion sound and five titled
 * groups of label-plus-chooser rows, arranged in two columns under the checkbox. Each chooser row
 * is made by createSingleSoundSP, which advances its group's own GridBagConstraints so that
 * successive calls stack rows. After the dialog closes, setSoundName copies the checkbox and every
 * chooser's selection into a V2CPackedPropValue. Each choice is stored under the chooser's own key
 * character.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CSoundSP extends JPanel {
	/**
	 * Starts from V2CSoundUtil.isCompSoundEnabled(); when saved, its state is stored inverted as
	 * the MUTE_SOUND flag.
	 */
	JCheckBox jcbUseSound;

	/**
	 * Each chooser is built with one V2CSoundUtil key character and later reports it through
	 * getSoundChar, so the field name does not decide where the choice is stored.
	 */
	V2CSingleSoundSP sspNewRes;
	V2CSingleSoundSP sspNoNewRes;
	V2CSingleSoundSP sspResError;

	V2CSingleSoundSP sspNewTweet;
	V2CSingleSoundSP sspNoNewTweet;
	V2CSingleSoundSP sspTweetError;

	V2CSingleSoundSP sspBoardNewRes;
	V2CSingleSoundSP sspBoardNewThread;
	V2CSingleSoundSP sspBoardNoNewRes;
	V2CSingleSoundSP sspBoardError;

	V2CSingleSoundSP sspCheckNewRes;
	V2CSingleSoundSP sspCheckNoNewRes;

	V2CSingleSoundSP sspWebSearchNewThread;

	public V2CSoundSP(String[] soundList) {
		super(new GridBagLayout());

		JPanel panel1 = new JPanel(new GridBagLayout());
		panel1.setBorder(BorderFactory.createTitledBorder("スレッド"));
		// Each group gets its own constraints object because createSingleSoundSP increments gridy
		// on it; a shared object would start the next group's rows below the previous group's last
		// row.
		GridBagConstraints gbc1 = V2CSwingUtil.createGridBagConstraints();

		sspNewRes    = createSingleSoundSP("新着レス有：", V2CSoundUtil.THREAD_NEWRES,   soundList, panel1, gbc1);
		sspNoNewRes  = createSingleSoundSP("新着レス無：", V2CSoundUtil.THREAD_NONEWRES, soundList, panel1, gbc1);
		sspResError  = createSingleSoundSP("エラー：",    V2CSoundUtil.THREAD_ERROR,    soundList, panel1, gbc1);

		JPanel panel2 = new JPanel(new GridBagLayout());
		panel2.setBorder(BorderFactory.createTitledBorder("Twitter"));
		GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();

		sspNewTweet   = createSingleSoundSP("新着Tweet有：", V2CSoundUtil.TWITTER_NEWTWEET,   soundList, panel2, gbc2);
		sspNoNewTweet = createSingleSoundSP("新着Tweet無：", V2CSoundUtil.TWITTER_NONEWTWEET, soundList, panel2, gbc2);
		sspTweetError = createSingleSoundSP("エラー：",     V2CSoundUtil.TWITTER_ERROR,    soundList, panel2, gbc2);

		JPanel panel3 = new JPanel(new GridBagLayout());
		panel3.setBorder(BorderFactory.createTitledBorder("板のスレ一覧"));
		GridBagConstraints gbc3 = V2CSwingUtil.createGridBagConstraints();
		gbc3.insets = new Insets(2,5,2,2);

		sspBoardNewRes    = createSingleSoundSP("未取得レス有：", V2CSoundUtil.BOARD_NEWRES,    soundList, panel3, gbc3);
		sspBoardNewThread = createSingleSoundSP(" 新規スレッド有：", V2CSoundUtil.BOARD_NEWTHREAD, soundList, panel3, gbc3);
		sspBoardNoNewRes  = createSingleSoundSP("未取得レス無：", V2CSoundUtil.BOARD_NONEWRES,  soundList, panel3, gbc3);
		sspBoardError     = createSingleSoundSP("エラー：",      V2CSoundUtil.BOARD_ERROR,     soundList, panel3, gbc3);

		JPanel panel4 = new JPanel(new GridBagLayout());
		panel4.setBorder(BorderFactory.createTitledBorder("更新チェック"));
		GridBagConstraints gbc4 = V2CSwingUtil.createGridBagConstraints();
		gbc4.insets = new Insets(2,5,2,2);

		sspCheckNewRes  = createSingleSoundSP("未取得レス有：", V2CSoundUtil.CHECK_NEWRES,  soundList, panel4, gbc4);
		sspCheckNoNewRes= createSingleSoundSP("未取得レス無：", V2CSoundUtil.CHECK_NONEWRES, soundList, panel4, gbc4);

		JPanel panel5 = new JPanel(new GridBagLayout());
		panel5.setBorder(BorderFactory.createTitledBorder("Web検索（登録されたもの）"));
		GridBagConstraints gbc5 = V2CSwingUtil.createGridBagConstraints();
		gbc5.insets = new Insets(2,5,2,2);

		sspWebSearchNewThread  = createSingleSoundSP("新規スレッド有：", V2CSoundUtil.WEBSEARCH_NEWTHREAD, soundList, panel5, gbc5);

		// One constraints object lays out both columns and the top row; gridy is reset to 0 after
		// each column so the next column's first group starts at the top.
		GridBagConstraints gbcTop = V2CSwingUtil.createGridBagConstraints();

		JPanel panel6 = new JPanel(new GridBagLayout());
		gbcTop.fill = GridBagConstraints.HORIZONTAL;
		gbcTop.weightx = 1.0;
		panel6.add(panel1, gbcTop);
		gbcTop.gridy++;
		panel6.add(panel2, gbcTop);
		gbcTop.gridy = 0;

		JPanel panel7 = new JPanel(new GridBagLayout());
		panel7.add(panel3, gbcTop);
		gbcTop.gridy++;
		panel7.add(panel4, gbcTop);
		gbcTop.gridy++;
		panel7.add(panel5, gbcTop);
		gbcTop.gridy = 0;

		// Saved so the checkbox's own insets are not carried over to the two column panels added
		// afterwards.
		Insets insOld = gbcTop.insets;

		jcbUseSound  = new JCheckBox("更新完了音を再生する", V2CSoundUtil.isCompSoundEnabled());
		jcbUseSound.setFocusable(false);

		gbcTop.insets = new Insets(2,2,2,2);
		// REMAINDER lets the checkbox span the whole first row; gridwidth goes back to 1 below so
		// panel6 and panel7 sit side by side in columns gridx and gridx+1.
		gbcTop.gridwidth = GridBagConstraints.REMAINDER;
		add(jcbUseSound, gbcTop);

		gbcTop.gridwidth = 1;
		gbcTop.gridy++;
		gbcTop.insets = insOld;
		// The two columns have different heights, so NORTH keeps the shorter one aligned to the
		// top instead of centred.
		gbcTop.anchor = GridBagConstraints.NORTH;
		add(panel6, gbcTop);
		gbcTop.gridx++;
		add(panel7, gbcTop);
	}

	/**
	 * Adds one row: the label goes in the current column with horizontal fill and all the extra
	 * width, then the chooser goes in the next column at natural size. It then resets gridx to 0
	 * and moves gridy down one. Callers must pass gbc with gridx at the row's first column, and
	 * the insets are overwritten on every call.
	 */
	private V2CSingleSoundSP createSingleSoundSP(String strTitle, char soundChar, String[] soundList
			, JPanel panel, GridBagConstraints gbc) {
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(2,15,2,4);
		panel.add(new JLabel(strTitle), gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.gridx++;

		V2CSingleSoundSP result = new V2CSingleSoundSP(soundChar, soundList);
		gbc.insets = new Insets(2,4,2,15);
		panel.add(result.getPanel(), gbc);
		gbc.gridx = 0;
		gbc.gridy++;

		return result;
	}

	/**
	 * Returns the OK/Cancel outcome; V2CSoundUtil.setSound saves the choices only when this is
	 * true.
	 */
	boolean showDialog() {
		return V2CSwingUtil.showOKCancelDialog(this, "音の設定");
	}

	/**
	 * Writes the mute flag first, then all 13 chooser selections, into the given configuration
	 * object; persisting it is left to the caller.
	 */
	void setSoundName(V2CPackedPropValue soundConf) {
		soundConf.setBoolean(V2CSoundUtil.MUTE_SOUND, !jcbUseSound.isSelected());
		setSoundName(sspNewRes,          soundConf);
		setSoundName(sspNoNewRes,        soundConf);
		setSoundName(sspResError,        soundConf);

		setSoundName(sspNewTweet,        soundConf);
		setSoundName(sspNoNewTweet,      soundConf);
		setSoundName(sspTweetError,      soundConf);

		setSoundName(sspBoardNewRes,     soundConf);
		setSoundName(sspBoardNewThread,  soundConf);
		setSoundName(sspBoardNoNewRes,   soundConf);
		setSoundName(sspBoardError,      soundConf);

		setSoundName(sspCheckNewRes,     soundConf);
		setSoundName(sspCheckNoNewRes,   soundConf);

		setSoundName(sspWebSearchNewThread, soundConf);
	}

	/**
	 * Stores the chooser's current name under its key character; what a "none" selection yields
	 * comes from V2CSingleSoundSP.
	 */
	private static void setSoundName(V2CSingleSoundSP ssp, V2CPackedPropValue soundConf) {
		soundConf.setString(ssp.getSoundChar(), ssp.getSoundName());
	}
}
