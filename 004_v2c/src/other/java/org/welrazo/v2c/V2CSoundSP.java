/*
 * Builds the sound settings panel: a master on/off check box above thirteen per-event sound
 * selectors, grouped into titled sections. The thread and Twitter sections form the left column,
 * and the board-list, update-check and web-search sections form the right. After showDialog
 * returns true, setSoundName writes every choice into a packed property value, keying each
 * selector by its own character.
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
    JCheckBox jcbUseSound;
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

    public V2CSoundSP(String[] sSoundNames) {
        super(new GridBagLayout());

        JPanel jpThread = new JPanel(new GridBagLayout());
        jpThread.setBorder(BorderFactory.createTitledBorder("スレッド"));
        // Each section gets its own constraints object, because createSingleSoundSP advances gridy
        // on the object it is given and a new section must start at row 0.
        GridBagConstraints vConstraints = V2CSwingUtil.
            createGridBagConstraints();

        // Each character passed here is given to the selector, and setSoundName later stores that
        // selector's name under the selector's character.
        sspNewRes = createSingleSoundSP
            ("新着レス有：", 'r', sSoundNames, jpThread, vConstraints);
        sspNoNewRes = createSingleSoundSP
            ("新着レス無：", 'n', sSoundNames, jpThread, vConstraints);
        sspResError = createSingleSoundSP
            ("エラー：", 'e', sSoundNames, jpThread, vConstraints);

        JPanel jpTwitter = new JPanel(new GridBagLayout());
        jpTwitter.setBorder(BorderFactory.createTitledBorder("Twitter"));
        GridBagConstraints vConstraints3 = V2CSwingUtil.
            createGridBagConstraints();

        sspNewTweet = createSingleSoundSP
            ("新着Tweet有：", 'w', sSoundNames, jpTwitter, vConstraints3);
        sspNoNewTweet = createSingleSoundSP
            ("新着Tweet無：", 'o', sSoundNames, jpTwitter, vConstraints3);
        sspTweetError = createSingleSoundSP
            ("エラー：", 'x', sSoundNames, jpTwitter, vConstraints3);

        JPanel jpBList = new JPanel(new GridBagLayout());
        jpBList.setBorder(BorderFactory.createTitledBorder("板のスレ一覧"));
        GridBagConstraints vConstraints2 = V2CSwingUtil.
            createGridBagConstraints();
        vConstraints2.insets = new Insets(2, 5, 2, 2);

        sspBoardNewRes = createSingleSoundSP
            ("未取得レス有：", 'R', sSoundNames, jpBList, vConstraints2);
        sspBoardNewThread = createSingleSoundSP
            (" 新規スレッド有：", 'T', sSoundNames, jpBList, vConstraints2);
        sspBoardNoNewRes = createSingleSoundSP
            ("未取得レス無：", 'N', sSoundNames, jpBList, vConstraints2);
        sspBoardError = createSingleSoundSP
            ("エラー：", 'E', sSoundNames, jpBList, vConstraints2);

        JPanel jpUCheck = new JPanel(new GridBagLayout());
        jpUCheck.setBorder(BorderFactory.createTitledBorder("更新チェック"));
        GridBagConstraints vConstraints4 = V2CSwingUtil.
            createGridBagConstraints();
        vConstraints4.insets = new Insets(2, 5, 2, 2);

        sspCheckNewRes = createSingleSoundSP
            ("未取得レス有：", 'C', sSoundNames, jpUCheck, vConstraints4);
        sspCheckNoNewRes = createSingleSoundSP
            ("未取得レス無：", '0', sSoundNames, jpUCheck, vConstraints4);

        JPanel jpWebSearch = new JPanel(new GridBagLayout());
        jpWebSearch.setBorder(BorderFactory.
                              createTitledBorder("Web検索（登録されたもの）"));
        GridBagConstraints vConstraints5 = V2CSwingUtil.
            createGridBagConstraints();
        vConstraints5.insets = new Insets(2, 5, 2, 2);

        sspWebSearchNewThread = createSingleSoundSP
            ("新規スレッド有：", 't', sSoundNames, jpWebSearch, vConstraints5);

        // The outer constraints are reused for both column panels, resetting gridy between them so
        // each column's sections stack from row 0.
        GridBagConstraints vConstraints6 = V2CSwingUtil.
            createGridBagConstraints();
        JPanel jpLeftPane = new JPanel(new GridBagLayout());
        vConstraints6.fill = GridBagConstraints.HORIZONTAL;
        vConstraints6.weightx = 1.0;
        jpLeftPane.add(jpThread, vConstraints6);
        vConstraints6.gridy++;
        jpLeftPane.add(jpTwitter, vConstraints6);

        vConstraints6.gridy = 0;
        JPanel jpRightPane = new JPanel(new GridBagLayout());
        jpRightPane.add(jpBList, vConstraints6);
        vConstraints6.gridy++;
        jpRightPane.add(jpUCheck, vConstraints6);
        vConstraints6.gridy++;
        jpRightPane.add(jpWebSearch, vConstraints6);

        vConstraints6.gridy = 0;
        // Keeps the default insets so they can be restored for the column row after the check box
        // row uses its own.
        Insets vTIndent = vConstraints6.insets;

        // The check box starts from whether the completion sound is currently enabled.
        jcbUseSound = new JCheckBox("更新完了音を再生する",
                                    V2CSoundUtil.isCompSoundEnabled());
        jcbUseSound.setFocusable(false);
        vConstraints6.insets = new Insets(2, 2, 2, 2);
        vConstraints6.gridwidth = GridBagConstraints.REMAINDER;
        // The check box spans the whole first row above both columns.
        add(jcbUseSound, vConstraints6);

        vConstraints6.gridwidth = 1;
        vConstraints6.gridy++;
        vConstraints6.insets = vTIndent;
        // Anchoring north keeps the shorter column at the top instead of centering it beside the
        // taller one.
        vConstraints6.anchor = GridBagConstraints.NORTH;

        add(jpLeftPane, vConstraints6);
        vConstraints6.gridx++;
        add(jpRightPane, vConstraints6);
    }

    /**
     * Adds one row to jpParent: the label in column 0 takes the extra width, and the selector
     * panel in column 1 keeps its natural size. The method changes the caller's constraints,
     * resetting gridx to 0 and advancing gridy, so the next call starts a new row. Any insets set
     * by the caller are overwritten here.
     */
    private V2CSingleSoundSP createSingleSoundSP
        (String sName, char iCode, String[] sSoundNames, JPanel jpParent,
         GridBagConstraints vConstraints) {
        vConstraints.fill = GridBagConstraints.HORIZONTAL;
        vConstraints.weightx = 1.0;
        vConstraints.insets = new Insets(2, 15, 2, 4);
        jpParent.add(new JLabel(sName), vConstraints);

        vConstraints.fill = GridBagConstraints.NONE;
        vConstraints.weightx = 0.0;
        vConstraints.gridx++;
        V2CSingleSoundSP vSSP = new V2CSingleSoundSP(iCode, sSoundNames);
        vConstraints.insets = new Insets(2, 4, 2, 15);
        jpParent.add(vSSP.getPanel(), vConstraints);

        vConstraints.gridx = 0;
        vConstraints.gridy++;
        return vSSP;
    }

    boolean showDialog() {
        return V2CSwingUtil.showOKCancelDialog(this, "音の設定");
    }

    void setSoundName(V2CPackedPropValue piv) {
        // Property 'm' stores the inverse of the check box, so true means completion sounds are
        // off.
        piv.setBoolean('m', !jcbUseSound.isSelected());
        // Writes all thirteen selectors, matching the fields built in the constructor.
        setSoundName(sspNewRes, piv);
        setSoundName(sspNoNewRes, piv);
        setSoundName(sspResError, piv);
        setSoundName(sspNewTweet, piv);
        setSoundName(sspNoNewTweet, piv);
        setSoundName(sspTweetError, piv);
        setSoundName(sspBoardNewRes, piv);
        setSoundName(sspBoardNewThread, piv);
        setSoundName(sspBoardNoNewRes, piv);
        setSoundName(sspBoardError, piv);
        setSoundName(sspCheckNewRes, piv);
        setSoundName(sspCheckNoNewRes, piv);
        setSoundName(sspWebSearchNewThread, piv);
    }

    /**
     * Stores the selector's chosen sound name under the selector's own character key.
     */
    private static void setSoundName(V2CSingleSoundSP vSSP,
                                     V2CPackedPropValue piv) {
        piv.setString(vSSP.getSoundChar(), vSSP.getSoundName());
    }
}
