/*
 * Builds a Swing panel of color buttons for common text and background, the thread list, the
 * status bar and memory gauge, thread and link rendering, popups and the thread graph, and pushes
 * the chosen colors into those components. Every button is collected in alColorSettings.
 * V2CColorSetting uses that list to snapshot the state at construction, save named sets and
 * restore them. The thread-view buttons are also keyed by property name in hmConfigurableColors,
 * and V2CThreadStyle is handed the panel itself. Apply calls apply, and the dialog paths use the
 * construction snapshot to undo an Apply on cancel. Three colors are optional, each paired with a
 * check box whose state is passed along with the color.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own ActionListener for the four bottom buttons, telling them apart by the event
 * source.
 */
public class V2CColorSP extends JPanel
                       implements ActionListener{

    /**
     * Builds a panel and runs it through showDialog, which waits for the OK/Cancel result and does
     * all applying and undoing itself.
     */
    static void showPanel(){

        V2CColorSP color_sp
         = new V2CColorSP();

        color_sp.showDialog();
    }

    /**
     * Holds every color button in the order the constructor creates them. This list is what
     * V2CColorSetting saves, snapshots and restores, so a button left out of it would take no part
     * in named settings or in cancel.
     */
    ArrayList alColorSettings = new ArrayList();

    V2CColorSelectButton jlForeground;
    V2CColorSelectButton jlBackground;
    /**
     * jcbListOddBG, jcbThreadPanelBG and jcbNGReason each enable the button that follows them.
     * Each starts selected only if the user properties already hold a color under the matching
     * key, since getColor with a null fallback returns null otherwise.
     */
    JCheckBox           jcbListOddBG;
    V2CColorSelectButton jlListOddBG;
    V2CColorSelectButton jlListEvenBG;
    V2CColorSelectButton jlNewItemBG;
    V2CColorSelectButton      csbHiddenItemFG;
    V2CColorSelectButton csbMemoryUsed;
    V2CColorSelectButton csbMemoryFree;
    V2CColorSelectButton      csbStatusBarFG;
    JCheckBox           jcbThreadPanelBG;
    V2CColorSelectButton jlThreadPanelBG;
    V2CColorSelectButton jlResNumber;
    V2CColorSelectButton jlNoName;
    V2CColorSelectButton jlOtherName;
    V2CColorSelectButton jlMail;
    V2CColorSelectButton jlMailAge;
    V2CColorSelectButton jlMailSage;
    V2CColorSelectButton jlTime;
    V2CColorSelectButton jlID;
    JCheckBox           jcbNGReason;
    V2CColorSelectButton jlNGReason;
    V2CColorSelectButton jlLink;
    V2CColorSelectButton jlLinkImage;
    V2CColorSelectButton jlLinkMovie;
    V2CColorSelectButton jlLinkChecking;
    V2CColorSelectButton jlLinkSameBoard;
    V2CColorSelectButton jlLinkSameBBS;
    V2CColorSelectButton jlLinkOtherBBS;
    V2CColorSelectButton jlLinkDisabled;
    V2CColorSelectButton jlLinkChecked;
    V2CColorSelectButton jlBookMarkBG;
    V2CColorSelectButton jlNewMarkBG;
    V2CColorSelectButton jlWritePreviewMarkBG;
    V2CColorSelectButton jlPopupBG;
    V2CColorSelectButton jlPopupAltBG;

    /**
     * Maps a user-property key such as ThreadView.LinkFG to its button. It is filled by
     * createStyleEntry and for the two check-box-paired thread-view colors, and is read by
     * setStyleColor and getStyleColor.
     */
    HashMap hmConfigurableColors = new HashMap();

    V2CColorSelectButton csbLine;
    V2CColorSelectButton csbSpeed;
    V2CColorSelectButton csbBGIn;
    V2CColorSelectButton csbBGOut;
    V2CColorSelectButton csbFrame;
    V2CColorSelectButton csbGrid;
    V2CColorSelectButton csbCursor;
    V2CColorSelectButton csbCursorLetter;
    V2CColorSelectButton csbReference;
    V2CColorSelectButton csbNewMark;

    JButton jbApply;
    /**
     * Becomes true on the first apply and is never cleared, so a later cancel knows the live
     * components must be reverted.
     */
    boolean bApplied;
    JButton jbRestore;
    JButton jbSave;
    JButton jbDelete;

    /**
     * Static, so the name last saved or restored is offered again in the save prompt by later
     * panels as well.
     */
    private static String sLastName = "";

    public V2CColorSP(){
        super(new GridBagLayout());

        ArrayList alcs = alColorSettings;

        // One constraints object is reused for every sub-panel. gridx and gridy go back to 0
        // before each new panel, and each row advances gridy, with column 0 holding the caption
        // and column 1 the button.
        GridBagConstraints c_common 
         = new GridBagConstraints();

        c_common.anchor = c_common.LINE_START;
        c_common.gridx = 0;
        c_common.gridy = 0;
        c_common.insets = new Insets(1, 2, 1, 2);

        JPanel jpCommonColor = new JPanel(new GridBagLayout());
        jpCommonColor.setBorder
         (new TitledBorder("共通"));

        // Weight 1 on the caption column lets that column absorb spare width, so the buttons stay
        // in a narrow right-hand column. GridBagLayout takes a column's weight from its largest
        // component weight, so setting it on the first row is enough.
        c_common.weightx = 1;
        c_common.fill = c_common.HORIZONTAL;
        jpCommonColor.add( new JLabel("文字："), c_common);
        c_common.fill = c_common.NONE;
        c_common.weightx = 0;
        c_common.gridx++;

        alcs.add
         (jlForeground = new V2CColorSelectButton
           (V2CThreadStyle.getDefaultForeground(),
            'F'));

        jpCommonColor.add(jlForeground, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpCommonColor.add( new JLabel("背景："), c_common);
        c_common.gridx++;

        alcs.add
         (jlBackground = new V2CColorSelectButton
          (V2CThreadStyle.getDefaultBackground(), 'B') );
        jpCommonColor.add(jlBackground, c_common);

        c_common.gridx = 0;
        c_common.gridy = 0;

        JPanel jpListView = new JPanel(new GridBagLayout());
        jpListView.setBorder
         (new TitledBorder("スレ一覧"));

        jcbListOddBG = new JCheckBox
         ("奇数行背景：",
          V2CMain.getUserProperty().getColor
           ("ItemList.OddBG", null) != null);
        jcbListOddBG.setFocusable(false);
        jpListView.add(jcbListOddBG, c_common);
        c_common.gridx++;

        alcs.add
         (jlListOddBG = new V2CColorSelectButton
           (V2CListTable.cOddBG, 'O'));
        // setHasDefault is called only on the three buttons that are paired with a check box.
        jlListOddBG.setHasDefault();

        jpListView.add(jlListOddBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpListView.add( new JLabel("偶数行背景："), c_common);
        c_common.gridx++;

        alcs.add
         (jlListEvenBG = new V2CColorSelectButton
          (V2CListTable.cEvenBG, 'E') );
        jpListView.add(jlListEvenBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpListView.add( new JLabel("新規背景："), c_common);
        c_common.gridx++;

        alcs.add
         (jlNewItemBG = new V2CColorSelectButton
          (V2CListTable.cNewItemBG, 'A') );
        jpListView.add(jlNewItemBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpListView.add( new JLabel("非表示文字："), c_common);
        c_common.gridx++;

        alcs.add
         (csbHiddenItemFG = new V2CColorSelectButton
          (V2CListTable.cHiddenItemFG, 'H') );

        jpListView.add(csbHiddenItemFG, c_common);

        c_common.gridx = 0;
        c_common.gridy = 0;

        JPanel jpStatusBar = new JPanel(new GridBagLayout());
        jpStatusBar.setBorder
         (new TitledBorder("ステータスバー"));

        c_common.weightx = 1;
        c_common.fill = c_common.HORIZONTAL;
        jpStatusBar.add(new JLabel("文字："), c_common);

        c_common.fill = c_common.NONE;
        c_common.weightx = 0;
        c_common.gridx++;

        alcs.add
         (csbStatusBarFG = new V2CColorSelectButton
                             (V2CStatusBarComponent.cForeground,
                              'S') );
        jpStatusBar.add(csbStatusBarFG, c_common);

        c_common.gridy++;

        c_common.gridx = 0;
        // REMAINDER makes the section caption span both columns. gridwidth must go back to 1
        // before the next row, or the following components would span too.
        c_common.gridwidth = c_common.REMAINDER;
        jpStatusBar.add(new JLabel("メモリ使用量"), c_common);

        c_common.gridwidth = 1;

        c_common.gridy++;

        c_common.fill = c_common.HORIZONTAL;
        jpStatusBar.add( new JLabel("  Used："), c_common);
        c_common.fill = c_common.NONE;
        c_common.gridx++;

        alcs.add
         (csbMemoryUsed = new V2CColorSelectButton
                            (V2CMemoryGauge.cUsedColor,
                             'U') );
        jpStatusBar.add(csbMemoryUsed, c_common);

        c_common.gridx = 0;
        c_common.gridy++;

        jpStatusBar.add( new JLabel("  Free："), c_common);
        c_common.gridx++;

        alcs.add
         (csbMemoryFree = new V2CColorSelectButton
                            (V2CMemoryGauge.cFreeColor,
                             'T') );
        jpStatusBar.add(csbMemoryFree, c_common);


        /********************************/
        /* スレ表示の色 ****************/
        /******************************/

        c_common.gridx = 0;
        c_common.gridy = 0;

        JPanel jpThreadDisplay = new JPanel(new GridBagLayout());
        // Left non-opaque so the titled panel it sits in shows through; jpLinkPopup is treated the
        // same way.
        jpThreadDisplay.setOpaque(false);

        // 背景色
        jcbThreadPanelBG = new JCheckBox
         ("背景：",
          V2CMain.getUserProperty().getColor
           ("ThreadView.ThreadPanelBG", null) != null);
        jcbThreadPanelBG.setFocusable(false);
        jpThreadDisplay.add(jcbThreadPanelBG, c_common);
        c_common.gridx++;

        // Created without an initial color, like every createStyleEntry button. Their first colors
        // come from V2CThreadStyle.setInitialColorConfiguration at the end of the constructor,
        // which is handed this panel after the map is filled.
        alcs.add
         (jlThreadPanelBG = new V2CColorSelectButton
                              ('v') );
        jlThreadPanelBG.setHasDefault();

        hmConfigurableColors.put
         ("ThreadView.ThreadPanelBG", jlThreadPanelBG);

        jpThreadDisplay.add(jlThreadPanelBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;

        // レス番号色
        jlResNumber = createStyleEntry
         ("レス番号：", "ThreadView.ResNumberFG", 'r',
          alcs, jpThreadDisplay, c_common);

        c_common.gridwidth = c_common.REMAINDER;
        jpThreadDisplay.add(new JLabel("名前"), c_common);

        c_common.gridwidth = 1;
        c_common.gridy++;

        // 名無し色
        jlNoName = createStyleEntry
         ("  名無：", "ThreadView.NoNameFG", 'n',
          alcs, jpThreadDisplay, c_common);

        // その他名前色
        jlOtherName = createStyleEntry
         ("  その他：", "ThreadView.NameFG", 'o',
          alcs, jpThreadDisplay, c_common);

        c_common.gridwidth = c_common.REMAINDER;
        jpThreadDisplay.add(new JLabel("メール"), c_common);

        c_common.gridwidth = 1;
        c_common.gridy++;

        // age色
        jlMailAge = createStyleEntry
         ("  age：", "ThreadView.MailAgeFG", 'a',
          alcs, jpThreadDisplay, c_common);

        // sage色
        jlMailSage = createStyleEntry
         ("  sage：", "ThreadView.MailSageFG", 's',
          alcs, jpThreadDisplay, c_common);

        // その他色
        jlMail = createStyleEntry
         ("  その他：", "ThreadView.MailFG", 'e',
          alcs, jpThreadDisplay, c_common);

        // 時刻色
        jlTime = createStyleEntry
         ("時刻：", "ThreadView.TimeFG", 't',
          alcs, jpThreadDisplay, c_common);

        // ID色
        jlID = createStyleEntry
         ("ID：", "ThreadView.IDFG", 'i',
          alcs, jpThreadDisplay, c_common);

        // 非表示の理由色
        jcbNGReason = new JCheckBox
         ("非表示の理由：",
          V2CMain.getUserProperty().getColor
           ("ThreadView.NGReasonFG", null) != null);
        jcbNGReason.setFocusable(false);
        // gridx is already 0 here because the preceding createStyleEntry call reset it.
        jpThreadDisplay.add(jcbNGReason, c_common);
        c_common.gridx++;

        alcs.add
         (jlNGReason = new V2CColorSelectButton
                         ('q') );
        jlNGReason.setHasDefault();

        hmConfigurableColors.put
         ("ThreadView.NGReasonFG", jlNGReason);

        jpThreadDisplay.add(jlNGReason, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpThreadDisplay.add( new JLabel("しおり："), c_common);
        c_common.gridx++;

        alcs.add
         (jlBookMarkBG = new V2CColorSelectButton
                           (V2CThreadPanel.cBookMarkBG,
                            'b') );

        jpThreadDisplay.add(jlBookMarkBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpThreadDisplay.add( new JLabel("新着表示："), c_common);
        c_common.gridx++;

        alcs.add
         (jlNewMarkBG = new V2CColorSelectButton
                          (V2CThreadPanel.cNewMarkBG,
                           'm') );

        jpThreadDisplay.add(jlNewMarkBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpThreadDisplay.add( new JLabel("書込プレビュー："), c_common);
        c_common.gridx++;

        alcs.add
         (jlWritePreviewMarkBG = new V2CColorSelectButton
                                   (V2CThreadPanel.cWritePreviewMarkBG,
                                    'w') );

        jpThreadDisplay.add(jlWritePreviewMarkBG, c_common);

        // Second column of the thread-display area, holding the link colors and popup backgrounds;
        // its own grid starts again at row 0.
        JPanel jpLinkPopup = new JPanel(new GridBagLayout());
        c_common.gridx = 0;
        c_common.gridy = 0;
        jpLinkPopup.setOpaque(false);

        c_common.gridwidth = c_common.REMAINDER;
        jpLinkPopup.add(new JLabel("リンク"), c_common);

        c_common.gridwidth = 1;
        c_common.gridy++;

        // 通常色
        jlLink = createStyleEntry
         ("  通常：", "ThreadView.LinkFG", 'l',
          alcs, jpLinkPopup, c_common);
        // 画像色
        jlLinkImage = createStyleEntry
         ("  画像：", "ThreadView.LinkImageFG", 'g',
          alcs, jpLinkPopup, c_common);
        // 動画色
        jlLinkMovie = createStyleEntry
         ("  動画：", "ThreadView.LinkMovieFG", 'y',
          alcs, jpLinkPopup, c_common);

        // ダウンロード中色
        jlLinkChecking = createStyleEntry
         ("  ダウンロード中：", "ThreadView.LinkCheckingFG", 'u',
          alcs, jpLinkPopup, c_common);

        // 同一板色
        jlLinkSameBoard = createStyleEntry
         ("  同一板：", "ThreadView.LinkSameBoardFG", 'j',
          alcs, jpLinkPopup, c_common);

        // 同一掲示板色
        jlLinkSameBBS = createStyleEntry
         ("  同一掲示板：", "ThreadView.LinkSameBBSFG", 'z',
          alcs, jpLinkPopup, c_common);

        // 別掲示板色
        jlLinkOtherBBS = createStyleEntry
         ("  別掲示板：", "ThreadView.LinkOtherBBSFG", 'x',
          alcs, jpLinkPopup, c_common);

        // 無効色
        jlLinkDisabled = createStyleEntry
         ("  無効：", "ThreadView.LinkDisabledFG", 'd',
          alcs, jpLinkPopup, c_common);

        // 他チェック済色
        jlLinkChecked = createStyleEntry
         ("  他チェック済：", "ThreadView.LinkCheckedFG", 'c',
          alcs, jpLinkPopup, c_common);

        c_common.gridwidth = c_common.REMAINDER;
        jpLinkPopup.add(new JLabel("ポップアップ"), c_common);

        c_common.gridwidth = 1;
        c_common.gridy++;

        jpLinkPopup.add(new JLabel("  通常背景："), c_common);
        c_common.gridx++;

        alcs.add
         (jlPopupBG = new V2CColorSelectButton
                       (V2CThreadPopup.cPopupBG, 'p') );
        jpLinkPopup.add(jlPopupBG, c_common);

        c_common.gridx = 0;
        c_common.gridy++;
        jpLinkPopup.add(new JLabel("  他スレ背景："), c_common);
        c_common.gridx++;

        alcs.add
         (jlPopupAltBG = new V2CColorSelectButton
                          (V2CThreadPopup.cPopupAltBG, 'k') );
        jpLinkPopup.add(jlPopupAltBG, c_common);

        JPanel jpThreadDisplayArea = new JPanel(new GridBagLayout());
        jpThreadDisplayArea.setBorder
         (new TitledBorder("レス表示"));

        c_common.gridx = 0;
        c_common.gridy = 0;
        // NORTH keeps the two columns top-aligned when their heights differ. Nothing resets this
        // anchor afterwards, so it also stays in effect for the graph and button panels.
        c_common.anchor = c_common.NORTH;

        jpThreadDisplayArea.add(jpThreadDisplay, c_common);

        c_common.gridx++;
        // The shared insets are swapped for a 10-pixel left gap between the two columns and put
        // back right after, so the graph rows keep the 1/2-pixel insets.
        Insets org_inset = c_common.insets;
        c_common.insets 
         = new Insets(0, 10, 0, 0);

        jpThreadDisplayArea.add(jpLinkPopup, c_common);

        c_common.insets = org_inset;
        c_common.gridx = 0;
        c_common.gridy = 0;

        JPanel jpGraph = new JPanel(new GridBagLayout());
        jpGraph.setBorder
         (new TitledBorder("グラフ"));

        // createColorSelectButton sets gridx itself and re-applies weight 1 to each caption, so
        // unlike createStyleEntry it does not depend on gridx on entry. Rows stack through its own
        // gridy increment.
        csbLine = createColorSelectButton
         ("折線：", V2CThreadGraph.cLine, 'L',
          alcs, jpGraph, c_common);
        csbSpeed = createColorSelectButton
         ("速度：", V2CThreadGraph.cSpeed, 'V',
          alcs, jpGraph, c_common);
        csbBGOut = createColorSelectButton
         ("背景（外側）：", V2CThreadGraph.cBGOut, 'K',
          alcs, jpGraph, c_common);
        csbBGIn = createColorSelectButton
         ("背景（内側）：", V2CThreadGraph.cBGIn, 'J',
          alcs, jpGraph, c_common);
        csbFrame = createColorSelectButton
         ("枠・ラベル文字：", V2CThreadGraph.cFrame, 'R',
          alcs, jpGraph, c_common);
        csbGrid = createColorSelectButton
         ("グリッド：", V2CThreadGraph.cGrid, 'G',
          alcs, jpGraph, c_common);
        csbCursor = createColorSelectButton
         ("カーソル：", V2CThreadGraph.cCursor, 'C',
          alcs, jpGraph, c_common);
        csbCursorLetter = createColorSelectButton
         ("カーソル文字：", V2CThreadGraph.cCursorLetter, 'D',
          alcs, jpGraph, c_common);
        csbReference = createColorSelectButton
         ("被参照マーク：", V2CThreadGraph.cReference, 'M',
          alcs, jpGraph, c_common);
        csbNewMark = createColorSelectButton
         ("新着境界：", V2CThreadGraph.cNewMark, 'I',
          alcs, jpGraph, c_common);

        c_common.gridx = 0;
        c_common.gridy = 0;
        // Wider insets for the action buttons, which sit in one row at gridx 0 to 3.
        c_common.insets = new Insets(5, 5, 5, 5);

        JPanel jpButton = new JPanel(new GridBagLayout());
        // Mac gets a lowered soft bevel, and other platforms get a titled frame with empty text.
        // The cast gives both branches of the conditional the common type AbstractBorder.
        AbstractBorder button_border
         = V2CApp.isMacintosh()
           ? new SoftBevelBorder(SoftBevelBorder.LOWERED)
          : (AbstractBorder)new TitledBorder("");

        jpButton.setBorder(button_border);

        jbApply = new JButton("適用");
        jbApply.setFocusable(false);
        jbApply.addActionListener(this);
        jpButton.add(jbApply, c_common);

        c_common.gridx++;
        jbRestore = new JButton("復元…");
        jbRestore.setFocusable(false);
        jbRestore.addActionListener(this);
        jpButton.add(jbRestore, c_common);

        c_common.gridx++;
        jbSave = new JButton("保存…");
        jbSave.setFocusable(false);
        jbSave.addActionListener(this);
        jpButton.add(jbSave, c_common);

        c_common.gridx++;
        jbDelete = new JButton("削除…");
        jbDelete.setFocusable(false);
        jbDelete.addActionListener(this);
        jpButton.add(jbDelete, c_common);

        // Outer grid: column 0 stacks the common, list and status-bar panels in rows 0 to 2, and
        // columns 1 and 2 each span those three rows. Row 3 carries the button bar across all
        // columns, right-aligned.
        GridBagConstraints c 
         = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = c.NORTH;
        c.fill = c.HORIZONTAL;

        add(jpCommonColor, c);
        c.gridy++;

        add(jpListView, c);
        c.gridy++;
        add(jpStatusBar, c);

        c.gridy = 0;
        c.gridx++;
        c.gridheight = 3;

        add(jpThreadDisplayArea, c);
        c.gridx++;

        add(jpGraph, c);

        c.gridx = 0;
        c.gridy = 3;
        c.fill = c.NONE;
        c.anchor = c.EAST;
        c.gridwidth = c.REMAINDER;

        add( jpButton, c );

        // デフォルト設定
        V2CThreadStyle.setInitialColorConfiguration(this);

        // The snapshot is taken only after the initial configuration has filled the style buttons,
        // so a cancel after Apply restores exactly what the panel opened with.
        V2CColorSetting.saveTemporary(alcs);
    }


    /**
     * Adds one caption-and-button row for a color that already has a value, registers the button
     * in alcs and advances gbc.gridy. Unlike createStyleEntry, it does not enter the button in
     * hmConfigurableColors.
     */
    private static V2CColorSelectButton createColorSelectButton
     (String sCaption, Color c, char view_index, ArrayList alcs,
                                                 JPanel jpColorPanel, GridBagConstraints gbc){

        gbc.gridx = 0;

        gbc.weightx = 1;
        gbc.fill = gbc.HORIZONTAL;

        jpColorPanel.add(new JLabel(sCaption), gbc);

        gbc.fill = gbc.NONE;
        gbc.weightx = 0;
        gbc.gridx = 1;

        V2CColorSelectButton csb 
         = new V2CColorSelectButton
            (c, view_index);

        alcs.add(csb);

        jpColorPanel.add(csb, gbc);

        gbc.gridy++;

        return csb;
    }

    /**
     * Adds a row for a thread-view color that starts with no color and is looked up by sColorKey.
     * It is an instance method because it writes to hmConfigurableColors. A second entry with the
     * same key would replace the first in the map while both stayed in alcs.
     */
    private V2CColorSelectButton createStyleEntry
     (String sLabel, String sColorKey, char view_index, ArrayList alcs,
                                                      JPanel jpColorPanel, GridBagConstraints gbc){

        jpColorPanel.add(new JLabel(sLabel), gbc);

        gbc.gridx++;

        V2CColorSelectButton jlColor 
         = new V2CColorSelectButton(view_index);

        alcs.add(jlColor);
        hmConfigurableColors.put(sColorKey, jlColor);
        jpColorPanel.add(jlColor, gbc);

        gbc.gridx = 0;
        gbc.gridy++;

        return jlColor;
    }

    /**
     * Order matters here. A cancel after Apply first reloads the construction snapshot into the
     * buttons, then the snapshot is discarded, and apply runs again so the live components take
     * those colors. For example, Apply with a new text color then Cancel restores and applies the
     * original text color. Cancel without any Apply changes nothing, and OK applies the current
     * buttons.
     */
    void showDialog(){
        boolean bOK = V2CSwingUtil.showOKCancelDialog(this, "色の設定");

        if(bApplied && !bOK){
            restore(V2CColorSetting.getTemporary());
        }
        V2CColorSetting.forgetSettings(); // 一時保存領域の削除

        if(bOK || bApplied){
            apply();
        }
    }

    /**
     * Returns a fresh panel without showing a dialog. applyChanges and cancel provide the OK and
     * Cancel steps of showDialog without the dialog.
     */
    static V2CColorSP getConfPanel(){
        return new V2CColorSP();
    }

    void applyChanges(){
        apply();
    }

    /**
     * Cancel as in showDialog: after an Apply the snapshot taken when the panel was built is
     * loaded back and applied again.
     */
    void cancel(){
        // When nothing was applied, the components never changed, so only the snapshot is dropped.
        if(bApplied){
            restore(V2CColorSetting.getTemporary());
        }
        V2CColorSetting.forgetSettings(); // 一時保存領域の削除

        if(bApplied){
            apply();
        }
    }

    /**
     * The two default setters report whether they changed anything. Using |= rather than || makes
     * the background setter run even when the foreground already changed, and only a change
     * refreshes thread panels and the tree.
     */
    private void apply(){
        bApplied = true;

        boolean fChanged = V2CThreadStyle.setDefaultForeground(jlForeground.getColor());
        fChanged |= V2CThreadStyle.setDefaultBackground(jlBackground.getColor());
        if(fChanged){
            V2CThreadPanel.styleChanged();

            V2CTree.updateDefaultColor();
        }

        // An unchecked odd-row box passes null in place of the odd-row color.
        V2CListTable.updateColors
         (jcbListOddBG.isSelected() ? jlListOddBG.getColor() : null,
          jlListEvenBG.getColor(),
          jlNewItemBG.getColor(),
          csbHiddenItemFG.getColor());

        V2CStatusBarComponent.updateColor(csbStatusBarFG.getColor());
        V2CMemoryGauge.updateColors
         (csbMemoryUsed.getColor(),
          csbMemoryFree.getColor());

        V2CThreadPopup.updatePopupBGs
         (jlPopupBG.getColor(),
          jlPopupAltBG.getColor());

        V2CAbstractThreadPanel.updateMarkBG
         (jlBookMarkBG.getColor(),
          jlNewMarkBG.getColor(),
          jlWritePreviewMarkBG.getColor());

        // Graph colors are static fields written directly and then persisted with saveColor, while
        // the other groups go through update methods.
        V2CThreadGraph.cLine   = csbLine.getColor();
        V2CThreadGraph.cSpeed  = csbSpeed.getColor();
        V2CThreadGraph.cBGOut  = csbBGOut.getColor();
        V2CThreadGraph.cBGIn   = csbBGIn.getColor();
        V2CThreadGraph.cFrame  = csbFrame.getColor();
        V2CThreadGraph.cGrid   = csbGrid.getColor();
        V2CThreadGraph.cCursor = csbCursor.getColor();
        V2CThreadGraph.cCursorLetter = csbCursorLetter.getColor();
        V2CThreadGraph.cReference = csbReference.getColor();
        V2CThreadGraph.cNewMark = csbNewMark.getColor();

        V2CThreadGraph.saveColor();

        V2CMain.v2cMain.repaint();

        // configureDefaultColors gets this panel plus the two check-box states after all other
        // components are updated, and defaultColorChanged follows it.
        V2CThreadStyle.configureDefaultColors
         (this,
          jcbThreadPanelBG.isSelected(),
          jcbNGReason.isSelected());

        V2CThreadPanel.defaultColorChanged();
    }

    /**
     * An unknown key is ignored here, and getStyleColor returns null for it.
     */
    void setStyleColor(String sColorKey, Color c){
        V2CColorSelectButton jlColor 
         = (V2CColorSelectButton)hmConfigurableColors.get(sColorKey);

        if(jlColor != null){
            jlColor.setColor(c);
        }
    }

    Color getStyleColor(String sColorKey){

        V2CColorSelectButton jlColor 
         = (V2CColorSelectButton)hmConfigurableColors.get(sColorKey);

        if(jlColor != null){
            return jlColor.getColor();
        }

        return null;
    }

    /**
     * A null setting leaves everything untouched. The three check-box colors are fixed up after
     * setting.restore, so the fallback they copy, jlBackground or jlForeground, already holds its
     * restored value.
     */
    private void restore(V2CColorSetting setting){
        if(setting == null){
            return;
        }

        setting.restore(alColorSettings);

        // デフォルト色指定されている色の設定
        restoreSelectableColor(jlListOddBG, jcbListOddBG, jlBackground);
        restoreSelectableColor(jlThreadPanelBG, jcbThreadPanelBG, jlBackground);
        restoreSelectableColor(jlNGReason, jcbNGReason, jlForeground);
    }

    public void actionPerformed(ActionEvent ae){

        Object source = ae.getSource();

        if(source == jbApply){
            apply();
        }
        else if(source == jbSave){
            // 新しい設定にとりあえず現在の色設定を保存

            String s = V2CSwingUtil.showInputDialog
                        (this, "名前：", sLastName);

            // Cancelling the prompt gives null and an empty entry gives length 0; both abort
            // without saving.
            if(s == null || s.length() == 0){
                return;
            }

            // The cleaned name, not the raw input, is what sLastName keeps and saveAs receives.
            s = V2CMiscUtil.replaceTab2SP(s).trim();

            sLastName = s;

            // The check-box states are copied into the buttons' override flags before saving, so
            // the saved set records whether each optional color was enabled.
            // restoreSelectableColor reads the same flag back.
            jlListOddBG.setOverrideDefault(jcbListOddBG.isSelected());
            jlThreadPanelBG.setOverrideDefault(jcbThreadPanelBG.isSelected());
            jlNGReason.setOverrideDefault(jcbNGReason.isSelected());

            V2CColorSetting.saveAs(s, alColorSettings);
        }
        else if(source == jbRestore){
            // The first entry is preselected. Dismissing the chooser yields null, which the
            // instanceof test turns into a plain return.
            V2CColorSetting[] csArray 
             = V2CColorSetting.getSettingArray(true);

            Object choice = JOptionPane.showInputDialog
                             (V2CMain.v2cMain,
                              null,
                              "色設定の復元",
                              JOptionPane.DEFAULT_OPTION,
                              null,
                              csArray,
                              csArray[0]);

            if(!(choice instanceof V2CColorSetting)){
                return;
            }

            V2CColorSetting color_setting
             = (V2CColorSetting)choice;

            // Remembering the restored name makes it the default the next time a set is saved.
            sLastName = color_setting.getName();

            // Only the buttons change here; the components keep their colors until apply runs.
            restore(color_setting);
        }
        else if(source == jbDelete){
            V2CColorSetting[] csArray 
             = V2CColorSetting.getSettingArray(false);

            // A null array means there is nothing to delete and is reported instead of opening the
            // chooser.
            if(csArray == null){
                V2CSwingUtil.showErrorMessage("削除する設定がありません。");
                return;
            }

            Object choice = JOptionPane.showInputDialog
                             (V2CMain.v2cMain,
                              null,
                              "色設定の削除",
                              JOptionPane.DEFAULT_OPTION,
                              null,
                              csArray,
                              csArray[0]);

            if(!(choice instanceof V2CColorSetting)){
                return;
            }

            // The buttons are not touched here, so their current colors stay as shown.
            V2CColorSetting.delete
             ((V2CColorSetting)choice);
        }
    }

    /**
     * The button's override flag decides the check box. When the flag is off, the button takes the
     * fallback color. For example, if jlNGReason was saved unchecked, it comes back unchecked and
     * shows jlForeground's current color.
     */
    private static void restoreSelectableColor
     (V2CColorSelectButton jlTargetColor, 
      JCheckBox            jcbTargetCB  ,
      V2CColorSelectButton jlDefaultColor){

        boolean bDefaultColor
         = jlTargetColor.getOverrideDefault();

        jcbTargetCB.setSelected
         (bDefaultColor);

        if(!bDefaultColor){
            jlTargetColor.setColor
             (jlDefaultColor.getColor());
        }
    }
}
